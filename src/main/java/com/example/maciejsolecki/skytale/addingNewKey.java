/*
 * Builds a new SkyTaleKey from the password, name, folder and security level passed as extras,
 * saves it and returns to WritePassword. The name is stored as defKey first, on the UI thread. Key
 * creation and the file write then run on a worker thread, which starts WritePassword with
 * CLEAR_TOP, so that activity is created again, reads the folder anew and selects the new key by
 * that name. If creation or writing fails, the error is only printed and this screen stays open.
 */
package com.example.maciejsolecki.skytale;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class addingNewKey extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adding_new_key);
        Bundle b = getIntent().getExtras();
        String password = (String) b.getSerializable("password");
        String name = (String) b.getSerializable("name");
        String path2 = (String) b.getSerializable("path2");
        // security must be present, because getSerializable returns null for a missing extra and
        // the cast then unboxes null.
        int security = (Integer) b.getSerializable("security");


        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // commit writes at once, before the key exists; if saving fails later, WritePassword finds
        // no key by this name and keeps index 0.
        editor.putString("defKey", name);
        editor.commit();
        Thread newKeyAddingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Work grows with security: 2 gives 150000 iterations. Above 28633 the int
                    // product overflows.
                    int iterations = 75000 * security;
                    SkyTaleKey key = new SkyTaleKey(password, iterations);
                    key.update = SkyTaleKey.UPDATE_NUMBER;
                    key.name = name;
                    try {
                        // The file inside path2 is named by the key's ID, not by its name.
                        FileOutputStream f = new FileOutputStream(new File(path2+"//"+key.getID()+".skykey"));
                        ObjectOutputStream out = new ObjectOutputStream(f);
                        out.writeObject(key);
                        out.close();
                        Intent i = new Intent(addingNewKey.this, WritePassword.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Reached only after the file has been written and closed; startActivity
                        // is called here from the worker thread.
                        startActivity(i);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {


                    }

                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (NoSuchProviderException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                }
            }
        });

        newKeyAddingThread.start();

    }
}
