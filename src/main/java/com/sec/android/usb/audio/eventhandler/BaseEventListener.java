/*
 * Marker type so EventHandlerManager.add can take any listener; each handler casts it to its own
 * interface.
 */
package com.sec.android.usb.audio.eventhandler;

public interface BaseEventListener {
}
