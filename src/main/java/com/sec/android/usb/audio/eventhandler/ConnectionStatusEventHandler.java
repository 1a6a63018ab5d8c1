/*
 * Handler that converts connection status messages, routed by EVENT_ID_CONNECTION_STATUS, into
 * connected or disconnected listener calls.
 */
package com.sec.android.usb.audio.eventhandler;

import android.os.Message;

public class ConnectionStatusEventHandler extends BaseEventHandler {

	public static final int MESSAGE_CONNECTED = 1;
	public static final int MESSAGE_DISCONNECTED = 2;

	private ConnectionStatusEventListener mListener = null;

	public interface ConnectionStatusEventListener extends BaseEventListener {
		void connected();
		void disconnected();
	}

	public ConnectionStatusEventHandler() {
		setId(EventHandlerId.EVENT_ID_CONNECTION_STATUS);
	}

	@Override
	public void setListener(BaseEventListener listener) {
		// Throws ClassCastException for any other listener type.
		mListener = (ConnectionStatusEventListener) listener;
	}

	@Override
	public void handleMessage(Message msg) {
		// With no listener set the message is dropped; otherwise the callback runs on the Looper
		// thread that created this handler.
		if (mListener != null) {
			switch (msg.what) {
			case MESSAGE_CONNECTED:
				mListener.connected();
				break;

			case MESSAGE_DISCONNECTED:
				mListener.disconnected();
				break;

			default:
				break;
			}
		}
		super.handleMessage(msg);
	}

}
