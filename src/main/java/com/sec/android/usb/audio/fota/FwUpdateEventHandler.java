/*
 * Turns Android Messages into calls on an IFwUpdaterBaseListener, running them on the thread of
 * this Handler's looper. FwUpdateEventHandlerManager sets the listener and posts the messages.
 * msg.what picks the callback, arg1 and arg2 carry integer values, and obj carries a VersionInfo
 * or ProgressData. A message that arrives while no listener is set, or whose what matches none of
 * the constants, triggers no callback.
 */
package com.sec.android.usb.audio.fota;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

public class FwUpdateEventHandler extends Handler {

	private IFwUpdaterBaseListener mListener = null;
	
	void setListener(IFwUpdaterBaseListener listener) {
		mListener = listener;
	}
	
    public static final int MESSAGE_START = 3;
    public static final int MESSAGE_CHECKED_FOTA_UPDATE_AVAILABLE = 2;
    public static final int MESSAGE_END = 4;
    public static final int MESSAGE_ERROR = 5;
    public static final int MESSAGE_PROGRESS = 6;

	
	
	@Override
	public void handleMessage(Message msg) {
		if(mListener != null) {
			switch(msg.what) {
			case MESSAGE_CHECKED_FOTA_UPDATE_AVAILABLE :
				// The sender must put a VersionInfo in obj; its five fields are passed on
				// unchanged.
				VersionInfo versionInfo = (VersionInfo)msg.obj;
				mListener.onCheckedFotaUpdateAvailable(versionInfo.isAvailable, versionInfo.version, versionInfo.size, versionInfo.description, versionInfo.locale);
				break;
			case MESSAGE_PROGRESS :
				ProgressData data = (ProgressData)msg.obj;
				mListener.onProgress(data.updateType, data.total, data.index);
				break;
			case MESSAGE_ERROR :
				mListener.onError(msg.arg1, msg.arg2);
				break;
			case MESSAGE_START :
				mListener.onStart(msg.arg1);
				break;
			case MESSAGE_END :
				// arg2 is read as a flag: 0 gives false, any other value gives true.
				mListener.onEnd(msg.arg1, msg.arg2 != 0);
				break;
			}
		}

		super.handleMessage(msg);
	}
	
    /**
     * Packs the version-check result into one object because a Message has only two int slots. The
     * lists are stored by reference, not copied.
     */
    public static class VersionInfo {
    	boolean isAvailable = false;
    	String version = null;
    	int size = 0;
    	ArrayList<HashMap<String, String>> description = null;
    	ArrayList<String> locale = null;
    	
    	public VersionInfo(boolean isAvailable, String version, int size, ArrayList<HashMap<String, String>> description, ArrayList<String> locale) {
    		this.isAvailable = isAvailable;
    		this.version = version;
    		this.size = size;
    		this.description = description;
    		this.locale = locale;
    	}
    }
    
    /**
     * The no-argument constructor leaves all three values at zero.
     */
    public static class ProgressData {
    	int updateType = 0;
    	int total = 0;
    	int index = 0;
    	public ProgressData(){}
    	public ProgressData(int updateType, int total, int index) {
    		this.updateType = updateType;
    		this.total = total;
    		this.index = index;
    	}
    }
}
