/*
 * Decrypts an imported sky file with a password and reports the written path to the caller. The
 * key stored in the file plus the password yields the secret key; success returns RESULT_OK with a
 * "result" extra, and any failure returns RESULT_CANCELED.
 */
package com.example.maciejsolecki.skytale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import javax.crypto.SecretKey;

public class ImportSkyFile extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_sky_file);

        try {
            Bundle bundle=getIntent().getExtras();
            String password=(String)bundle.getSerializable("password");
            String skyPath=(String)bundle.getSerializable("skyFilePath");
            String folderPath=(String)bundle.getSerializable("folderPath");
            SkyFile skyFile=(SkyFile) utiils.readObject(skyPath);
            SkyTaleKey key=skyFile.getKey();
            SecretKey pk=key.getPrivateKey(password);
            SkyDecryptor skyDecryptor=new SkyDecryptor(key,pk);
            String filePath=skyDecryptor.unpackSkyFileImported(skyFile,folderPath);


            // The launching intent is reused as the result, so the caller gets its own extras back
            // plus "result".
            Intent returnIntent = getIntent();
            returnIntent.putExtra("result",filePath);
            setResult(RESULT_OK,returnIntent);
            finish();
        }
        catch (Exception e)
        {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
