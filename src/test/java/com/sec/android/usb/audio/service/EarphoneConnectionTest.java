/*
 * Robolectric tests that drive the app through its host harness: plug an earphone in, answer the
 * USB permission popup, then send ANC and stereo-mic commands through the headset manager, change
 * the call state, or pull the earphone out. Each check is made on what the fake earphone holds,
 * the stored settings and the listener reports. Tests start at MainActivity because setUp records
 * the terms as agreed. tearDown destroys the activities and services and resets the lifecycle
 * statics so the next test starts fresh.
 */
package com.sec.android.usb.audio.service;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.cyravik.headsetframework.api.Headset;
import com.sec.android.usb.audio.application.SecTypeCEarphone;
import com.sec.android.usb.audio.db.data.SettingDbBq;
import com.sec.android.usb.audio.db.feature.HeadsetModel;
import com.sec.android.usb.audio.eventhandler.ANCStatusEventHandler;
import com.sec.android.usb.audio.eventhandler.BinauralRecordingStatusEventHandler;
import com.sec.android.usb.audio.fota.FwVersionInfo;
import com.sec.android.usb.audio.function.bq.BqHeadsetManager;
import com.sec.android.usb.audio.host.AppHost;
import com.sec.android.usb.audio.host.Earphone;
import com.sec.android.usb.audio.host.ServiceHost;
import com.sec.android.usb.audio.host.UsbPlatform;
import com.sec.android.usb.audio.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.sec.android.usb.audio.ui.AppScreensTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EarphoneConnectionTest {
    /**
     * Primitive ids for reading the fake earphone's per-side values; each read returns a
     * two-element array.
     */
    static final int ANC_MUTE = 0x01;
    static final int BINAURAL_RECORDING = 0x2e;

    /**
     * Set anew in setUp, so each test starts from the Robolectric application of that run.
     */
    private Application app;
    private AppHost host;
    /**
     * Each "message" int extra seen on the local service broadcast, in arrival order; an intent
     * without the extra adds 0.
     */
    private final List<Integer> localEvents = new ArrayList<>();
    /**
     * Strings the listeners registered by listen append, so tests can check the order in which the
     * earphone reported changes.
     */
    private final List<String> reports = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new AppHost(app);
        // Without the stored agreement, host.start would stop at WelcomeActivity instead of the
        // menu.
        SettingDbBq.setIsTncAgreed(app, true);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                localEvents.add(intent.getIntExtra("message", 0));
            }
        }, new IntentFilter("bq_earphone_setting_service"));
    }

    @After
    public void tearDown() throws Exception {
        host.finishAll();
        // Clears the lifecycle library's statics, which survive between tests inside the sandbox.
        AppHost.resetLifecycle();
    }

    /** Starts the app, plugs the earphone in and grants USB permission at the popup. */
    private Activity connect(Earphone earphone) throws Exception {
        Activity main = host.start();
        host.attach(earphone);
        // Confirms the attach led to a permission request before answering it; answering returns
        // the foreground activity after the app settles.
        assertTrue(UsbPlatform.isAskingPermission());
        return host.answerUsbPermission(true);
    }

    private BqHeadsetManager manager() {
        return (BqHeadsetManager) SecTypeCEarphone.getInstance().getHeadsetManager();
    }

    private void listen(BqHeadsetManager manager) {
        // Each handler reports through its listener, so the ANC and stereo-mic changes land in one
        // shared list in the order they arrived.
        manager.registListener(new ANCStatusEventHandler(), new ANCStatusEventHandler.ANCStatusEventListener() {
            public void enabled() { reports.add("anc on"); }
            public void disabled() { reports.add("anc off"); }
        });
        manager.registListener(new BinauralRecordingStatusEventHandler(),
                new BinauralRecordingStatusEventHandler.BinauralRecordingStatusEventListener() {
                    public void enabled() { reports.add("mic on"); }
                    public void disabled() { reports.add("mic off"); }
                });
    }

    @Test
    public void attachingTheEarphoneConnectsItAndEnablesTheUpdateAndDetachingUndoesIt() throws Exception {
        // The second argument is the firmware version the earphone reports; the update screen must
        // read the same number back.
        Earphone earphone = new Earphone(Earphone.PRODUCT_ID, 0x01000002);
        Activity main = connect(earphone);

        assertTrue(main instanceof MainActivity);
        assertEquals(HeadsetModel.EARPHONE_BQ, SecTypeCEarphone.getInstance().getConnectedEarphoneModel());
        assertNotNull(ServiceHost.get(MainService.class));
        Headset headset = manager().getHeadsetService().getHeadset();
        assertEquals(Headset.Mode.NORMAL, headset.getMode());
        // The service must have sent at least one local broadcast whose message is 2.
        assertTrue(localEvents.contains(2));
        assertTrue(row(main, "Earphone SW update").isEnabled());
        // The firmware version as the update screen reads it: entry 8 of the device information.
        FwVersionInfo version = (FwVersionInfo) manager().getFwUpdater().getFwVersionInfo().get(0);
        assertEquals(0x01000002, (int) Integer.decode(version.version));

        // Detaching must undo all of the connect: the service stops, the model and state reset,
        // and the update row is disabled again.
        host.detach(earphone);
        assertNull(ServiceHost.get(MainService.class));
        assertEquals(HeadsetModel.UNKNOWN_DEVICE, SecTypeCEarphone.getInstance().getConnectedEarphoneModel());
        assertEquals(0, SecTypeCEarphone.getInstance().getEarphoneState());
        assertFalse(row(main, "Earphone SW update").isEnabled());
    }

    @Test
    public void anUnknownDeviceIsIgnored() throws Exception {
        host.start();
        // Each device changes one id from the known earphone, first the vendor id, then the
        // product id; neither may trigger a permission request or the service.
        for (Earphone other : new Earphone[] {new Earphone(0x1234, Earphone.PRODUCT_ID, 1),
                new Earphone(Earphone.VENDOR_ID, 0x1234, 1)}) {
            host.attach(other);
            assertFalse(UsbPlatform.isAskingPermission());
            assertNull(ServiceHost.get(MainService.class));
            assertEquals(HeadsetModel.UNKNOWN_DEVICE, SecTypeCEarphone.getInstance().getConnectedEarphoneModel());
        }
    }

    @Test
    public void noiseCancellingAndStereoMicReachTheEarphoneAndComeBack() throws Exception {
        Earphone earphone = new Earphone(Earphone.PRODUCT_ID, 0x01000002);
        connect(earphone);
        BqHeadsetManager manager = manager();
        listen(manager);

        // Command 1 turns ANC on or off. The mute primitive holds the opposite, so enabling reads
        // back as {0, 0} and disabling as {1, 1}.
        manager.sendCommand(1, true);
        host.settle();
        assertArrayEquals(new int[] {0, 0}, earphone.primitive(ANC_MUTE));
        assertTrue(SettingDbBq.getAncEnabled(app));
        manager.sendCommand(1, false);
        host.settle();
        assertArrayEquals(new int[] {1, 1}, earphone.primitive(ANC_MUTE));
        assertFalse(SettingDbBq.getAncEnabled(app));

        // Command 2 with false turns the stereo mic off, so the binaural primitive becomes {0, 0}
        // on both sides.
        manager.sendCommand(2, false);
        host.settle();
        assertArrayEquals(new int[] {0, 0}, earphone.primitive(BINAURAL_RECORDING));
        assertFalse(SettingDbBq.getStereoMicEnabled(app));
        // "anc off" must come right before "mic off", and "anc on" before "anc off". The listener
        // reports follow the order the commands were sent.
        assertEquals(reports.toString(), "anc off", reports.get(reports.indexOf("mic off") - 1));
        assertTrue(reports.indexOf("anc on") < reports.indexOf("anc off"));
    }

    @Test
    public void storedSettingsAreSyncedAndCallsSilenceTheStereoMic() throws Exception {
        // The stored values win over what the earphone holds at plug-in. The earphone starts at
        // {1, 1} for both primitives, and after connecting both read {0, 0}: ANC on and the stereo
        // mic off.
        SettingDbBq.setAncEnabled(app, true);
        SettingDbBq.setStereoMicEnabled(app, false);
        Earphone earphone = new Earphone(Earphone.PRODUCT_ID, 0x01000002);
        earphone.changePrimitive(ANC_MUTE, 1, 1);
        earphone.changePrimitive(BINAURAL_RECORDING, 1, 1);
        connect(earphone);
        assertArrayEquals(new int[] {0, 0}, earphone.primitive(ANC_MUTE));
        assertArrayEquals(new int[] {0, 0}, earphone.primitive(BINAURAL_RECORDING));

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // An idle call state brings the binaural primitive to {1, 1}. Going off-hook then brings
        // it back to {0, 0}.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.settle();
        assertArrayEquals(new int[] {1, 1}, earphone.primitive(BINAURAL_RECORDING));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        host.settle();
        assertArrayEquals(new int[] {0, 0}, earphone.primitive(BINAURAL_RECORDING));
    }

    @Test
    public void anErrorStatusLeavesTheReportedStateAsTheEarphoneHasIt() throws Exception {
        Earphone earphone = new Earphone(Earphone.PRODUCT_ID, 0x01000002);
        connect(earphone);
        BqHeadsetManager manager = manager();
        listen(manager);
        Headset headset = manager.getHeadsetService().getHeadset();
        // The muted state the headset reports before the failing command; both the earphone and
        // the report must keep it.
        boolean mutedBefore = headset.getActiveNoiseCancellation().getMuted().toBoolean();

        // From here the earphone fails opcode 0x2E. Sending command 1 with mutedBefore asks for
        // the opposite of the current state: true enables ANC, which would unmute. If muted was
        // true, the primitive must stay {1, 1} and the report must stay muted.
        earphone.failOpcode(0x2E);
        manager.sendCommand(1, mutedBefore);
        host.settle();
        assertArrayEquals(mutedBefore ? new int[] {1, 1} : new int[] {0, 0}, earphone.primitive(ANC_MUTE));
        assertEquals(mutedBefore, headset.getActiveNoiseCancellation().getMuted().toBoolean());
    }

    @Test
    public void detachingWhileACommandIsUnderWayStopsCleanly() throws Exception {
        Earphone earphone = new Earphone(Earphone.PRODUCT_ID, 0x01000002);
        Activity main = connect(earphone);
        // Detaching right after sending, without settling first, so the command is still in
        // progress when the device leaves.
        manager().sendCommand(2, false);
        host.detach(earphone);

        assertNull(ServiceHost.get(MainService.class));
        assertFalse(row(main, "Earphone SW update").isEnabled());
    }
}
