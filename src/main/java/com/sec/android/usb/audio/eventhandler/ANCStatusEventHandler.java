/*
 * Handler that turns ANC status messages, routed to it by EVENT_ID_ANC_STATUS, into enabled or
 * disabled calls on its listener.
 */
package com.sec.android.usb.audio.eventhandler;

import android.os.Message;

public class ANCStatusEventHandler extends BaseEventHandler {

	public static final int MESSAGE_ENABLED = 1;
	public static final int MESSAGE_DISABLED = 2;

	private ANCStatusEventListener mListener = null;

	public interface ANCStatusEventListener extends BaseEventListener {
		void enabled();
		void disabled();
	}

	public ANCStatusEventHandler() {
		setId(EventHandlerId.EVENT_ID_ANC_STATUS);
	}

	@Override
	public void setListener(BaseEventListener listener) {
		// Throws ClassCastException unless the listener implements ANCStatusEventListener.
		mListener = (ANCStatusEventListener) listener;
	}

	@Override
	public void handleMessage(Message msg) {
		// Runs on the Looper thread this handler was created on, so callbacks arrive there, not on
		// the sender's thread.
		if (mListener != null) {
			switch (msg.what) {
			case MESSAGE_ENABLED:
				mListener.enabled();
				break;

			case MESSAGE_DISABLED:
				mListener.disabled();
				break;

			default:
				break;
			}
		}
		super.handleMessage(msg);
	}

}
