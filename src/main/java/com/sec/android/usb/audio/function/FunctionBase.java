/*
 * Base for functions that get a context at construction and start with an untyped argument. After
 * stop, getContext returns null.
 */
package com.sec.android.usb.audio.function;

import android.content.Context;

public abstract class FunctionBase {
    private Context mContext;

    public FunctionBase(Context context) {
        mContext = context;
    }

    public abstract void start(Object obj);

    public void stop() {
         mContext = null;
     };

    protected Context getContext() {
        return mContext;
    }

}
