/*
 * Holds the data for one settings row: a fixed id and item type, the title and summary text, the
 * switch state and the enabled flag. The adapter reads these fields to pick a layout and fill it
 * in, and it updates the switch state from setSwitchState.
 */
package com.sec.android.usb.audio.ui.component.listview;

public class CustomListItem {
    private boolean mEnabled = true;
    private int mId = -1;
    private boolean mIsSwitchOn;
    /**
     * Final, so a row never changes layout after it is built; the adapter returns it unchanged as
     * the RecyclerView view type.
     */
    private final int mItemType;
    private String mTitle;
    private String mSummary;

    public CustomListItem(int id, int itemType, String title, String summary, boolean isSwitchOn, boolean enabled) {
        mId = id;
        mIsSwitchOn = isSwitchOn;
        mItemType = itemType;
        mTitle = title;
        mSummary = summary;
        mEnabled = enabled;
    }

    /**
     * For rows without a switch: the summary stays null and the switch starts off.
     */
    public CustomListItem(int id, int itemType, String title, boolean enabled) {
        mId = id;
        mItemType = itemType;
        mTitle = title;
        mEnabled = enabled;
    }

    public void setSwitchState(boolean value) {
        mIsSwitchOn = value;
    }

    public boolean getSwitchState() {
        return mIsSwitchOn;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public int getId() {
        return mId;
    }

    /**
     * Reads the same field as getSwitchState, boxed; the adapter unboxes it when binding.
     */
    public Boolean isSwitchOn() {
        return mIsSwitchOn;
    }

    public int getItemType() {
        return mItemType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSummary() {
        return mSummary;
    }

    public Boolean getEnabled() {
        return mEnabled;
    }
}
