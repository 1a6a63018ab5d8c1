package com.samsung.android.settings.external.DynamicActionBar;

/**
 * Implementing this makes getBundle add the title URI and lets notifyTitleChanged fire.
 */
public interface DynamicTitle {

    String getDynamicTitle();
}
