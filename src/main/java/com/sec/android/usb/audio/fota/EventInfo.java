/*
 * Declares two int event ID constants, EVENT_ID_NONE and EVENT_ID_UI_FOTA.
 */
package com.sec.android.usb.audio.fota;

public class EventInfo {
	public static final int EVENT_ID_NONE = 0;
	public static final int EVENT_ID_UI_FOTA = 1;
}
