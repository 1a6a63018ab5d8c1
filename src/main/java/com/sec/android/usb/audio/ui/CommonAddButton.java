/*
 * A centred, clickable row whose only child is a text label created in code; setText and
 * getTextView both reach that label.
 */
package com.sec.android.usb.audio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A clickable row holding one label, inflated from layouts.
 */
public class CommonAddButton extends LinearLayout {
    private final TextView mTextView;

    /**
     * Layout inflation calls this two-argument form, so the row can be declared in XML.
     */
    public CommonAddButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        mTextView = new TextView(context);
        addView(mTextView);
    }

    public TextView getTextView() {
        return mTextView;
    }

    public void setText(String text) {
        mTextView.setText(text);
    }
}
