/*
 * Routes process lifecycle events to SecTypeCEarphone. ON_START calls onMoveToForeground and
 * ON_STOP calls onMoveToBackground; any other event, and any onAny dispatch, does nothing.
 */
package com.sec.android.usb.audio.application;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class SecTypeCEarphone_LifecycleAdapter implements GeneratedAdapter {

    final SecTypeCEarphone mReceiver;

    SecTypeCEarphone_LifecycleAdapter(SecTypeCEarphone receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            // With a logger present, the call runs only when approveCall allows it; with no
            // logger, it always runs.
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                mReceiver.onMoveToForeground();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                mReceiver.onMoveToBackground();
            }
            return;
        }
    }

}
