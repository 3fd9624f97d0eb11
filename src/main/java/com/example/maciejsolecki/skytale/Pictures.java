/*
 * Shows one key's vault as a list and hands every screen it opens the key, the unlocked AES key
 * and the two index-aligned lists fileNames and filePaths. A tapped row opens DecryptingPicture at
 * that position. addFiles and importFile share pickFiles. The first goes straight to
 * EncryptingMultipleFiles. The second asks for the file's password and starts ImportSkyFile for a
 * result, which comes back to onActivityResult under importRequest. A successful result is
 * re-encrypted through encryptingPicture, and anything else shows a toast.
 */
package com.example.maciejsolecki.skytale;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.File;
import java.util.ArrayList;

import javax.crypto.SecretKey;

/**
 * The vault of the logged-in key: lists its files by name, opens one in DecryptingPicture, and
 * adds files (EncryptingMultipleFiles) or an imported .skyfile (ImportSkyFile, then
 * encryptingPicture).
 */
public class Pictures extends AppCompatActivity {
    /**
     * This request code lets onActivityResult recognise the ImportSkyFile result and ignore any
     * other.
     */
    private static final int importRequest = 9998;
    SkyTaleKey chosenOne;
    SecretKey pk;
    /**
     * fileNames and filePaths are parallel: entry i of each describes the same vault file.
     */
    ArrayList<String> fileNames;
    ArrayList<String> filePaths;
    String storage;
    String SkyTale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pictures);
        Bundle bundle = getIntent().getExtras();
        chosenOne = (SkyTaleKey) bundle.getSerializable("key");
        pk = (SecretKey) bundle.getSerializable("pk");
        fileNames = (ArrayList<String>) bundle.getSerializable("fileNames");
        filePaths = (ArrayList<String>) bundle.getSerializable("filePaths");
        // This is the parent of DCIM. It is the root of both pickers, and SkyTale sits directly
        // under it.
        storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().getAbsolutePath();
        SkyTale = storage + "//SkyTale";

        ArrayList<String> names = new ArrayList<String>();
        for (String name : fileNames) {
            // Only the last path segment of each original name is shown, and row order stays the
            // same as in filePaths.
            names.add(utiils.getfileName(name));
        }
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent in = new Intent(Pictures.this, DecryptingPicture.class);
                in.putExtra("key", chosenOne);
                in.putExtra("pk", pk);
                // position indexes filePaths directly, which is valid only because names was built
                // in the same order.
                in.putExtra("skyFilePath", filePaths.get(position));
                in.putExtra("listPosition", position);
                in.putExtra("fileNames", fileNames);
                // Both full lists go to the viewer so it can move to other entries of the vault.
                in.putExtra("filePaths", filePaths);
                startActivity(in);
            }
        });
    }

    /**
     * Configures and shows the file picker for single files. addFiles passes no extensions, and
     * importFile limits it to "skyfile".
     */
    private void pickFiles(int mode, String[] extensions, DialogSelectionListener listener) {
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = mode;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = new File(storage);
        properties.error_dir = new File("/mnt");
        properties.offset = new File("/mnt");
        properties.extensions = extensions;
        FilePickerDialog dialog = new FilePickerDialog(Pictures.this, properties);
        dialog.setTitle("Select a File");
        dialog.setDialogSelectionListener(listener);
        dialog.show();
    }

    public void addFiles(View view) {
        // Multi mode: every selected path goes to EncryptingMultipleFiles in one intent.
        pickFiles(DialogConfigs.MULTI_MODE, null, new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                Intent in = new Intent(Pictures.this, EncryptingMultipleFiles.class);
                in.putExtra("chosenOne", chosenOne);
                in.putExtra("pk", pk);
                in.putExtra("folderPath", SkyTale);
                in.putExtra("from", files);
                in.putExtra("fileNames", fileNames);
                in.putExtra("filePaths", filePaths);
                // The picked originals stay on disk.
                in.putExtra("deleteOrginal", false);
                startActivity(in);
            }
        });
    }

    public void importFile(View view) {
        pickFiles(DialogConfigs.SINGLE_MODE, new String[]{"skyfile"}, new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                // Single mode means files[0] is the chosen file.
                askPassword(files[0]);
            }
        });
    }

    void askPassword(final String skyFilePath) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Enter the file's password");
        final EditText et = new EditText(this);
        // Both the input type and the transformation method hide the typed password.
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et.setTransformationMethod(PasswordTransformationMethod.getInstance());
        dialogBuilder.setView(et);
        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent in = new Intent(Pictures.this, ImportSkyFile.class);
                in.putExtra("password", et.getText().toString());
                in.putExtra("skyFilePath", skyFilePath);
                // The imported file is decrypted into SkyTale/tmp before it is encrypted again
                // under this key.
                in.putExtra("folderPath", SkyTale + "//tmp");
                startActivityForResult(in, importRequest);
            }
        });
        dialogBuilder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes get only the super handling.
        if (requestCode != importRequest) return;
        if (resultCode == RESULT_OK) {
            Intent in = new Intent(this, encryptingPicture.class);
            in.putExtra("chosenOne", chosenOne);
            in.putExtra("pk", pk);
            in.putExtra("folderPath", SkyTale);
            // "result" is the path of the decrypted file in tmp. It is encrypted again under the
            // logged-in key.
            in.putExtra("from", data.getStringExtra("result"));
            in.putExtra("fileNames", fileNames);
            in.putExtra("filePaths", filePaths);
            // true lets the plain tmp copy be removed after re-encryption.
            in.putExtra("deleteOrginal", true);
            startActivity(in);
        } else {
            // Any result other than RESULT_OK, including a dialog closed with no answer, shows
            // this toast.
            Toast.makeText(this, "Wrong password", Toast.LENGTH_SHORT).show();
        }
    }
}
