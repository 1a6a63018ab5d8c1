/*
 * Switches the headset's binaural recording according to phone call state while it is started.
 * start stores the BinauralRecording and subscribes a PhoneStateListener for call-state changes.
 * stop unsubscribes and drops both references, so no later callbacks reach the headset.
 */
package com.sec.android.usb.audio.function.bq;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.cyravik.headsetframework.api.BinauralRecording;
import com.cyravik.headsetframework.api.Enabled;
import com.sec.android.usb.audio.function.FunctionBase;
import com.sec.android.usb.audio.util.SLog;

public class FunctionCallMic extends FunctionBase {
    private static final String TAG = "FunctionCallMic";

    private BinauralRecording mBinauralRecording = null;
    private TelephonyManager mTelephonyManager;

    @Override
    public void start(Object binauralRecording) {
        // binauralRecording must be a non-null BinauralRecording. A null fails here, and any other
        // type fails on the cast.
        SLog.i(TAG, "start : " + binauralRecording.toString());
        mBinauralRecording = (BinauralRecording) binauralRecording;

        registerPhoneStateListener();
    }

    @Override
    public void stop() {
        super.stop();

        SLog.i(TAG, "stop");
        // listen with LISTEN_NONE removes the subscription made in registerPhoneStateListener;
        // without it the listener would keep firing after stop.
        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        mBinauralRecording = null;
        mTelephonyManager = null;
    }

    /**
     * A single listener instance is used for both subscribing and unsubscribing, so listen can
     * match it in stop.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            SLog.i(TAG, "onCallStateChanged() : " + state);
            setBinauralRecording(state);
        };

    };

    private void setBinauralRecording(int state) {
        SLog.i(TAG, "setBinauralRecording() : " + state);
        // Off-hook disables recording and idle enables it. Ringing and other states leave it
        // unchanged. Recording is enabled again at idle even if it was off before the call.
        switch (state) {
        case TelephonyManager.CALL_STATE_OFFHOOK:
            // After stop clears the reference, a late callback does nothing.
            if (mBinauralRecording != null) {
                mBinauralRecording.requestEnabled(Enabled.DISABLED);
            }
            break;
        case TelephonyManager.CALL_STATE_IDLE:
            if (mBinauralRecording != null) {
                mBinauralRecording.requestEnabled(Enabled.ENABLED);
            }
            break;
        }
    }

    public FunctionCallMic(Context context) {
        super(context);
    }

    private void registerPhoneStateListener() {
        mTelephonyManager = (TelephonyManager) getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        // With no telephony service, nothing is subscribed and the call-state switching never
        // happens.
        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mPhoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
}
