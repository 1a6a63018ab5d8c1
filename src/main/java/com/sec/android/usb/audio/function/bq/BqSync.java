/*
 * Pushes the stored ANC and stereo-mic settings to the headset once, on a later pass of the
 * calling thread's message loop, and then reports completion to the listener passed in.
 */
package com.sec.android.usb.audio.function.bq;

import android.content.Context;
import android.os.Handler;

import com.sec.android.usb.audio.application.SecTypeCEarphone;
import com.sec.android.usb.audio.db.data.SettingDbBq;
import com.sec.android.usb.audio.function.BaseSync;
import com.sec.android.usb.audio.function.CommandTable;
import com.sec.android.usb.audio.function.HeadsetManager;
import com.sec.android.usb.audio.util.SLog;

public class BqSync extends BaseSync {
    private static final String TAG = "BqSync";

    public BqSync(Context context, OnSyncCompletedListener listener) {
        super(context, listener);

        // A Handler built with no arguments uses the calling thread's Looper, so the constructor
        // must run on a thread that has one.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                SLog.d(TAG, "BqSync - run");

                boolean isAnc = SettingDbBq.getAncEnabled(getContext());
                boolean isStereoMic = SettingDbBq.getStereoMicEnabled(getContext());

                // Stereo mic is sent only when stored as off; ANC is always sent.
                if (!isStereoMic) {
                    // Commands go through the application-wide headset manager, not through
                    // whoever created this sync.
                    HeadsetManager headsetMgr = SecTypeCEarphone.getInstance().getHeadsetManager();
                    headsetMgr.sendCommand(CommandTable.COMMAND_STEREO_MIC_ON_OFF, isStereoMic);
                }

                HeadsetManager headsetMgr = SecTypeCEarphone.getInstance().getHeadsetManager();
                headsetMgr.sendCommand(CommandTable.COMMAND_ANC_ON_OFF, isAnc);

                // Always reports true, whether or not the commands reached a headset.
                getListener().onCompleted(true);
            }
        });
    }
}
