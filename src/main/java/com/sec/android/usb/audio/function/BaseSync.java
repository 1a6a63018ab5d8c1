/*
 * Base for sync operations. It holds a context and a completion listener that subclasses reach
 * through the getters; destroy nulls both, so the getters return null afterwards.
 */
package com.sec.android.usb.audio.function;

import android.content.Context;

public abstract class BaseSync {

    protected Context mContext;

    protected OnSyncCompletedListener mListener;

    public BaseSync(Context context, OnSyncCompletedListener listener) {
        mListener = listener;
        mContext = context;
    }

    protected OnSyncCompletedListener getListener() {
        return mListener;
    }
    
    protected Context getContext() {
        return mContext;
    }

    public void destroy() {
        mListener = null;
        mContext = null;
    }


    public interface OnSyncCompletedListener {
        void onCompleted(boolean isSuccess);
    }
}
