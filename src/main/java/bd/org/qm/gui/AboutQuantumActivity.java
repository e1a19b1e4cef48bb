/*
 * Shows the about screen by inflating its layout and setting the screen title from a string
 * resource.
 */
package bd.org.qm.gui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import bd.quantum.meditation.R;

/**
 * A plain page about the app.
 */
public class AboutQuantumActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(R.string.about_title);
    }
}
