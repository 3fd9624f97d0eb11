/*
 * Shows one decrypted file from the encrypted list and lets the user open, share, delete or export
 * it. onCreate reads the key, secret key, encrypted file path, list position and the two parallel
 * name/path lists from the intent. It then decrypts the file into a temporary copy under the app's
 * storage folder and shows it as a bitmap when its extension marks an image. Swipes call nextFile,
 * which clears the temporary folder and relaunches this activity for the neighbouring list entry,
 * wrapping at both ends; the lists and position live in static fields shared across those
 * instances. Export chains three dialogs (password, security level, target folder) before starting
 * the export activity.
 */
package com.example.maciejsolecki.skytale;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.transition.TransitionManager;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.File;
import java.util.ArrayList;

import javax.crypto.SecretKey;

public class DecryptingPicture extends AppCompatActivity {
    /**
     * Key of the folder being viewed; its ID selects which stored list updateDelete and loadList
     * change.
     */
    public SkyTaleKey chosenOne;
    /**
     * Passed unchanged to the decryptor and to every Pictures or DecryptingPicture intent this
     * screen starts.
     */
    public static SecretKey pk;
    TextView tw;
    /**
     * Toggled by onClick, where true means the action panel is shown; being static, the value
     * carries over to the next instance.
     */
    public static Boolean visable=false;
    public ImageView im;
    /**
     * Display name of the current file, also handed to the export activity as the exported file
     * name.
     */
    public static String filename;
    String skyFilePath;
    /**
     * Path of the decrypted copy made in onCreate; openFile, shareFile and ExportSkyFile all read
     * it, so they depend on decryption having succeeded.
     */
    String temporartyFilePath;
    /**
     * Root storage folder, the parent of DCIM plus SkyTale; set in onCreate and used for unpacking
     * and for the stored list.
     */
    public String SkyTale;
    static public SkyDecryptor decryptor;
    static public ArrayList<String> fileNames;
    static public ArrayList<String> filePaths;
    /**
     * Index into fileNames and filePaths of the file shown; the two lists are kept in step, so any
     * removal must hit both at the same index.
     */
    static public int listposition;
    public static String tmpFile;
    LinearLayout actionPanel;
    public ConstraintLayout swipeLayout;
    ImageButton navigation;
    public static SkyFileList lista;


    public void openFile2(File f)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = FileProvider.getUriForFile(this,"com.przyklad.SkyTale.SkyKey",f);

        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        if (type == null) // type isn't known...
            type = "*/*";
        intent.setDataAndType(uri, type);
        intent.setDataAndType(uri, type  );
        getPackageManager();

        startActivity(intent);
    }
    /**
     * Asks for confirmation; only Yes runs deleteFile, while No just closes the dialog.
     */
    void showDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        deleteFile();

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }

        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to delete the file?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }
    public void onClick(View v) {
        onClick();
    }
    /**
     * Flips visable and shows or hides the action panel; beginDelayedTransition has to run before
     * the visibility change so that the change is animated.
     */
    public void onClick() {
        visable=!visable;
        TransitionManager.beginDelayedTransition(actionPanel);
        if(visable)
        {
            actionPanel.setVisibility(View.VISIBLE);
        }
        else{
            actionPanel.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Opens the decrypted temporary copy, not the encrypted file.
     */
    public void openFile(View view) {
        openFile2(new File(temporartyFilePath));
    }
    /**
     * Asks the system for a directory tree; the answer comes back in onActivityResult under
     * request code 9997.
     */
    public void copyToExternalDirectory(View view) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        startActivityForResult(Intent.createChooser(i, "Choose directory"), 9997);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only shows the chosen tree URI in the title text; data is null when the picker is
        // cancelled, so nothing changes then.
        if(requestCode==9997 && data!=null)
        {
            tw.setText(data.getDataString());
        }
    }
    /**
     * Shares the decrypted copy through a chooser; when the temporary file does not exist, nothing
     * happens.
     */
    public void shareFile(View view) {
        File f = new File(temporartyFilePath);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if(f.exists()) {
            Uri uri = FileProvider.getUriForFile
                    (this,
                            "com.przyklad.SkyTale.SkyKey",
                            f);

            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
            if (type == null)
                type = "*/*";
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, "Share File "));

        }
    }

    /**
     * Removes the current encrypted file from the stored list and from disk, drops the same index
     * from both in-memory lists so they stay aligned, then returns to Pictures with them.
     */
    public void removeFromFolder2(View view) {
        String path=this.skyFilePath;
        SkyFileList.updateDelete(
                path,
                SkyTale,
                chosenOne.getID()
        );
        utiils.safeDelete(path,getApplicationContext());
        fileNames.remove(listposition);
        filePaths.remove(listposition);
        toPictures();

    }
    public void removeFromFolder(View view) {
        showDialog();
    }
    /**
     * Same removal as removeFromFolder2, but rebuilds names and paths by reloading the list from
     * storage. The names are original paths recovered through decryptor, so this needs onCreate to
     * have set decryptor.
     */
    public void deleteFile() {
        String path=this.skyFilePath;
        SkyFileList.updateDelete(
                path,
                SkyTale,
                chosenOne.getID()
        );
        utiils.safeDelete(path,getApplicationContext());

        SkyFileList li=SkyFileList.loadList(SkyTale,chosenOne.getID());
        ArrayList<String> NewfileNames=li.getOrginalPaths(decryptor);
        ArrayList<String> NewfilePaths=li.paths;

        Intent in = new Intent(this, Pictures.class);
        in.putExtra("key",chosenOne);
        in.putExtra("pk",pk);
        in.putExtra("fileNames", NewfileNames);
        in.putExtra("filePaths", NewfilePaths);
        startActivity(in);
    }

    /**
     * Returns to the list screen with the key and the current lists; the back button is routed
     * here as well.
     */
    public void toPictures()
    {
        Intent in = new Intent(this, Pictures.class);
        in.putExtra("key",chosenOne);
        in.putExtra("pk",pk);
        in.putExtra("fileNames", fileNames);
        in.putExtra("filePaths", filePaths);
        startActivity(in);
    }
    @Override
    public void onBackPressed() {
        toPictures();
    }

    /**
     * Deletes every entry in the SkyTale/tmp folder through utiils.safeDelete; File.list returns
     * null when the folder is missing, and then nothing is done.
     */
    public void deletetmp(){
        String tmpPath=
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().getAbsolutePath() + "//SkyTale//tmp";
        File tmpFolder = new File(tmpPath);
        String files[]=tmpFolder.list();
        if(files==null) return;
        for(String s:files)
        utiils.safeDelete(tmpPath+"//"+s,getApplicationContext());
    }
    /**
     * Second export step: a slider picks a security level shown in seconds, and Ok passes the
     * password and level on to the folder picker.
     */
    public void getSeekBar(final String password)
    {


        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Chose Security level");
        dialogBuilder.setMessage("Estimated login time in (s)");

        LinearLayout llv = new LinearLayout(this);
        llv.setOrientation(LinearLayout.VERTICAL);

        final TextView tv = new TextView(this);
        tv.setText("1 s");
        tv.setPadding(10, 10, 10, 10);
        final SeekBar seek = new SeekBar(this);
        // On API 26 and up, setMin(1) makes progress start at 1; older versions start at 0, so
        // levelOffset adds 1 to keep the lowest level at 1.
        final int levelOffset;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            seek.setMin(1);
            levelOffset = 0;
        } else {
            levelOffset = 1;
        }
        seek.setMax(11);

        llv.addView(seek);
        llv.addView(tv);
        dialogBuilder.setView(llv);

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Pixel offset of the thumb, with progress scaled over the track width minus both
                // thumb offsets. For example, progress 6 of max 11 on a 400 px bar with
                // thumbOffset 20 gives 6*360/11 = 196 after integer division, and the label is
                // moved there.
                int val = (progress * (seekBar.getWidth() - 2 * seekBar.getThumbOffset())) / seekBar.getMax();

                int level=levelOffset + progress;
                tv.setText(level+" s");
                tv.setX(seekBar.getX() + val + seekBar.getThumbOffset() / 2);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Uses the same formula as the label, so the level sent matches the number shown.
                int level=levelOffset + seek.getProgress();
                getStoragelocation(password,level);
            }
        });
        dialogBuilder.show();
    }

    /**
     * Third export step: a single-directory picker rooted at the parent of DCIM; the picked folder
     * is passed to ExportSkyFile together with the password and level.
     */
    public void getStoragelocation(final String password,final int security)
    {
        String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().getAbsolutePath();

        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.DIR_SELECT;
        properties.root = new File(folder);
        properties.error_dir = new File("/mnt");
        properties.offset = new File("/mnt");
        properties.extensions = null;
        FilePickerDialog dialog = new FilePickerDialog(DecryptingPicture.this,properties);
        dialog.setTitle("Select a File");
        dialog.setDialogSelectionListener(new DialogSelectionListener(){
            @Override
            public void onSelectedFilePaths(String[] files) {
                //files is the array of the paths of files selected by the Application User.
                String path=files[0];
                // In SINGLE_MODE only the first selected path is used.
                ExportSkyFile(password,security,path);
            }
        });

        dialog.show();
    }

    /**
     * First export step: asks for a password used only for the exported copy, then opens the level
     * dialog. Exceptions while building the dialog are printed and otherwise ignored.
     */
    public void export(View view) {

        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle("Enter new password");
            dialogBuilder.setMessage("This password will be used only to\n encrypt this exported file");

            LinearLayout llv = new LinearLayout(this);
            llv.setOrientation(LinearLayout.VERTICAL);

            final TextView tv = new TextView(this);
            tv.setPadding(10, 10, 10, 10);
            final EditText et = new EditText(this);
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            et.setTransformationMethod(PasswordTransformationMethod.getInstance() );
            llv.addView(et);
            llv.addView(tv);
            dialogBuilder.setView(llv);

            dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    getSeekBar(et.getText().toString());
                }
            });
            dialogBuilder.show();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts the ExportSkyFile activity with the decrypted copy's path and name, the password,
     * level and folder; that activity does the encryption.
     */
    public void ExportSkyFile(String password,int security,String folder)
    {
        Intent in = new Intent(this, ExportSkyFile.class);
        in.putExtra("password",password);
        in.putExtra("security",security);
        in.putExtra("folder",folder);
        in.putExtra("filepath",temporartyFilePath);
        in.putExtra("fileName",filename);

        startActivity(in);
    }
    /**
     * Wipes the tmp folder when the activity is destroyed so that decrypted copies are removed.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        deletetmp();
    }
    /**
     * way is +1 for a left swipe and -1 for a right swipe. The method clears tmp, moves
     * listposition with wraparound and launches a new DecryptingPicture for that entry.
     */
    public void nextFile(int way)
    {
        if (way > 0) {
            //right to left
            overridePendingTransition(R.xml.anim_slide_in_left,
                    R.xml.anim_slide_out_left);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            //left to right
            overridePendingTransition(R.xml.anim_slide_in_right,
                    R.xml.anim_slide_out_right);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }


        deletetmp();
        listposition+=way;
        // The checks handle steps of one: with 5 files, position 4 + 1 = 5 resets to 0, and 0 - 1
        // = -1 becomes 4.
        if(listposition>=filePaths.size()) {
            listposition=0;
        }
        else if(listposition==-1)
        {
            listposition=filePaths.size()-1;
        }
        String nextFile=filePaths.get(listposition);

        Intent in = new Intent(this, DecryptingPicture.class);
        in.putExtra("key",chosenOne);
        in.putExtra("pk",pk);
        in.putExtra("skyFilePath",nextFile);
        in.putExtra("listPosition",listposition);
        in.putExtra("fileNames", fileNames);
        in.putExtra("filePaths", filePaths);
        startActivity(in);

        // Calling the override after startActivity sets the slide direction for the new screen.
        if (way > 0) {
            //right to left
            overridePendingTransition(R.xml.anim_slide_in_left,
                    R.xml.anim_slide_out_left);
        } else {
            //left to right
            overridePendingTransition(R.xml.anim_slide_in_right,
                    R.xml.anim_slide_out_right);
        }
    }

    /**
     * The suffix check is case-sensitive, so "photo.JPG" does not count as an image and gets the
     * generic icon.
     */
    static public boolean isImage(String path)
    {
        String extensions[]={".jpg",".png",".jpeg"};
        for(String extension:extensions)
        {
            if(path.endsWith(extension)) {
                System.out.println("Its an image");
                return true;
            }
        }
        return false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decrypting_picture);
        tw=findViewById(R.id.textView6);
        tw.setText("Decypting File");
        this.actionPanel=findViewById(R.id.lin);
        tw.setText("decrypting file");
        navigation= findViewById(R.id.imageButton4);

        actionPanel.setVisibility(View.INVISIBLE);
        swipeLayout=findViewById(R.id.conLaybbb);
        im=findViewById(R.id.imageView4);
        // Left and right swipes move through the list. Swipe up forces visable to false so onClick
        // toggles it to true and shows the panel; swipe down forces true so the toggle hides it.
        swipeLayout.setOnTouchListener(new OnSwipeTouchListener(DecryptingPicture.this) {

            @Override
            public void onSwipeRight() {

                nextFile(-1);

            }
            @Override
            public void onSwipeLeft() {
                nextFile(1);
            }

            @Override
            public void onSwipeTop() {
                visable=false;
                onClick();
            }
            @Override
            public void onSwipeBottom() {
                visable=true;
                onClick();
            }
        });
        // listPosition must be present in the extras, since unboxing a null Integer throws outside
        // any try block.
        Bundle bundle=getIntent().getExtras();
        this.chosenOne=(SkyTaleKey) bundle.getSerializable("key");
        pk=(SecretKey) bundle.getSerializable("pk");
        this.skyFilePath=(String) bundle.getSerializable("skyFilePath");
        listposition=(Integer) bundle.getSerializable("listPosition");

        String path=this.skyFilePath;

        this.SkyTale=
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().getAbsolutePath()
                        + "//SkyTale";
        fileNames=(ArrayList<String>)bundle.getSerializable("fileNames");
        filePaths=(ArrayList<String>)bundle.getSerializable("filePaths");

        // The generic icon is shown first, so it stays visible if decryption fails or the file is
        // not an image.
        im.setImageDrawable(getResources().getDrawable(R.drawable.fileicon));
        try {


            // Reads the serialized SkyFile and unpacks it under SkyTale; the returned path is the
            // decrypted copy used by open, share and export.
            decryptor=new SkyDecryptor(chosenOne,pk);
            SkyFile skyfile=(SkyFile) utiils.readObject(path);

            String tmpFile = decryptor.unpackSkyFile(skyfile,SkyTale );
            this.temporartyFilePath=tmpFile;


            File fo= new File(tmpFile);
            // deleteOnExit adds removal at JVM exit, in addition to deletetmp.
            fo.deleteOnExit();

            // The display name comes from fileNames at the current index, not from the decrypted
            // path.
            filename=utiils.getfileName(fileNames.get(listposition));
            tw.setText(filename);
            try {


                // A bitmap is decoded only for image suffixes, and other files keep the icon; if
                // decoding throws, the action panel is toggled instead.
                if(isImage(tmpFile)) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(tmpFile);
                    this.im.setImageBitmap(myBitmap);
                }
                    else
                {
                    this.im.setImageDrawable(getResources().getDrawable(R.drawable.fileicon));

                }
            }
            catch (Exception e)
            {
                this.temporartyFilePath=tmpFile;

                onClick();
            }
        }catch(Exception e){
            // Any failure while reading or decrypting shows a short toast and closes the activity.
            Toast.makeText(this, "File can't be decrypted", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
