/*
 * Lists the keys saved as .skykey files in a SkyTale folder that sits beside DCIM and lets the
 * user pick one from a panel that opens and closes on swipes, arrow taps and list clicks. It then
 * hands the chosen key, the typed password, the key's file path and any shared image paths to
 * LoadingScreen. onCreate must run first, because it fills the static keys list and the instance
 * keyPaths list in step, so one index serves both, and it sets the ChosenKey that startPictures
 * checks. SkyTale/tmp is emptied on create, stop, destroy and Back.
 */
package com.example.maciejsolecki.skytale;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WritePassword extends AppCompatActivity {
    EditText passwordInput;
    TextView tw;
    public ImageView im;
    private static final int actionIdcheckPassword = 1;
    /**
     * Static, so it outlives this instance; null means no key file could be read, and
     * startPictures then shows the add-a-key dialog instead of going on.
     */
    private static SkyTaleKey ChosenKey;
    String[] keyFileNames;
    /**
     * Keys in the order their files were read; position i here matches position i in keyPaths and
     * in list.
     */
    private static ArrayList<SkyTaleKey> keys = new ArrayList<SkyTaleKey>();
    ArrayList<String> keyPaths = new ArrayList<String>();
    private static String keyPath = "";
    /**
     * Paths of images shared to this activity; it stays empty when the screen is opened normally
     * and is passed to LoadingScreen either way.
     */
    ArrayList<String> pickedFiles = new ArrayList();
    /**
     * True while the key panel lista is opened out to 1095-1100 px high, false while it is shrunk
     * to at most 1 px.
     */
    Boolean up = false;
    /**
     * Position of the chosen key in keys and keyPaths, read by startPictures.
     */
    private static int index;
    private static String keyName;
    /**
     * Key names shown in the list, with ADD NEW KEY added as the last entry.
     */
    private static ArrayList<String> list;
    private static int ErrorMSG = 0;
    private ConstraintLayout cont;
    String SkyTale;
    SharedPreferences.Editor editor;
    String path;
    SharedPreferences sharedPreferences;
    public ConstraintLayout lista;
    public ConstraintLayout lista2;
    /**
     * Sizes the array from File.length cast to int and fills it with one read call; returns null
     * when the file can't be opened or read, since both exceptions are only printed.
     */
    public byte[] loadBytes(String path) {
        File f = new File(path);

        byte[] bytes = new byte[(int) f.length()];


        BufferedInputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(f));
            is.read(bytes, 0, bytes.length);
            is.close();
            return bytes;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces any file already at path, as FileOutputStream opens without append; errors are only
     * printed, so the caller can't tell whether the write worked.
     */
    public void writeBytes(byte[] buff, String path) {
        File f = new File(path);
        BufferedOutputStream stream = null;
        try {
            stream = new BufferedOutputStream(new FileOutputStream(f));
            stream.write(buff);
            stream.flush();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Makes one folder, name, inside path with mkdir, which does not make missing parents. If that
     * fails it shows a toast and sends the user to the home screen, but still returns the File,
     * which then doesn't exist.
     */
    public File createFolder(String name, String path) {
        String p = path + "//" + name;
        File Folder = new File(p);
        if (!Folder.exists()) {
            if (!Folder.mkdir()) {
                Toast.makeText(this, p + " can't be created.", Toast.LENGTH_SHORT).show();
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startMain);
                Toast.makeText(this, p + " can't be created.", Toast.LENGTH_SHORT).show();
            }

        }
        return Folder;
    }

    private static String getGalleryPath(){
        return Environment.getExternalStorageDirectory()
                +"/"+Environment.DIRECTORY_DCIM +"/";
    }

    /**
     * Sets the static index and takes that key at once; i must be within keys, or get throws
     * IndexOutOfBoundsException.
     */
    public void setIndex(int i) {
        this.index = i;
        ChosenKey = keys.get(index);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deletetmp();
    }

    /**
     * onStop also runs when another activity such as LoadingScreen covers this one, so tmp is
     * emptied each time the user moves on from here.
     */
    @Override
    public void onStop() {
        super.onStop();
        deletetmp();
    }


    /**
     * Empties SkyTale/tmp through utiils.safeDelete and leaves the folder in place. A missing
     * folder, for which File.list returns null, is left as it is.
     */
    public void deletetmp() {
        File gallery = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);
        // The parent of DCIM, so SkyTale/tmp sits next to DCIM, the same place onCreate creates
        // it.
        String galleryPath = gallery.getParentFile().getAbsolutePath();
        String tmp = "//tmp";
        File f = new File(galleryPath+"//"+"SkyTale"+tmp);
        String[] list = f.list();
        if (list == null) return;
        for (String l : list) {
            utiils.safeDelete(galleryPath+"//"+"SkyTale"+tmp+"//"+l, this.getApplicationContext());
        }


    }


    /**
     * super is not called, so Back doesn't finish this activity; the home screen is brought to the
     * front and this activity stays in its task.
     */
    @Override
    public void onBackPressed() {
        deletetmp();
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_password);
        // Keeps the keyboard hidden when the screen opens, even though the password field is
        // present.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        passwordInput = findViewById(R.id.editText);
        tw = findViewById(R.id.textView4);
        im = findViewById(R.id.imageView3);
        cont = findViewById(R.id.containt);

        // keys, ChosenKey and index are static. Resetting them here keeps keys from being added
        // twice and a key that is gone from being chosen when the activity is created again.
        keys = new ArrayList<SkyTaleKey>();
        ChosenKey = null;
        index = 0;
        tw.setText("swipe down to chose key");
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(WritePassword.this);
        // Name of the key to select first; addingNewKey stores it under defKey when a key is made,
        // and the fallback applies only when nothing is stored.
        String defaultKeyName = sharedPreferences.getString("defKey", "XOOXOXOnone");


        File gallery = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);
        String galleryPath = gallery.getParentFile().getAbsolutePath();
        String picturesPath = galleryPath + "//SkyTale";
        File folder = new File(picturesPath);
        SkyTale = picturesPath;
        // SkyTale must be made before tmp, because mkdir creates only the last folder of a path.
        createFolder("SkyTale", galleryPath);
        createFolder("tmp", galleryPath + "/" + "SkyTale");
        // This runs after tmp is created; deletetmp skips a missing folder.
        deletetmp();


        lista = findViewById(R.id.lista);
        lista2 = findViewById(R.id.lista2);


        keyFileNames = folder.list();
        // folder.list gives null when SkyTale is missing or can't be listed; the empty array makes
        // the loop run zero times.
        if (keyFileNames == null) keyFileNames = new String[0];
        list = new ArrayList<String>();
        for (int i = 0; i < keyFileNames.length; i++) {
            // contains matches .skykey anywhere in the name, not only at the end. A file that
            // SkyTaleKey.read rejects is skipped before anything is added, so keys and keyPaths
            // stay the same length. ChosenKey ends up as the last key read.
            if (keyFileNames[i].contains(".skykey")) {

                try {
                    SkyTaleKey key = SkyTaleKey.read(picturesPath + "//" + keyFileNames[i]);
                    keyPath = picturesPath + "//" + keyFileNames[i];
                    keys.add(key);
                    keyPaths.add(keyPath);
                    ChosenKey = key;
                } catch (SkyException e) {

                }


            }
        }

        for (SkyTaleKey key : keys) {
            list.add(key.name);
        }
        // With keys A and B the list is [A, B, ADD NEW KEY], so positions 0 and 1 are also their
        // indexes in keys and keyPaths, and position 2 is the add entry.
        list.add("ADD NEW KEY");

        // This local shadows the static index. If the stored name is not in the list, the static
        // index stays 0.
        int index = list.indexOf(defaultKeyName);
        if (index >= 0) {
            this.index = index;
            tw.setText("key chosen:  " + defaultKeyName);
        }
        ListView listView1 = findViewById(R.id.listView2);


        StableArrayAdapter adapter = new StableArrayAdapter(this,
                android.R.layout.simple_list_item_1, list);
        listView1.setAdapter(adapter);


        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // The add entry's position equals keys.size() as the list was built; with two
                // keys, a tap on position 2 takes this branch.
                if (position == list.indexOf("ADD NEW KEY")) {

                    // Toggles the panel the same way arrowClick does before leaving for AddNewKey.
                    if (up) {
                        up = false;
                        lista.setMinHeight(0);
                        lista.setMaxHeight(1);
                        lista2.setMaxHeight(500);
                        lista2.setMinHeight(495);
                        im.setImageDrawable(getResources().getDrawable(R.drawable.downswipe));

                    } else {
                        up = true;
                        lista.setMaxHeight(1100);
                        lista.setMinHeight(1095);
                        lista2.setMinHeight(495);
                        lista2.setMaxHeight(500);
                        im.setImageDrawable(getResources().getDrawable(R.drawable.swipeup));
                    }

                    Intent i = new Intent(WritePassword.this, AddNewKey.class);
                    // With CLEAR_TOP, an AddNewKey already in the task has the activities above it
                    // removed rather than a second one being stacked.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);

                } else {

                    String s = list.get(position);
                    keyName = s;
                    // ChosenKey is not changed here, because startPictures looks the key up again
                    // from this index.
                    WritePassword.index = position;

                    tw.setText("key chosen:  " + s);
                    // Choosing a key also toggles the panel, so a tap on a key in the open list
                    // closes it.
                    if (up) {
                        up = false;
                        lista.setMinHeight(0);
                        lista.setMaxHeight(1);
                        lista2.setMaxHeight(500);
                        lista2.setMinHeight(495);
                        im.setImageDrawable(getResources().getDrawable(R.drawable.downswipe));

                    } else {
                        up = true;
                        lista.setMaxHeight(1100);
                        lista.setMinHeight(1095);
                        lista2.setMinHeight(495);
                        lista2.setMaxHeight(500);
                        im.setImageDrawable(getResources().getDrawable(R.drawable.swipeup));
                    }

                }
            }

        });


        // The panel starts shut, which matches up starting as false.
        lista.setMinHeight(0);
        lista.setMaxHeight(1);
        // A swipe up on the panel closes it and a swipe down opens it; left and right swipes do
        // nothing. lista2 and cont get the same pair of actions.
        lista.setOnTouchListener(new OnSwipeTouchListener(WritePassword.this) {
            @Override
            public void onSwipeTop() {

                lista.setMinHeight(0);
                lista.setMaxHeight(1);
                lista2.setMaxHeight(500);

                lista2.setMinHeight(495);
                im.setImageDrawable(getResources().getDrawable(R.drawable.downswipe));
                up = false;

            }

            @Override
            public void onSwipeRight() {

            }

            @Override
            public void onSwipeLeft() {

            }

            @Override
            public void onSwipeBottom() {


                lista.setMaxHeight(1100);
                lista.setMinHeight(1095);
                lista2.setMinHeight(495);
                lista2.setMaxHeight(500);
                im.setImageDrawable(getResources().getDrawable(R.drawable.swipeup));
                up = true;
            }


        });
        lista2.setOnTouchListener(new OnSwipeTouchListener(WritePassword.this) {
            @Override
            public void onSwipeTop() {

                lista.setMinHeight(0);
                lista.setMaxHeight(1);
                lista2.setMaxHeight(500);

                lista2.setMinHeight(495);
                im.setImageDrawable(getResources().getDrawable(R.drawable.downswipe));
                up = false;

            }

            @Override
            public void onSwipeRight() {

            }

            @Override
            public void onSwipeLeft() {

            }

            @Override
            public void onSwipeBottom() {
                lista.setMaxHeight(1100);
                lista.setMinHeight(1095);
                lista2.setMinHeight(495);
                lista2.setMaxHeight(500);
                im.setImageDrawable(getResources().getDrawable(R.drawable.swipeup));
                up = true;
            }


        });


        cont.setOnTouchListener(new OnSwipeTouchListener(WritePassword.this) {
            @Override
            public void onSwipeTop() {

                lista.setMinHeight(0);
                lista.setMaxHeight(1);
                // Unlike the other close actions, a swipe up on cont lets lista2 grow to 995-1000
                // px; the next open sets it back to 495-500.
                lista2.setMaxHeight(1000);

                lista2.setMinHeight(995);
                im.setImageDrawable(getResources().getDrawable(R.drawable.downswipe));
                up = false;

            }

            @Override
            public void onSwipeRight() {

            }

            @Override
            public void onSwipeLeft() {

            }

            @Override
            public void onSwipeBottom() {
                lista.setMaxHeight(1100);
                lista.setMinHeight(1095);
                lista2.setMinHeight(495);
                lista2.setMaxHeight(500);
                im.setImageDrawable(getResources().getDrawable(R.drawable.swipeup));
                up = true;
            }


        });


        passwordInput.setOnEditorActionListener(
                new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        boolean handled = false;
                        // Accepts the Done action, and also the Enter key as it goes down. If
                        // startPictures throws, the exception is dropped and false is returned.
                        if (actionId == EditorInfo.IME_ACTION_DONE
                                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            try {
                                startPictures();
                                handled = true;
                            } catch (Exception e) {

                            }
                        }
                        // Returning false leaves the action to the editor's default handling.
                        return handled;
                    }
                });


        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // A single share is accepted with any MIME type, several only when the type starts with
        // image/; both go through pickedImages.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            pickedImages(intent);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
                && type != null) {
            if (type.startsWith("image/")) {
                pickedImages(intent);
            }
        }
    }


    public void pickedImages(Intent intent) {
        // Paths come only from ClipData; without it, nothing is added and the text is left as it
        // is.
        if (intent.getClipData() != null) {
            int count = intent.getClipData().getItemCount();
            for (int i = 0; i < count; i++) {
                Uri imageUri = intent.getClipData().getItemAt(i).getUri();
                String p;
                try {
                    p = UriHandler.getFilePath(getApplicationContext(), imageUri);
                    // An item whose path can't be resolved is skipped, but the count shown still
                    // includes it: three shared items with one failing give two paths and
                    // ENCRYPTING 3 FILES.
                    pickedFiles.add(p);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            tw.setText("ENCRYPTING " + count + " FILES");
        }

    }

    /**
     * Shown when no key has been loaded; the OK listener does nothing, so the button only closes
     * the dialog.
     */
    void showDialogWrongPassword() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String pw1 = " First add a new key \n Swipe from top or tap the arrow  \n to display key list";
        builder.setMessage(pw1).setPositiveButton("OK", dialogClickListener);
        builder.show();
    }

    /**
     * Has the View-parameter form that a layout android:onClick handler needs, and does the same
     * as the Done key.
     */
    public void onClick(View view) {
        startPictures();
    }

    /**
     * Needs at least one loaded key. index is used both for keys and for keyPaths, the files they
     * were read from.
     */
    public void startPictures() {
        if (ChosenKey == null) {

            showDialogWrongPassword();
        } else {
            String enteredPassword = passwordInput.getText().toString();
            // keyPaths holds the file each key was read from, so LoadingScreen gets the path of
            // the same key it receives.
            keyPath = keyPaths.get(index);
            ChosenKey = keys.get(index);
                Intent i = new Intent(WritePassword.this, LoadingScreen.class);
                // The key and pickedFiles go as Serializable extras; actionId here is
                // actionIdcheckPassword, 1.
                i.putExtra("key", ChosenKey);
                i.putExtra("password", enteredPassword);
                i.putExtra("actionId", actionIdcheckPassword);
                i.putExtra("keyPath", keyPath);
                i.putExtra("pickedFiles", pickedFiles);
                startActivity(i);
        }

    }

    /**
     * When up is true, lista shrinks to 0-1 px and the downswipe arrow shows; otherwise it opens
     * to 1095-1100 px with the swipeup arrow. lista2 is set to 495-500 px either way.
     */
    public void arrowClick(View view) {
        if (up) {
            up = false;
            lista.setMinHeight(0);
            lista.setMaxHeight(1);
            lista2.setMaxHeight(500);
            lista2.setMinHeight(495);
            im.setImageDrawable(getResources().getDrawable(R.drawable.downswipe));

        } else {
            up = true;
            lista.setMaxHeight(1100);
            lista.setMinHeight(1095);
            lista2.setMinHeight(495);
            lista2.setMaxHeight(500);
            im.setImageDrawable(getResources().getDrawable(R.drawable.swipeup));
        }
    }

    /**
     * Gives each row an id taken from its text, so that ListView can treat the ids as stable.
     */
    private class StableArrayAdapter extends ArrayAdapter<String> {

        HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

        public StableArrayAdapter(Context context, int textViewResourceId,
                                  List<String> objects) {
            super(context, textViewResourceId, objects);
            // Maps each name to its position at construction; a repeated name keeps its last
            // position, so rows with the same text share one id. getItemId needs every row to be
            // in the map, since a missing entry would unbox null.
            for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i), i);
            }
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }


}
