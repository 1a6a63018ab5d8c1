/*
 * Marks a controller whose action button text is supplied dynamically.
 */
package com.samsung.android.settings.external.DynamicActionBar;

public interface DynamicActionButton {

    String getDynamicActionButton();
}
