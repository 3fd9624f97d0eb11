/*
 * Reads the chosen key, its password and any shared file paths from the intent. It then does the
 * slow work on a background thread: unlocking the key, loading its SkyFileList, and decrypting
 * every file name in list order. Only after that does it return to the UI thread to start the next
 * screen and close itself. Both routes get the same unlocked key and the same pair of
 * index-aligned lists, fileNames and filePaths.
 */
package com.example.maciejsolecki.skytale;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.util.ArrayList;

import javax.crypto.SecretKey;

/**
 * Unlocks the key chosen in WritePassword off the UI thread, then opens Pictures with its files,
 * or first EncryptingMultipleFiles when files were shared into the app.
 */
public class LoadingScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading_screen);
        Bundle bundle = getIntent().getExtras();
        final SkyTaleKey key = (SkyTaleKey) bundle.getSerializable("key");
        final String password = (String) bundle.getSerializable("password");
        // Absent when nothing was shared into the app, so it can be null.
        final ArrayList<String> pickedFiles = (ArrayList<String>) bundle.getSerializable("pickedFiles");
        // This is the same SkyTale folder, next to DCIM, that Pictures builds for itself.
        final String SkyTale =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().getAbsolutePath()
                        + "//SkyTale";
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent in;
                try {
                    // A SkyException from unlocking leads to the "Wrong password" toast below, and
                    // no screen is started.
                    SecretKey pk = key.getPrivateKey(password);
                    SkyFileList list = SkyFileList.loadList(SkyTale, key.getID());
                    // A null list and an empty list both lead to Pictures.
                    if (pickedFiles != null && !pickedFiles.isEmpty()) {
                        in = new Intent(LoadingScreen.this, EncryptingMultipleFiles.class);
                        in.putExtra("chosenOne", key);
                        in.putExtra("folderPath", SkyTale);
                        in.putExtra("from", pickedFiles.toArray(new String[0]));
                        // Shared originals are kept in place after encryption.
                        in.putExtra("deleteOrginal", false);
                    } else {
                        in = new Intent(LoadingScreen.this, Pictures.class);
                        in.putExtra("key", key);
                    }
                    in.putExtra("pk", pk);
                    // The names are decrypted in the order of list.paths, so fileNames.get(i)
                    // names filePaths.get(i). A file that cannot be read is listed under its own
                    // path name.
                    in.putExtra("fileNames", list.getOrginalPaths(new SkyDecryptor(key, pk)));
                    in.putExtra("filePaths", list.paths);
                } catch (SkyException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoadingScreen.this, "Wrong password", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                    // Returning here skips the final step, so nothing is started after a failed
                    // unlock.
                    return;
                }
                // in is final and assigned on every branch that reaches here, which lets the
                // UI-thread Runnable capture it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(in);
                        // Finishing removes the loading screen from the back stack once the next
                        // screen is up.
                        finish();
                    }
                });
            }
        }).start();
    }
}
