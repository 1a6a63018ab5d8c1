/*
 * Reads and writes the terms, guide, ANC and stereo-mic boolean flags in one private preference
 * file through SharedPreferenceUtil.
 */
package com.sec.android.usb.audio.db.data;

import android.content.Context;

public class SettingDbBq {
    /**
     * All four flags live in this file; renaming it or any key string below makes stored values
     * unreadable, and each getter then falls back to its default.
     */
    private static final String PREFERENCE_FILE_WINNER_BUNDLE = "preference_file_bq";

    private static final String PREFERENCE_KEY_TNC_AGREED = "preference_key_tnc_agreed";
    private static final String PREFERENCE_KEY_GUIDE_DISPLAYED = "preference_key_guide_displayed";
    private static final String PREFERENCE_KEY_ANC_ENABLED = "preference_key_anc_enalbed";
    private static final String PREFERENCE_KEY_STEREO_MIC_ENABLED = "preference_key_stereo_mic_enalbed";


    private final static String TAG = "SettingDbBq";

    public static boolean getIsGuideDisplayed(Context context) {
        // Defaults to false, so the guide counts as not shown until setIsGuideDisplayed(true) is
        // saved.
        return SharedPreferenceUtil.getBoolean(context, PREFERENCE_FILE_WINNER_BUNDLE, PREFERENCE_KEY_GUIDE_DISPLAYED, false);
    }

    public static void setIsGuideDisplayed(Context context, boolean isGuideDisplayed) {
        // Writes synchronously through commit; a failed write is only logged, so callers cannot
        // tell it failed.
        SharedPreferenceUtil.putBoolean(context, PREFERENCE_FILE_WINNER_BUNDLE, PREFERENCE_KEY_GUIDE_DISPLAYED, isGuideDisplayed);
    }

    public static boolean getIsTncAgreed(Context context) {
        return SharedPreferenceUtil.getBoolean(context, PREFERENCE_FILE_WINNER_BUNDLE, PREFERENCE_KEY_TNC_AGREED, false);
    }

    public static void setIsTncAgreed(Context context, boolean agreed) {
        SharedPreferenceUtil.putBoolean(context, PREFERENCE_FILE_WINNER_BUNDLE, PREFERENCE_KEY_TNC_AGREED, agreed);
    }

    public static boolean getAncEnabled(Context context) {
        // Uses the overload that defaults to false when nothing has been saved.
        return SharedPreferenceUtil.getBoolean(context, PREFERENCE_FILE_WINNER_BUNDLE, PREFERENCE_KEY_ANC_ENABLED);
    }

    public static void setAncEnabled(Context context, boolean enable) {
        SharedPreferenceUtil.putBoolean(context, PREFERENCE_FILE_WINNER_BUNDLE, PREFERENCE_KEY_ANC_ENABLED, enable);
    }

    public static boolean getStereoMicEnabled(Context context) {
        // Unlike the other flags this one defaults to true, so stereo mic reads as on until it is
        // explicitly turned off.
        return SharedPreferenceUtil.getBoolean(context, PREFERENCE_FILE_WINNER_BUNDLE, PREFERENCE_KEY_STEREO_MIC_ENABLED, true);
    }

    public static void setStereoMicEnabled(Context context, boolean enable) {
        SharedPreferenceUtil.putBoolean(context, PREFERENCE_FILE_WINNER_BUNDLE, PREFERENCE_KEY_STEREO_MIC_ENABLED, enable);
    }
}
