/*
 * Base Handler carrying a routing id, which EventHandlerManager compares to pick recipients, plus
 * an untyped listener slot.
 */
package com.sec.android.usb.audio.eventhandler;

import android.os.Handler;
import android.os.Message;

public class BaseEventHandler extends Handler {
    private int mId = EventHandlerId.EVENT_ID_NONE;
    private BaseEventListener mListener = null;

    /**
     * Handler's no-argument constructor binds to the calling thread's Looper, so construction
     * needs a thread that has one.
     */
    public BaseEventHandler() {
    }

    public int getId() {
        return mId;
    }

    void setId(int id) {
        mId = id;
    }

    public void setListener(BaseEventListener listener) {
        mListener = listener;
    }

    public BaseEventListener getListener() {
        return mListener;
    }

    public void handleMessage(Message msg) {
        super.handleMessage(msg);
    }
}
