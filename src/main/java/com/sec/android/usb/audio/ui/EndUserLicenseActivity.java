/*
 * Displays the end user licence agreement as a single block of text under an action bar with an up
 * arrow. onCreate sets the layout and the title, then initEulaDescription builds the full text
 * from string resources and puts it into the one text view. Tapping the up arrow closes the
 * screen.
 */
package com.sec.android.usb.audio.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.sec.android.usb.audio.R;

public class EndUserLicenseActivity extends AppCompatActivity {
    private static final String TAG = "EndUserLicenseActivity";
    private TextView mEulaTextView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);
        // The action bar is used without a null check, so this activity relies on its theme
        // providing one.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.welcome_tnc_eula_text);
        mEulaTextView = (TextView) findViewById(R.id.eula_content);
        initEulaDescription();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here: it finishes the activity, and every other item goes
        // to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initEulaDescription() {
        // The resources are joined with no separator except the explicit "\n" and "\n\n" inserts,
        // so any other spacing between sections has to come from inside each string. The order of
        // the calls sets the order of the paragraphs.
        String eula = getString(R.string.eula_01)
                + getString(R.string.eula_02)
                + "\n"
                + getString(R.string.eula_detail_01)
                + getString(R.string.eula_detail_01_1)
                + getString(R.string.eula_detail_01_2)
                + getString(R.string.eula_detail_02)
                + getString(R.string.eula_detail_03)
                + getString(R.string.eula_detail_04)
                + getString(R.string.eula_detail_05)
                + getString(R.string.eula_detail_05_1)
                + getString(R.string.eula_detail_05_2)
                + getString(R.string.eula_detail_06)
                + "\n"
                + getString(R.string.eula_detail_06_1)
                + "\n"
                + getString(R.string.eula_detail_06_2)
                + getString(R.string.eula_detail_07)
                + getString(R.string.eula_detail_08)
                + getString(R.string.eula_detail_09)
                + getString(R.string.eula_detail_10)
                + getString(R.string.eula_detail_11)
                + getString(R.string.eula_detail_11_1)
                + getString(R.string.eula_detail_12)
                + "\n"
                + getString(R.string.eula_detail_13)
                + "\n\n"
                + getString(R.string.eula_detail_13_1)
                + getString(R.string.eula_detail_14)
                + getString(R.string.eula_detail_15)
                + getString(R.string.eula_detail_16);
        mEulaTextView.setText(eula);
    }
}
