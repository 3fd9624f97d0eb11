/*
 * Shows its layout and puts a fixed message in one text view saying where a temporary file path
 * will be exported. It performs no file work itself.
 */
package com.example.maciejsolecki.skytale;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class CreateTemporarySkyFile extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_temporary_sky_file);
        TextView view= findViewById(R.id.textView);
        view.setText("Temporary file path will be exported to location : X");

    }
}
