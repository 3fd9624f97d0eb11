/*
 * Collects a new key's password, its confirmation, a name and a security level in a fixed
 * sequence, then opens addingNewKey with them. The static step field holds the current stage, and
 * each call to onClick reads and clears the text box, then moves step forward or back. The button
 * and the keyboard's action key both go through onClick, so either advances the flow the same way.
 * The last stage shows a slider dialog, and its Ok closes this screen and passes password, name,
 * security and path2 as Intent extras.
 */
package com.example.maciejsolecki.skytale;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

public class AddNewKey extends AppCompatActivity {

    /**
     * These are static, so they outlive a single instance of this screen. Each new screen and the
     * final Ok put step back to 0.
     */
    static String name = "";
    static String password = "";
    static String path2 = "";
    TextView info;
    EditText input;
    static int step = 0;

    /**
     * Reports a failed confirmation. The dialog does not block, so any code after builder.show()
     * in the caller runs first, and step goes back to 0 only when the user presses Ok.
     */
    public void showDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Passwords do not match");
        builder.setMessage("Try again :)");
        final LinearLayout layout = new LinearLayout(this);
        builder.setView(layout);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                info.setText("Write new password:");
                step = 0;
            }
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_key);
        // Takes the parent of the public DCIM folder, which is the storage root. For example,
        // /storage/emulated/0/DCIM gives /storage/emulated/0, and path2 becomes
        // /storage/emulated/0//SkyTale.
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().getAbsolutePath());
        path2 = f.getAbsolutePath() + "//SkyTale";
        info = findViewById(R.id.textView5);
        input = findViewById(R.id.editText4);
        info.setText("Write Your Password");
        // The field is static and may still hold a stage from an earlier screen, so it is reset
        // here before any input is read.
        step = 0;
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Soft keyboards report one of these action ids and may pass a null event. A
                // hardware Enter comes as a KeyEvent, so the null check guards the key-code test.
                // Returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_GO
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    onClick();
                    handled = true;
                }
                return handled;
            }
        });
        Button button = findViewById(R.id.button7);


        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AddNewKey.this.onClick();
            }

        });


    }


    /**
     * Both confirm methods take a View only to fit the click-handler signature, and they ignore
     * it.
     */
    void confirm(View v) {
        onClick();
    }

    public void confirm2(View v) {
        onClick();

    }

    /**
     * Stages are 0 (new password), 1 (retry after empty input), 2 (confirm), 3 (name) and 100
     * (choose level). Each call handles exactly one stage before the final step == 100 check.
     */
    public void onClick() {
        if (step == 0) // Write new password
        {
            String temp = input.getText().toString();
            input.setText("");
            password = temp;
            // Only empty input is rejected, so a single character passes. The empty string is
            // still stored in password until a valid entry replaces it.
            if (temp.length() < 1) {
                info.setText("Password Too short, try again;");
                step = 1;
            } else {
                info.setText("Confirm Password:");
                step = 2;
            }
        } else if (step == 1) // Write to short password
        {
            String temp = input.getText().toString();
            input.setText("");
            password = temp;
            if (temp.length() < 1) {
                info.setText("Password Too short, try again;");
                step = 1;
            } else {
                showDialog();
                info.setText("2");
                step = 2;
            }
        } else if (step == 2) { // Confirm New Password
            String temp = input.getText().toString();
            input.setText("");
            // On a mismatch, step stays at 2 until the dialog's Ok sets it to 0.
            if (temp.equals(password)) {
                info.setText("Name your new Key");
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                // This call replaces the type set just above. It shows plain visible text without
                // suggestions for the key name.
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                step = 3;
            } else {
                showDialog();
            }
        } else if (step == 3) {
            String temp = input.getText().toString();
            input.setText("");
            name = temp;
            // There is no length check on the name. Because the step == 100 test follows in the
            // same call, the level dialog opens right after the name is entered.
            step = 100;
        }
        if (step == 100) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Chose Security level");
            builder.setMessage("Estimated login time in (s)");
            final LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            final TextView text = new TextView(this);
            text.setText("1 s");
            text.setPadding(10, 10, 10, 10);  // Left/Top/Right/Bottom padding
            final SeekBar seek = new SeekBar(this);
            final int levelOffset;
            // On API 26 and later, progress runs 1..11 and levelOffset is 0. Earlier versions run
            // 0..11 with levelOffset at 1, showing 1..12. Either way the lowest value shown is 1 s.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
            {   seek.setMin(1);
                levelOffset=0;
            }
            else
            {
                // No setMin before API 26, so shift the displayed value instead
                levelOffset=1;
            }
            seek.setMax(11);
            layout.addView(seek);
            layout.addView(text);
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    int width = seekBar.getWidth();
                    int offset = seekBar.getThumbOffset() * 2;
                    // For example, width 600, thumb offset 20, progress 5 and max 11 give px =
                    // (600 - 40) * 5 / 11 = 254 by integer division. The label then sits at the
                    // bar's x + 254 + 10.
                    int px = (width - offset) * i / seekBar.getMax();
                    text.setText(""+(i+levelOffset)+" s");
                    text.setX(seekBar.getX() + px + seekBar.getThumbOffset() / 2);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            builder.setView(layout);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Matches the number shown on the label: 1 to 11 on API 26 and later, 1 to 12
                    // before.
                    int security=levelOffset+seek.getProgress();
                    finish();
                    // Resets the shared stage so the next instance starts at password entry.
                    // Extras are read from the static fields at this moment.
                    step=0;
                    Intent myIntent = new Intent(AddNewKey.this, addingNewKey.class);
                    myIntent.putExtra("password", password);
                    myIntent.putExtra("name", name);
                    myIntent.putExtra("security", security);
                    myIntent.putExtra("path2", path2);
                    AddNewKey.this.startActivity(myIntent);
                }
            });
            builder.show();

        }

    }

}
