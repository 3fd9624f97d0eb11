/*
 * Encrypts a batch of files into a folder while showing progress, then returns to the list screen.
 * onCreate reads the key, secret key, target folder, source paths and the current name/path lists
 * from the intent, then starts three workers. A Timer repaints "Encrypting n/max" every 300 ms
 * through a Handler, one thread runs encryptFile, and a watcher thread polls encryptionFinished
 * each second and opens Pictures once it is set. encryptFile appends each new name and path to the
 * static lists and bumps the shared counter that the progress text reads.
 */
package com.example.maciejsolecki.skytale;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.SecretKey;

public class EncryptingMultipleFiles extends AppCompatActivity {
    public static SkyTaleKey chosenOne;
    public static ArrayList<String> fileNames;
    public static ArrayList<String> filePaths;
    public static SecretKey pk;
    int max;
    final SynchronizedCounter counter = new SynchronizedCounter();
    final Handler myHandler = new Handler();
    public TextView tw;
    /**
     * Text log built up by out; reset to empty in onCreate.
     */
    public static String log="";
    /**
     * Volatile because the encrypting thread writes it and the watcher thread reads it.
     */
    public static volatile boolean encryptionFinished;
    public String fromText;
    /**
     * Whether originals are wiped after encryption; read from the intent in onCreate.
     */
    Boolean deleteOrginal;
    static public void out(String add){
        log=log+add+System.getProperty("line.separator");
    }
    /**
     * Sets deleteOrginal from a Yes/No prompt; it starts at false, so dismissing the prompt keeps
     * the originals.
     */
    void showDialogOrginal() {
        deleteOrginal=false;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        deleteOrginal=true;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        deleteOrginal=false;
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to delete orginal file?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    public void safedelete(String path)
    {
        utiils.safeDelete(path,getApplicationContext());
    }

    /**
     * For each path, skips directories, reads the bytes, encrypts them, writes the sky file into
     * folderPath and records the original name and new path. A read failure stops the loop and
     * returns a fixed marker string; an encryption failure is rethrown. An empty string means
     * every path was processed.
     */
    public String encryptFile(String[] from,String folderPath) throws Exception {
        for (String filePath:from)
        {


            File checkFile=new File(filePath);
            if(checkFile.isDirectory()) continue;

            // Splits at the last '/': "/a/b/pic.jpg" gives directory "/a/b" and name "pic.jpg"; a
            // path without '/' gives -1 here and the substring call throws.
            int position=filePath.lastIndexOf("/");
            String newDirectory=filePath.substring(0,position);
            String fileName=filePath.substring(position+1,filePath.length());
            new File(newDirectory,fileName).length();

            SkyEncryptor se=new SkyEncryptor(chosenOne,pk);


            byte[] data;
            try {
                 data= utiils.crazyRead(filePath);
            }
            catch (IOException io)
            {
                return "nie wczytalo";
            }
            try {
                se.encryptLong(data);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw e;
            }
            // makeSkyFile returns the path of the written file, which is added to filePaths at the
            // same index as its name in fileNames.
            String newPath=se.makeSkyFile(folderPath,filePath,chosenOne);


            out("filename: " +fileName);
            out(" new Path" +newPath);
            this.fileNames.add(fileName);
            this.filePaths.add(newPath);
            // The original is removed only after its sky file has been written.
            if(deleteOrginal)safedelete(filePath);
            // Directories are skipped without counting, so the final count can stay below max.
            counter.increment();

        }

        return "";
    }

    /**
     * Both sw variants open Pictures with the lists as extended by encryptFile.
     */
    public void sw(View view)
    {
        Intent in = new Intent(this, Pictures.class);
        in.putExtra("key",chosenOne);
        in.putExtra("pk",pk);
        in.putExtra("fileNames", fileNames);
        in.putExtra("filePaths", filePaths);
        startActivity(in);
    }
    public void sw()
    {
        Intent in = new Intent(this, Pictures.class);
        in.putExtra("key",chosenOne);
        in.putExtra("pk",pk);
        in.putExtra("fileNames", fileNames);
        in.putExtra("filePaths", filePaths);
        startActivity(in);
    }
    public void twout(View view)
    {
    }
    /**
     * The Timer fires off the main thread; posting to a Handler created with the activity makes
     * setText run on the UI thread.
     */
    private void UpdateGUI() {
        myHandler.post(myRunnable);
    }
    final Runnable myRunnable = new Runnable() {
        public void run() {
            tw.setText("Encrypting " +counter.value() +"/"+max+" files");
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encrypting_picture);
        this.log="";
        tw=findViewById(R.id.textView);


        Bundle bundle=getIntent().getExtras();

        SkyTaleKey skyTaleKey=(SkyTaleKey) bundle.getSerializable("chosenOne");
        final String folderPath=(String)bundle.getSerializable("folderPath");
        final String from[]=(String[]) bundle.getSerializable("from");
        this.fileNames=(ArrayList<String>)bundle.getSerializable("fileNames");
        this.filePaths=(ArrayList<String>)bundle.getSerializable("filePaths");


        this.pk=(SecretKey) bundle.getSerializable("pk");
        out("encrypting file");
        this.encryptionFinished=false;
        this.max=from.length;
        tw.setText("Encrypting " +counter.value() +"/"+max+" files");
        // deleteOrginal must be in the extras, since unboxing a null Boolean throws.
        deleteOrginal=(Boolean) bundle.getSerializable("deleteOrginal");
        fromText="";
        for(String s:from)
        {
                fromText=fromText+s+"\n";
        }

        // The Timer is kept in the static One.myTimer slot and repeats every 300 ms until it is
        // cancelled.
        One.myTimer = new Timer();
        One.myTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                UpdateGUI();
            }
        }, 0, 300);//0 is launch time, 300 is the iteration delay


        this.chosenOne=skyTaleKey;
        // encryptFile runs off the UI thread; both normal return and exceptions set
        // encryptionFinished, so the watcher loop can end.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    encryptFile(from,folderPath);

                    encryptionFinished=true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    encryptionFinished=true;
                    out("nie zadzialalo");
                }
            }
        }).start();

        //Note that runOnUiThread is a method of Activity
        Thread th= new Thread(){
            int i=0;
            @Override
            public void run() {


                try {
                    boolean done;
                    // Polls once per second and posts a runnable each time that navigates only
                    // when finished; the loop stops on interrupt or once done is seen.
                    do {
                        Thread.sleep(1000);
                        done=encryptionFinished;
                        final boolean finished=done;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if(finished)
                                {
                                    try {
                                        // This sleep runs on the UI thread and holds it for two
                                        // seconds before sw.
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    sw();
                                }
                            }
                        });
                    } while (!isInterrupted()&&!done);
                } catch (InterruptedException e) {
                }
            }
        };
        th.start(); //Start the thread

    }
    /**
     * Every access is synchronized because the encrypting thread increments while the UI runnable
     * reads.
     */
    private class SynchronizedCounter {
        private int count = 0;

        public synchronized void increment() {
            count++;
        }
        public synchronized void decrement()
        {
            count--;
        }

        public synchronized int value() {
            return count;
        }
    }

}
