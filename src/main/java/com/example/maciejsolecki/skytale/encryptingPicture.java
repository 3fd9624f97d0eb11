/*
 * Encrypts one file with a chosen key on a worker thread, then opens Pictures with the key and the
 * lists of encrypted file names and paths. onCreate copies every input from extras into fields,
 * mostly static, which encryptFile and sw read across threads. A second thread polls
 * encryptionFinished each second, and once it is true the UI thread calls sw. The worker sets the
 * flag whether encryption worked or failed, so Pictures opens in both cases, while log collects
 * progress lines.
 */
package com.example.maciejsolecki.skytale;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.crypto.SecretKey;

public class encryptingPicture extends AppCompatActivity {
    public static String log = "";

    /**
     * Appends one line to the static log. It is called from the worker thread.
     */
    public static void out(String s) {
        log += s + System.getProperty("line.separator");
    }

    public static SkyTaleKey chosenOne;
    public static SecretKey pk;
    public static ArrayList<String> fileNames;
    public static ArrayList<String> filePaths;
    public TextView tw;
    public static volatile boolean encryptionFinished;
    /**
     * Whether the source file is deleted after encryption; onCreate sets it from extras before the
     * worker starts.
     */
    Boolean deleteOrginal;

    /**
     * Resets deleteOrginal to false; it becomes true only later, if the user taps Yes.
     */
    void showDialogOrginal() {
        deleteOrginal = false;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        deleteOrginal = true;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        deleteOrginal = false;
                        break;
                }

            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to delete orginal file?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    /**
     * Passes the application context to utiils.safeDelete.
     */
    public void safedelete(String path1) {
        utiils.safeDelete(path1, this.getApplicationContext());

    }


    /**
     * path1 must contain '/', otherwise substring(0, -1) throws. A read error logs the path and an
     * encryption error is printed; both are thrown, so no sky file is made and the original stays.
     * fileNames and filePaths must be non-null.
     */
    public String encryptFile(String path1, String folderPath) throws Exception {
        // For /a/b/c.jpg, path is /a/b and name is c.jpg.
        int p = path1.lastIndexOf("/");
        String path = path1.substring(0, p);
        String name = path1.substring(p + 1, path1.length());
        File file = new File(path, name);
        long size = file.length();

        SkyEncryptor se = new SkyEncryptor(chosenOne, pk);
        byte b[] = new byte[0];
        try {
            b = utiils.crazyRead(path1);
        } catch (IOException e) {
            out(path1);
            throw e;
        }
        try {

            se.encryptLong(b);
        } catch (Exception e) {

            e.printStackTrace();
            throw e;
        }

        // makeSkyFile writes the output under folderPath and returns its path. Both lists are
        // updated only after it returns, one right after the other, so they grow together.
        String np = se.makeSkyFile(folderPath, path1, chosenOne);

        out("filename: " + name);
        out( " new Path" + np);
        fileNames.add(name);
        filePaths.add(np);
        // deleteOrginal is unboxed here, so a null value throws after the sky file is written and
        // both lists are updated.
        if (deleteOrginal) {
            safedelete(path1);
        }
        return np;
    }

    /**
     * Same as sw() but with a View parameter, so a layout button can call it.
     */
    public void sw(View view) {
        Intent i = new Intent(this, Pictures.class);
        i.putExtra("key", chosenOne);
        // A SecretKey can go as a Serializable extra because java.security.Key extends
        // Serializable.
        i.putExtra("pk", pk);
        i.putExtra("fileNames", fileNames);
        i.putExtra("filePaths", filePaths);
        startActivity(i);
    }
    public void sw() {
        Intent i = new Intent(this, Pictures.class);
        i.putExtra("key", chosenOne);
        i.putExtra("pk", pk);
        i.putExtra("fileNames", fileNames);
        i.putExtra("filePaths", filePaths);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encrypting_picture);
        // log is static, so it is cleared for every run.
        log = "";
        tw = findViewById(R.id.textView);
        Bundle b = getIntent().getExtras();
        chosenOne = (SkyTaleKey) b.getSerializable("chosenOne");
        String folderPath = (String) b.getSerializable("folderPath");
        final String from = (String) b.getSerializable("from");
        fileNames = (ArrayList<String>) b.getSerializable("fileNames");
        filePaths = (ArrayList<String>) b.getSerializable("filePaths");
        pk = (SecretKey) b.getSerializable("pk");
        out("encrypting file");
        // encryptionFinished must be false before the worker starts, because both the polling loop
        // and the UI runnable stop on it.
        encryptionFinished = false;
        tw.setText("Encrypting file");


        // Set before newT starts, because encryptFile reads it on the worker thread.
        deleteOrginal = (Boolean) b.getSerializable("deleteOrginal");
        Thread newT = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    encryptFile(from, folderPath);
                    encryptionFinished = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Set on failure too, so the polling thread still ends and Pictures opens with
                    // the lists as they were.
                    encryptionFinished = true;
                    out("nie zadzialalo");

                }
            }
        });
        newT.start();


        // Checks every second. The runnable and the loop test share one reading of
        // encryptionFinished, so the runnable posted after the worker sets it waits 2 s and then
        // calls sw(), and the loop ends.
        final Thread t = new Thread() {

            int i = 0;

            @Override
            public void run() {
                try {
                    boolean done;
                    do {
                        Thread.sleep(1000);
                        done = encryptionFinished;
                        final boolean finished = done;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (finished) {
                                    try {
                                        // This 2 s sleep runs on the UI thread, so the Encrypting
                                        // file text stays on screen and input waits until sw()
                                        // opens Pictures.
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    sw();


                                }
                            }
                        });
                    } while (!isInterrupted() && !done);
                } catch (InterruptedException e) {
                }
            }
        };

        t.start();


    }

    public void twout(View view) {
    }
}
