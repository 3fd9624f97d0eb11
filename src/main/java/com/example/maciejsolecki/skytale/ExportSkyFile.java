/*
 * Re-encrypts a decrypted file under a new password and writes it to the chosen folder. The work
 * runs on a background thread, which finishes the activity on success or shows an error text on
 * failure.
 */
package com.example.maciejsolecki.skytale;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import javax.crypto.SecretKey;

public class ExportSkyFile extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_sky_file);
        final TextView tw=findViewById(R.id.textView);
        Bundle bundle=getIntent().getExtras();

        final int security=(Integer)bundle.getSerializable("security");
        final String filePath=(String)bundle.getSerializable("filepath");
        final String password=(String)bundle.getSerializable("password");
        final String folder=(String)bundle.getSerializable("folder");
        final String filename=(String)bundle.getSerializable("fileName");

        // The target message is set before the export starts, so it is shown while writing.
        tw.setText("File is exported to \n"+folder+"/Exported.skyfile");
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {


                        // A 16-byte salt from Cyphers.getSalt feeds both makeAesFromByte and the
                        // new SkyTaleKey, whose numeric argument is security*25000; for example,
                        // level 4 gives 100000.
                        byte[] salt=Cyphers.getSalt(16);
                        SecretKey pk= Cyphers.makeAesFromByte(salt);
                        SkyTaleKey newKey=new SkyTaleKey(password,security*25000,salt);
                        SkyEncryptor skyEncryptor=new SkyEncryptor(newKey,pk);
                        skyEncryptor.makeSkyFile(folder,filePath,newKey,filename);

                        finish();

                }
                catch (Exception e)
                {
                    // Views may only be touched on the main thread, hence runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tw.setText("File can't be exported");
                        }
                    });
                }
            }
        }).start();
    }
}
