/*
 * Handler for binaural recording status messages, selected by EVENT_ID_BINAURALRECORDING_STATUS,
 * that calls enabled or disabled on its listener.
 */
package com.sec.android.usb.audio.eventhandler;

import android.os.Message;

public class BinauralRecordingStatusEventHandler extends BaseEventHandler {
    public static final int MESSAGE_ENABLED = 1;
    public static final int MESSAGE_DISABLED = 2;
    private BinauralRecordingStatusEventListener mListener = null;

    public BinauralRecordingStatusEventHandler() {
        this.setId(EventHandlerId.EVENT_ID_BINAURALRECORDING_STATUS);
    }

    public void setListener(BaseEventListener listener) {
        // A listener of any other type throws ClassCastException, which EventHandlerManager.add
        // catches, leaving the handler unregistered.
        this.mListener = (BinauralRecordingStatusEventListener) listener;
    }

    /**
     * Other what values, or no listener, trigger no callback.
     */
    public void handleMessage(Message msg) {
        if (this.mListener != null) {
            // Codes 1 and 2 repeat those of ANCStatusEventHandler; only the handler id checked in
            // EventHandlerManager keeps the two apart.
            switch (msg.what) {
                case MESSAGE_ENABLED:
                    this.mListener.enabled();
                    break;
                case MESSAGE_DISABLED:
                    this.mListener.disabled();
            }
        }
        super.handleMessage(msg);
    }

    public interface BinauralRecordingStatusEventListener extends BaseEventListener {
        void enabled();

        void disabled();
    }
}
