/*
 * Shows the terms screen: a title with the app name, an EULA sentence whose link part opens the
 * license screen, and an agree button. Agreeing stores the flag that MainActivity checks in
 * onCreate, starts MainActivity, and finishes this screen.
 */
package com.sec.android.usb.audio.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sec.android.usb.audio.R;
import com.sec.android.usb.audio.db.data.SettingDbBq;
import com.sec.android.usb.audio.util.SLog;

public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "WelcomeActivity";
    private TextView mTitle;
    private TextView mPermissions;
    private TextView mEULA;
    private Button mAgreeBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SLog.d(TAG, "onCreate is called");
        setContentView(R.layout.activity_welcome);
        mTitle = (TextView) findViewById(R.id.welcome_main_title);
        mTitle.setText(getResources().getString(R.string.welcome_tnc_title_text,
                getResources().getString(R.string.app_name)));
        mEULA = (TextView) findViewById(R.id.welcome_eula_text);
        initEULA();
        mAgreeBtn = (Button) findViewById(R.id.welcome_agree_btn);
        mAgreeBtn.setOnClickListener(this);
    }

    private void initEULA(){
        String eulaSpanText = getString(R.string.welcome_tnc_eula_text);
        // The link text is formatted into the whole sentence, so the span below can find it there
        // by position.
        String eulaText = String.format(getResources().getString(R.string.welcome_tnc_item_eula_whole_text), eulaSpanText);
        SpannableStringBuilder ssb_linkEULA = new SpannableStringBuilder(eulaText);
        // The span covers the first occurrence of the link text; for a 4-character link starting
        // at index 10 it spans [10, 14). The whole-text resource must contain the link text, or
        // indexOf gives -1 and setSpan rejects the range.
        ssb_linkEULA.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                SLog.d(TAG, "eulaSpanText_linkEULA::onClick()");
                startLegalDetailActivity();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Styles only the spanned link text as a colored, underlined bold link.
                ds.setColor(getColor(R.color.welcome_eula_link_text_color));
                ds.setUnderlineText(true);
                ds.setTypeface(Typeface.create("sec-roboto-medium", Typeface.BOLD));
            }
        }, eulaText.indexOf(eulaSpanText), eulaText.indexOf(eulaSpanText) + eulaSpanText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mEULA.setText(ssb_linkEULA);
        mEULA.setClickable(true);
        // Without LinkMovementMethod the ClickableSpan would not receive taps; the transparent
        // highlight hides the tap highlight.
        mEULA.setMovementMethod(LinkMovementMethod.getInstance());
        mEULA.setHighlightColor(Color.TRANSPARENT);
    }

    private void startLegalDetailActivity(){
        SLog.d(TAG, "startLegalDetailActivity");
        Intent intent;
        intent = new Intent(this, EndUserLicenseActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.welcome_agree_btn) {
            SLog.d(TAG, "Agree button is clicked");

            // Stored before MainActivity starts, because its onCreate reads this flag and would
            // otherwise send the user back here.
            SettingDbBq.setIsTncAgreed(this, true);
            Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
