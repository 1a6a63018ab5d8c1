/*
 * Keeps a list of FwUpdateEventHandler instances and broadcasts update events to them. add binds a
 * listener to a handler and registers it. The invokeSelfListener overloads build one new Message
 * per registered handler and queue it with sendMessage, so each listener callback runs later on
 * its handler's own thread rather than inside the caller. One ReentrantLock guards the list in
 * every method, so registration changes and broadcasts never interleave. Exceptions inside any
 * method are printed and swallowed, so callers get no error signal.
 */
package com.sec.android.usb.audio.fota;

import android.os.Message;

import com.sec.android.usb.audio.util.SLog;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FwUpdateEventHandlerManager {
	
	private static String TAG = "FwUpdateEventHandlerManager";
	private final Lock mLock = new ReentrantLock();
    /**
     * Duplicates are allowed: a handler added twice gets each message twice, and remove drops only
     * one occurrence.
     */
    private final ArrayList <FwUpdateEventHandler> mEventHandlerList = new ArrayList<FwUpdateEventHandler>();

	public void add(FwUpdateEventHandler handler, IFwUpdaterBaseListener listener) {
		mLock.lock();
        try {
        	// The listener is set before the handler is added, and broadcasts take the same lock,
        	// so a broadcast never reaches a registered handler that has no listener.
        	handler.setListener(listener);
        	mEventHandlerList.add(handler);
        } catch(Exception e) {
        	e.printStackTrace();
        } finally {
            mLock.unlock();
        }
	}
	
	public void remove(FwUpdateEventHandler handler) {
		mLock.lock();
        try {
        	boolean result = mEventHandlerList.remove(handler);
        	SLog.d(TAG, "[remove] ret : " + result + ", current size : " + mEventHandlerList.size());
        } catch(Exception e) {
        	e.printStackTrace();
        } finally {
            mLock.unlock();
        }
	}
	
	public void removeAll() {
		mLock.lock();
        try {
        	mEventHandlerList.clear();
        	SLog.d(TAG, "[removeAll] current size : " + mEventHandlerList.size());
        } catch(Exception e) {
        	e.printStackTrace();
        } finally {
            mLock.unlock();
        }
	}
		
    public void invokeSelfListener(int msgType) {
		invokeSelfListener(msgType, 0, 0);
    }

    public void invokeSelfListener(int msgType, int arg1) {
		invokeSelfListener(msgType, arg1, 0);
    }
    
    /**
     * true becomes arg1 = 1 and false becomes arg1 = 0; arg2 stays 0.
     */
    public void invokeSelfListener(int msgType, boolean isTrue) {
		invokeSelfListener(msgType, (isTrue ? 1 : 0), 0);
    }
    
    public void invokeSelfListener(int msgType, int arg1, int arg2) {
    	SLog.e(TAG, "invokeSelfListener : " + msgType + " , " + arg1 +" , " + arg2);
        mLock.lock();
        try {
	        FwUpdateEventHandler handler = null;
	        Message msg = null;
	        int size = mEventHandlerList.size();
	        for(int i=0;i<size;i++) {
	        	handler = mEventHandlerList.get(i);
	        	if(handler != null) {
	        		// Each handler needs its own Message, because a Message can be queued only
	        		// once.
	        		msg = new Message();
	        		msg.what = msgType;
	        		msg.arg1 = arg1;
	        		msg.arg2 = arg2;
	        		handler.sendMessage(msg);
	        	}
	        }
        } catch(Exception e) {
        	e.printStackTrace();
        } finally {
            mLock.unlock();
        }
    }
    
    public void invokeSelfListener(int msgType, int arg1, int arg2, Object obj) {
    	SLog.e(TAG, "invokeSelfListener : " + msgType + " , " + arg1 +" , " + arg2);
        mLock.lock();
        try {
	        FwUpdateEventHandler handler = null;
	        Message msg = null;
	        int size = mEventHandlerList.size();
	        for(int i=0;i<size;i++) {
	        	handler = mEventHandlerList.get(i);
	        	if(handler != null) {
	        		msg = new Message();
	        		msg.what = msgType;
	        		msg.arg1 = arg1;
	        		msg.arg2 = arg2;
	        		// Every handler gets the same obj reference, so all receivers see one shared
	        		// object.
	        		msg.obj = obj;
	        		handler.sendMessage(msg);
	        	}
	        }
        } catch(Exception e) {
        	e.printStackTrace();
        } finally {
            mLock.unlock();
        }
    }
    
    public void invokeSelfListener(int msgType, Object obj) {
    	SLog.e(TAG, "invokeSelfListener : " + msgType);
        mLock.lock();
        try {
	        FwUpdateEventHandler handler = null;
	        Message msg = null;
	        int size = mEventHandlerList.size();
	        for(int i=0;i<size;i++) {
	        	handler = mEventHandlerList.get(i);
	        	if(handler != null) {
	        		// arg1 and arg2 keep the zero that a new Message starts with.
	        		msg = new Message();
	        		msg.what = msgType;
	        		msg.obj = obj;
	        		handler.sendMessage(msg);
	        	}
	        }
        } catch(Exception e) {
        	e.printStackTrace();
        } finally {
            mLock.unlock();
        }
    }
}
