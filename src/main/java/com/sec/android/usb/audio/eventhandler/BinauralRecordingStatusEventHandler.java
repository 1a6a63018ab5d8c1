package com.sec.android.usb.audio.eventhandler;

import android.os.Message;

public class BinauralRecordingStatusEventHandler extends BaseEventHandler {
    public static final int MESSAGE_ENABLED = 1;
    public static final int MESSAGE_DISABLED = 2;
    private BinauralRecordingStatusEventListener mListener = null;

    public BinauralRecordingStatusEventHandler() {
        this.setId(EventHandlerId.EVENT_ID_BINAURALRECORDING_STATUS);
    }

    /**
     * The cast throws unless the listener is a BinauralRecordingStatusEventListener.
     */
    public void setListener(BaseEventListener listener) {
        this.mListener = (BinauralRecordingStatusEventListener) listener;
    }

    /**
     * The what values 1 and 2 match MESSAGE_ENABLED and MESSAGE_DISABLED. Other values, or no
     * listener, trigger no callback.
     */
    public void handleMessage(Message msg) {
        if (this.mListener != null) {
            switch (msg.what) {
                case 1:
                    this.mListener.enabled();
                    break;
                case 2:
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
