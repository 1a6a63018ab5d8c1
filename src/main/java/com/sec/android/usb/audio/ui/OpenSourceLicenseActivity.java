/*
 * Shows the licence text from string resources in a scrolling text view built in code, with no
 * layout file.
 */
package com.sec.android.usb.audio.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sec.android.usb.audio.R;

/**
 * Lists the open source libraries the app ships with and their licences.
 */
public class OpenSourceLicenseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.open_source_licences);
        TextView text = new TextView(this);
        text.setText(R.string.open_source_licences_text);
        // The text sits inside a ScrollView so that text longer than the screen can be scrolled; a
        // ScrollView holds only one child.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(text);
        setContentView(scrollView);
    }
}
