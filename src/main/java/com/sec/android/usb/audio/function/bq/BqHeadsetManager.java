/*
 * Drives one USB headset through a headset service connection and relays its state to registered
 * event listeners. The constructor registers two model product ids with the connection, validates
 * them against the device filter resource and subscribes this object to service callbacks. When
 * didUpdateHeadsetService delivers a headset outside firmware-update mode, it wires the ANC and
 * binaural-recording listeners, starts the call watcher and a settings sync, and raises a
 * connected event. Commands arrive through sendCommand, are applied to the current headset and
 * saved to SettingDbBq. destroy raises a disconnected event and nulls the fields, so it has to be
 * the last call.
 */
package com.sec.android.usb.audio.function.bq;

import android.content.Context;

import com.cyravik.headsetframework.api.ActiveNoiseCancellation;
import com.cyravik.headsetframework.api.BinauralRecording;
import com.cyravik.headsetframework.api.DeviceInformation;
import com.cyravik.headsetframework.api.Enabled;
import com.cyravik.headsetframework.api.FirmwareVersion;
import com.cyravik.headsetframework.api.Headset;
import com.cyravik.headsetframework.api.HeadsetService;
import com.cyravik.headsetframework.api.HeadsetServiceConnection;
import com.cyravik.headsetframework.api.HeadsetType;
import com.cyravik.headsetframework.api.ProductId;
import com.sec.android.usb.audio.R;
import com.sec.android.usb.audio.db.data.SettingDbBq;
import com.sec.android.usb.audio.db.feature.HeadsetModel;
import com.sec.android.usb.audio.eventhandler.ANCStatusEventHandler;
import com.sec.android.usb.audio.eventhandler.BaseEventHandler;
import com.sec.android.usb.audio.eventhandler.BaseEventListener;
import com.sec.android.usb.audio.eventhandler.BinauralRecordingStatusEventHandler;
import com.sec.android.usb.audio.eventhandler.ConnectionStatusEventHandler;
import com.sec.android.usb.audio.eventhandler.EventHandlerId;
import com.sec.android.usb.audio.eventhandler.EventHandlerManager;
import com.sec.android.usb.audio.fota.FwUpdaterBase;
import com.sec.android.usb.audio.fota.bq.FwUpdaterBq;
import com.sec.android.usb.audio.function.CommandTable;
import com.sec.android.usb.audio.function.HeadsetManager;
import com.sec.android.usb.audio.util.Const;
import com.sec.android.usb.audio.util.SLog;

import java.util.ArrayList;

public class BqHeadsetManager extends HeadsetManager implements HeadsetServiceConnection.Listener
{
    private static final String TAG = "BqHeadsetManager";

    /**
     * Set by didConnectToService and cleared by didDisconnectFromService or destroy;
     * isHeadsetConnected reads only this field.
     */
    private HeadsetService  mHeadsetService;
    /**
     * Replaced on every didUpdateHeadsetService and may be null; the setters check it, so commands
     * sent while it is null change nothing and save nothing.
     */
    private Headset         mHeadset;

    private EventHandlerManager mEventHandlerManager = null;

    /**
     * Created lazily by getFwUpdater and kept across headset updates, so an update that brings the
     * headset back in firmware-update mode can resume through it.
     */
    private FwUpdaterBq mFwUpdater = null;
    private Context mContext = null;
    private FunctionCallMic mFunctionCallMic = null;

    public BqHeadsetManager(Context context) {
        SLog.i(TAG, "BqHeadsetManager");
        SLog.d(TAG, "BqHeadsetManager, this - " + this);

        this.mContext = context;

        // The connection is assigned to a field declared outside this class, and the rest of the
        // class uses it.
        mHeadsetServiceConnection = new HeadsetServiceConnection(context, null);

        ProductId dfuProductId = new ProductId(Const.VID_SAMSUNG, HeadsetModel.EARPHONE_BQ_DFU.getNumber());

        ProductId beforeProductId = new ProductId(Const.VID_SAMSUNG, HeadsetModel.EARPHONE_BQ_BEFORE.getNumber());
        // Both model ids are paired with the same update-mode id from EARPHONE_BQ_DFU and the same
        // HeadsetType.
        mHeadsetServiceConnection.addUsbDevice(beforeProductId, dfuProductId, HeadsetType.CS47L60);

        ProductId productId = new ProductId(Const.VID_SAMSUNG, HeadsetModel.EARPHONE_BQ.getNumber());
        mHeadsetServiceConnection.addUsbDevice(productId, dfuProductId, HeadsetType.CS47L60);

        mHeadsetServiceConnection.validateUsbFilterResource(R.xml.device_filter);
        // The listener is added only after both devices are registered and the filter is checked.
        mHeadsetServiceConnection.addListener(this);

        // Created last, so event handlers can be registered only after construction.
        mEventHandlerManager = new EventHandlerManager();
    }

    /**
     * A null handle or listener is dropped silently.
     */
    public void registListener(BaseEventHandler handle, BaseEventListener listener) {
        if (handle != null && listener != null) {
            mEventHandlerManager.add(handle, listener);
        }
    }

    public void unregistListener(BaseEventHandler handle) {
        if (handle != null) {
            mEventHandlerManager.remove(handle);
        }
    }

    @Override
    public FwUpdaterBase getFwUpdater() {
        SLog.d(TAG, "getFwUpdate, mFwUpdater - " + mFwUpdater + ", mHeadset - " + mHeadset);

        // An updater is created only once a headset exists. A call before any headset update
        // returns null; later calls reuse the same instance.
        if ((mFwUpdater == null) && (mHeadset != null)) {
            mFwUpdater = new FwUpdaterBq();
            mFwUpdater.create(mContext);
        }

        // Each call rebinds the updater to the current headset, which may be null if the headset
        // went away after creation.
        if (mFwUpdater != null) {
            mFwUpdater.setCirrusHeadsetFramework(mHeadset);
        }

        return mFwUpdater;
    }

    /**
     * True once the service is bound, even while mHeadset is still null.
     */
    public boolean isHeadsetConnected() {
        return (mHeadsetService != null);
    }

    public HeadsetService getHeadsetService() {
        return mHeadsetService;
    }

    public HeadsetServiceConnection getHeadsetServiceConnection() {
        return mHeadsetServiceConnection;
    }

    public void didConnectToService(HeadsetService headsetService) {
        SLog.i(TAG, "didConnectToService");

        mHeadsetService = headsetService;
    }

    public void didDisconnectFromService(HeadsetService headsetService) {
        SLog.i(TAG, "didDisconnectFromService");

        mHeadsetService = null;
    }

    public void didUpdateHeadsetService(HeadsetService headsetService) {
        // Read again from the service on every update, so a later update can replace the headset
        // or set it to null.
        mHeadset = headsetService.getHeadset();

        if(mHeadset == null) {
            SLog.i(TAG, "didUpdateHeadsetService - mHeadset null");
        } else {
            // In firmware-update mode, updating resumes only if getFwUpdater already created an
            // updater. No listeners, sync or connected event are set up in this mode.
            if (mHeadset.getMode() == Headset.Mode.FIRMWARE_UPDATE) {
                SLog.i(TAG, "didUpdateHeadsetService FIRMWARE_UPDATE");
                if (mFwUpdater != null) {
                    SLog.i(TAG, "didUpdateHeadsetService continue update");

                    mFwUpdater.setCirrusHeadsetFramework(mHeadset);
                    mFwUpdater.continueUpdate();
                } else {
                    SLog.i(TAG, "didUpdateHeadsetService, fwupdater is null");
                }
            } else {
                // The firmware version is read only for logging. Any exception here is caught, so
                // a failed lookup does not stop the setup below.
                try {
                    DeviceInformation deviceInformation = mHeadset.getDeviceInformation();

                    if (deviceInformation != null) {
                        FirmwareVersion fwVersion = deviceInformation.getFirmwareVersions().get(8);

                        SLog.i(TAG, "didUpdateHeadsetService current earphone fw version = " + fwVersion.getVersionNumber());
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }

                SLog.i(TAG, "didUpdateHeadsetService");

                // The headset is available: listen to it and push the stored settings to it.
                setupAnc();
                setupBinauralRecording();
                // BqSync posts its work to a Handler, so the stored settings are applied after
                // this method returns. It calls back into onSyncCompleted, which only logs.
                new BqSync(mContext, this::onSyncCompleted);

                // earphone event: headset service updated
                mEventHandlerManager.invokeSelfListener(EventHandlerId.EVENT_ID_CONNECTION_STATUS,
                        ConnectionStatusEventHandler.MESSAGE_CONNECTED);
            }
        }
    }

    public void destroy() {
        SLog.i(TAG, "destroy");

        // The disconnected event goes out before removeAll, so listeners registered at that moment
        // still receive it.
        if (mEventHandlerManager != null) {
            // earphone event: headset disconnected
            mEventHandlerManager.invokeSelfListener(EventHandlerId.EVENT_ID_CONNECTION_STATUS,
                    ConnectionStatusEventHandler.MESSAGE_DISCONNECTED);
            mEventHandlerManager.removeAll();
        }

        // Releasing the updater here means the next getFwUpdater, after a new headset arrives,
        // builds a fresh one.
        if (mFwUpdater != null) {
            mFwUpdater.destroy();
            mFwUpdater = null;
        }

        if (mFunctionCallMic != null) {
            mFunctionCallMic.stop();
            mFunctionCallMic = null;
        }

        mHeadset = null;
        mHeadsetService = null;

        // Removing the listener stops later service callbacks from filling the nulled fields
        // again.
        if (mHeadsetServiceConnection != null) {
            mHeadsetServiceConnection.removeListener(this);
            mHeadsetServiceConnection = null;
        }

        mEventHandlerManager = null;
    }

    @Override
    public void onSyncCompleted(boolean needToSync) {
        SLog.i(TAG, "onSyncCompleted - " + needToSync);
    }

    @Override
    public void sendCommand(int command, boolean isEnable) {
        // Any command other than these two is ignored.
        switch (command) {
        case CommandTable.COMMAND_ANC_ON_OFF:
            setNoiseCancellingEnable(isEnable);
            break;

        case CommandTable.COMMAND_STEREO_MIC_ON_OFF:
            setStereoMicEnable(isEnable);
            break;
        }
    }

    /**
     * Commands with a payload are ignored.
     */
    @Override
    public void sendCommand(int command, ArrayList<Object> payload) {
    }

    private void setupAnc() {
        // Relies on mHeadset being non-null; its only caller checks this first.
        ActiveNoiseCancellation anc = mHeadset.getActiveNoiseCancellation();

        if (anc == null) {
            return;
        }

        anc.addListener(new ActiveNoiseCancellation.Listener() {
            public void didUpdateActiveNoiseCancellation(ActiveNoiseCancellation anc) {
                Enabled e = anc.getMuted();
                SLog.i(TAG, "didUpdateActiveNoiseCancellation - " + (e == Enabled.ENABLED));

                // muted means noise cancelling is off
                if (anc.getMuted() == Enabled.ENABLED) {
                    mEventHandlerManager.invokeSelfListener(EventHandlerId.EVENT_ID_ANC_STATUS,
                            ANCStatusEventHandler.MESSAGE_DISABLED);
                } else {
                    mEventHandlerManager.invokeSelfListener(EventHandlerId.EVENT_ID_ANC_STATUS,
                            ANCStatusEventHandler.MESSAGE_ENABLED);
                }
            }
        });
    }

    private void setStereoMicEnable(boolean isEnable) {
        if (mHeadset != null) {
            SLog.i(TAG, "setStereoMicEnable - " + isEnable);

            BinauralRecording bi = mHeadset.getBinauralRecording();

            SLog.i(TAG, "setStereoMicEnable - " + isEnable + " bi " + bi);
            if (bi == null) {
                SLog.e(TAG, "BinauralRecording is null");
                return;
            }
            // The request goes out before the setting is saved. If the headset or the feature is
            // missing, the stored value is left unchanged.
            mHeadset.getBinauralRecording().requestEnabled(isEnable ? Enabled.ENABLED : Enabled.DISABLED);

            SettingDbBq.setStereoMicEnabled(mContext, isEnable);
        }
    }

    private void setNoiseCancellingEnable(boolean isEnable) {
        if (mHeadset != null) {
            SLog.i(TAG, "setNoiseCancellingEnable - " + isEnable);

            ActiveNoiseCancellation anc = mHeadset.getActiveNoiseCancellation();
            if (anc == null) {
                SLog.e(TAG, "ActiveNoiseCancellation is null");
                return;
            }

            // The headset exposes mute rather than enable, so the flag is inverted: isEnable true
            // requests muted DISABLED, and false requests muted ENABLED.
            if (isEnable) {
                anc.requestMuted(Enabled.DISABLED);
            } else {
                anc.requestMuted(Enabled.ENABLED);
            }

            // Saves the requested state, not a state the headset has confirmed; confirmation
            // arrives later through the listener in setupAnc.
            SettingDbBq.setAncEnabled(mContext, isEnable);
        }
    }

    /**
     * Events use MESSAGE_ENABLED for on and MESSAGE_DISABLED for off, matching the ANC listener.
     */
    private void setupBinauralRecording() {
        BinauralRecording binauralRecording = mHeadset.getBinauralRecording();

        if (binauralRecording == null) {
            return;
        }

        // Calls turn the stereo mic off while they last; one watcher per headset.
        if (mFunctionCallMic != null) {
            mFunctionCallMic.stop();
        }
        // The new watcher is bound to this headset's BinauralRecording, so call-state changes act
        // on the current headset.
        mFunctionCallMic = new FunctionCallMic(mContext);
        mFunctionCallMic.start(binauralRecording);

        binauralRecording.addListener(new BinauralRecording.Listener() {
            public void didUpdateBinauralRecording(BinauralRecording binauralRecording) {
                Enabled e = binauralRecording.getEnabled();
                SLog.i(TAG, "didUpdateBinauralRecording - " + (e == Enabled.ENABLED));

                if (binauralRecording.getEnabled() == Enabled.ENABLED) {
                    mEventHandlerManager.invokeSelfListener(EventHandlerId.EVENT_ID_BINAURALRECORDING_STATUS,
                            BinauralRecordingStatusEventHandler.MESSAGE_ENABLED);
                } else {
                    mEventHandlerManager.invokeSelfListener(EventHandlerId.EVENT_ID_BINAURALRECORDING_STATUS,
                            BinauralRecordingStatusEventHandler.MESSAGE_DISABLED);
                }
            }
        });
    }
}
