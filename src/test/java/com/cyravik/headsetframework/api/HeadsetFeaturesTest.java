/*
 * Drives the headset API end to end under Robolectric. Each test plugs a simulated earphone into
 * an AppHost, connects a HeadsetServiceConnection and waits for the service to publish a Headset.
 * It then requests a feature change and checks two things: the value the API reports, and the
 * primitive or register the earphone recorded. Every request is followed by host.await rather than
 * an immediate read, because the new state reaches the API asynchronously. setUp builds a fresh
 * host per test, and tearDown finishes its activities and resets lifecycle statics, so no state
 * carries over. The connect overloads fill the earphone and service fields that the tests read
 * afterwards.
 */
package com.cyravik.headsetframework.api;

import android.app.Application;

import com.sec.android.usb.audio.host.AppHost;
import com.sec.android.usb.audio.host.Earphone;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The headset framework's features as a caller of HeadsetServiceConnection uses them. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetFeaturesTest {
    /**
     * ROM word for the earphone in the A0 test, where binaural recording is absent and ANC
     * listeners are served by polling.
     */
    static final int A0_ROM = 0xAE4AE4E7;

    private Application app;
    private AppHost host;
    private HeadsetServiceConnection connection;
    /**
     * Set only by the didConnectToService callback; connect waits until this and its headset are
     * both non-null.
     */
    private HeadsetService service;
    /**
     * The earphone last passed to connect; tests read its recorded primitives, registers and
     * request counts.
     */
    private Earphone earphone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new AppHost(app);
    }

    @After
    public void tearDown() throws Exception {
        // Activities the host started are finished before the lifecycle statics are reset, so the
        // next test starts from nothing.
        host.finishAll();
        AppHost.resetLifecycle();
    }

    /** Connects a caller to the framework with the earphone (given ROM word) plugged in. */
    private Headset connect(int romVersion) throws Exception {
        // The second argument is the firmware version the earphone reports; the later tests read
        // this same value back as 0x1000002 and 0x01000002.
        Earphone earphone = new Earphone(Earphone.PRODUCT_ID, 0x01000002);
        earphone.setRomVersion(romVersion);
        // A saved force-train starts out present, which the presets test reads as ENABLED before
        // removing it.
        earphone.setForceTrainSaved(true);
        return connect(earphone, HeadsetType.CS47L60);
    }

    private Headset connect(Earphone plugged, HeadsetType type) throws Exception {
        earphone = plugged;
        // The product id is read back from the device, so this overload also serves earphones
        // built by Earphone.hip, Earphone.mem or with other ids.
        int productId = earphone.getDevice().getProductId();
        // The earphone is plugged in before the connection is built and told which devices to look
        // for.
        host.plugInGranted(earphone);
        connection = new HeadsetServiceConnection(app, null);
        // Registers the normal product id and the DFU product id under one vendor id, together
        // with the headset type that each test picks to match its earphone.
        connection.addUsbDevice(new ProductId(Earphone.VENDOR_ID, productId),
                new ProductId(Earphone.VENDOR_ID, Earphone.DFU_PRODUCT_ID), type);
        // Only the connect callback does anything; the service reference it stores is what connect
        // waits on.
        connection.addListener(new HeadsetServiceConnection.Listener() {
            public void didConnectToService(HeadsetService headsetService) { service = headsetService; }
            public void didUpdateHeadsetService(HeadsetService headsetService) { }
            public void didDisconnectFromService(HeadsetService headsetService) { }
        });
        // The headset is checked separately from the service, since the callback may set the
        // service while getHeadset still returns null.
        host.await(() -> service != null && service.getHeadset() != null);
        return service.getHeadset();
    }

    @Test
    public void ancAndBinauralRecordingInA1ReachTheEarphoneAndTheListeners() throws Exception {
        Headset headset = connect(0x01020304);
        ActiveNoiseCancellation anc = headset.getActiveNoiseCancellation();
        final List<Enabled> muted = new ArrayList<>();
        final List<Enabled> before = new ArrayList<>();
        // A listener that leaves in its callback hides no update from the one after it.
        anc.addListener(changed -> before.add(changed.getMuted()));
        anc.addListener(new ActiveNoiseCancellation.Listener() {
            public void didUpdateActiveNoiseCancellation(ActiveNoiseCancellation changed) { anc.removeListener(this); }
        });
        anc.addListener(changed -> muted.add(changed.getMuted()));

        // Only a request; the asserts that follow wait for the reported state before reading the
        // earphone.
        anc.requestMuted(Enabled.ENABLED);
        host.await(() -> anc.getMuted() == Enabled.ENABLED);
        // primitive returns the two per-ear values the earphone stored; {1, 1} means both ears
        // were set.
        assertArrayEquals(new int[] {1, 1}, earphone.primitive(0x01));
        assertTrue(muted.contains(Enabled.ENABLED));
        // The listener added before the self-removing one must end up with as many updates as the
        // one added after it.
        host.await(() -> muted.size() == before.size());
        anc.requestLevel(1);
        host.await(() -> anc.getLevel() == 1);
        // Six levels, counted down on the earphone: level 1 is its 4.
        assertArrayEquals(new int[] {4, 4}, earphone.primitive(0x04));
        // Talkthrough reports NOT_SUPPORTED on this earphone, whereas on the HIP headset below it
        // can be enabled.
        assertEquals(Enabled.NOT_SUPPORTED, anc.getTalkthrough());

        BinauralRecording binaural = headset.getBinauralRecording();
        binaural.requestEnabled(Enabled.ENABLED);
        host.await(() -> binaural.getEnabled() == Enabled.ENABLED);
        assertArrayEquals(new int[] {1, 1}, earphone.primitive(0x2e));
    }

    @Test
    public void ancTrainingPlaysTheSoundWhileTheEarphoneTrains() throws Exception {
        Headset headset = connect(0x01020304);
        // The saved force-train is cleared after connecting, so the later assert shows that the
        // training saved it again.
        earphone.setForceTrainSaved(false);
        File sound = File.createTempFile("training", ".wav");
        sound.deleteOnExit();
        // A 44-byte zero file; its playback length comes from the MediaInfo registered below, not
        // from its content.
        Files.write(sound.toPath(), new byte[44]);
        Uri uri = Uri.fromFile(sound);
        // Registers a 2000 ms duration and no preparation delay with Robolectric's media player
        // shadow, so the training sound has a definite length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(2000, 0));

        ActiveNoiseCancellation anc = headset.getActiveNoiseCancellation();
        anc.requestStartTraining(uri);
        host.await(() -> anc.getTrainingState().getEnabled() == Enabled.ENABLED);
        assertTrue(earphone.isForceTrainSaved());
        // The sound plays for 2 s, then a second of silence ends the training.
        host.advance(2500);
        host.advance(1500);
        // After 4000 ms in all (2000 ms of sound plus more than the one-second silence), training
        // must be over, and primitive 0x32 reads 0 on both ears.
        host.await(() -> anc.getTrainingState().getEnabled() != Enabled.ENABLED);
        assertArrayEquals(new int[] {0, 0}, earphone.primitive(0x32));
    }

    @Test
    public void sidetoneAndHearingAugmentationInA1() throws Exception {
        Headset headset = connect(0x01020304);
        AdaptiveSidetone sidetone = headset.getAdaptiveSidetone();
        sidetone.requestState(1);
        host.await(() -> sidetone.getState() == 1);
        assertArrayEquals(new int[] {1, 1}, earphone.primitive(0x0c));
        sidetone.requestConfiguration(1);
        host.await(() -> sidetone.getConfiguration() == 1);
        assertArrayEquals(new int[] {1, 1}, earphone.primitive(0x0b));
        // After a configuration request, the sidetone state reads 0 again, although state 1 was
        // set just before.
        assertEquals(0, sidetone.getState());

        HearingAugmentation augmentation = headset.getHearingAugmentation();
        augmentation.requestState(1);
        host.await(() -> augmentation.getState() == 1);
        assertArrayEquals(new int[] {1, 1}, earphone.primitive(0x05));
        // Hearing augmentation first turns noise cancelling off: ANC muted.
        assertArrayEquals(new int[] {1, 1}, earphone.primitive(0x01));
        augmentation.requestConfiguration(1);
        host.await(() -> augmentation.getConfiguration() == 1);
        assertArrayEquals(new int[] {1, 1}, earphone.primitive(0x2a));
    }

    @Test
    public void offEarDetectionAndItsEarReportsInA1() throws Exception {
        Headset headset = connect(0x01020304);
        OffEarDetect detect = headset.getOffEarDetect();
        detect.requestEnabled(Enabled.ENABLED);
        host.await(() -> detect.getEnabled() == Enabled.ENABLED);
        assertArrayEquals(new int[] {1, 1}, earphone.primitive(0x2c));

        // Sets left to 1 and right to 0 in primitive 0x106; the asserts below show that 1 reads as
        // off ear and 0 as on ear.
        earphone.changePrimitive(0x106, 1, 0);
        // Notification 0x10 is what makes the framework pick up the changed ear state here;
        // without it the await below would not end.
        assertTrue(earphone.sendNotification(0x10, 1));
        host.await(() -> !detect.getLeftIsOnEar());
        assertTrue(detect.getRightIsOnEar());
    }

    @Test
    public void phoneCallPowerPresetsAndCustomActionsInA1() throws Exception {
        Headset headset = connect(0x01020304);
        PhoneCall call = headset.getPhoneCall();
        call.requestPhoneCall(Enabled.ENABLED);
        host.await(() -> call.getPhoneCall() == Enabled.ENABLED);
        call.requestSoundclearBypass(Enabled.ENABLED);
        host.await(() -> call.getSoundclearBypass() == Enabled.ENABLED);
        // The phone call and Soundclear bypass requests land in primitives 0x06 and 0x08
        // respectively.
        assertArrayEquals(new int[] {1, 1}, earphone.primitive(0x06));
        assertArrayEquals(new int[] {1, 1}, earphone.primitive(0x08));

        PowerManagement power = headset.getPowerManagement();
        power.requestState(1);
        host.await(() -> power.getState() == 1);
        // Power state is checked only through the API, switched on and then back off.
        power.requestState(0);
        host.await(() -> power.getState() == 0);

        Presets presets = headset.getPresets();
        presets.requestPreset(2);
        host.await(() -> presets.getPreset() == 2);
        // The force-train saved at connect shows as present before it is removed.
        assertEquals(Enabled.ENABLED, presets.getCustomForceTrainPresent());
        presets.requestRemoveCustomForceTrain();
        host.await(() -> presets.getCustomForceTrainPresent() == Enabled.DISABLED);
        // Removal clears the flag on the earphone as well, not only the state the API reports.
        assertFalse(earphone.isForceTrainSaved());

        final List<Integer> actions = new ArrayList<>();
        headset.getCustomActions().addListener((customActions, action) -> actions.add(action));
        // Notification 0x13 carries the action number 7, which the CustomActions listener receives
        // as its second argument.
        assertTrue(earphone.sendNotification(0x13, 7));
        host.await(() -> actions.contains(7));
    }

    @Test
    public void deviceInformationDescribesTheEarphone() throws Exception {
        DeviceInformation info = connect(0x01020304).getDeviceInformation();
        assertEquals("HVCI", info.getProtocolType());
        assertEquals("1.2", info.getProtocolVersion());
        assertEquals("Earphone maker", info.getManufacturerName());
        assertEquals("USB-C Earphone", info.getModelName());
        // The serial number is passed through from the USB device unchanged.
        assertEquals(earphone.getDevice().getSerialNumber(), info.getSerialNumber());
        assertNotNull(info.getUuid());
        assertEquals(0x2, info.getSiliconRevision());
        assertEquals(0x47A60, info.getPartNumber());
        // This earphone yields 10 firmware version entries and 12 DSP version entries.
        assertEquals(10, info.getFirmwareVersions().size());
        assertEquals(12, info.getDspVersions().size());
    }

    @Test
    public void inA0FeaturesWithListenersArePolledAndWhatA0LacksIsNotSupported() throws Exception {
        Headset headset = connect(A0_ROM);
        // On A0 the binaural recording object is absent altogether, so the getter returns null
        // rather than an object reporting NOT_SUPPORTED.
        assertNull(headset.getBinauralRecording());
        ActiveNoiseCancellation anc = headset.getActiveNoiseCancellation();
        assertEquals(Enabled.NOT_SUPPORTED, anc.getTalkthrough());
        // An empty listener is enough, because having a registered listener is what the polling
        // checks below depend on.
        ActiveNoiseCancellation.Listener listener = changed -> { };
        anc.addListener(listener);
        host.settle();

        anc.requestMuted(Enabled.ENABLED);
        host.await(() -> anc.getMuted() == Enabled.ENABLED);
        assertArrayEquals(new int[] {1, 1}, earphone.primitive(0x01));
        // Baseline of requests counted by requestCount(0x21); with the listener still registered,
        // this count must grow over the next 1500 ms.
        int reads = earphone.requestCount(0x21);
        host.advance(1500);
        assertTrue(earphone.requestCount(0x21) > reads);

        anc.removeListener(listener);
        // The 600 ms lets any poll already due run before the new baseline is taken, so the final
        // count can be compared exactly.
        host.advance(600);
        reads = earphone.requestCount(0x21);
        host.advance(1500);
        // With no listener left, 1500 ms pass without a single new 0x21 request.
        assertEquals(reads, earphone.requestCount(0x21));
    }

    @Test
    public void aRequestTheEarphoneRefusesLeavesTheReportedState() throws Exception {
        Headset headset = connect(0x01020304);
        // The earphone fails every request with opcode 0x2E, which is the parameterized set opcode
        // that HvciPacketTest encodes for ANC mute.
        earphone.failOpcode(0x2E);
        PhoneCall call = headset.getPhoneCall();
        call.requestPhoneCall(Enabled.ENABLED);
        host.settle();
        // A refused set changes neither the reported state (still DISABLED) nor the earphone's
        // primitive (still 0 on both ears).
        assertEquals(Enabled.DISABLED, call.getPhoneCall());
        assertArrayEquals(new int[] {0, 0}, earphone.primitive(0x06));
    }

    @Test
    public void aCs46l41HeadsetIsPublishedAndRebootsToDfuForAnUpdate() throws Exception {
        Headset headset = connect(new Earphone(0x4641, 0x01000002), HeadsetType.CS46L41);
        DeviceInformation info = headset.getDeviceInformation();
        assertEquals("1.2", info.getProtocolVersion());
        // Entry 8 of the firmware version list holds the earphone's version word in hex without
        // the leading zero: 0x01000002 shows as 0x1000002.
        assertEquals("0x1000002", info.getFirmwareVersions().get(8).getVersionNumber());
        assertEquals(0x47A60, info.getPartNumber());

        File image = File.createTempFile("image", ".dfu");
        image.deleteOnExit();
        // A minimal image: tag NRUB, a little-endian word count of 1, then one word. That is the
        // record layout DfuDriverTest builds, so validateFile accepts it.
        Files.write(image.toPath(), new byte[] {'N', 'R', 'U', 'B', 1, 0, 0, 0, 3, 0, 0, 1});
        FirmwareUpdate update = headset.getFirmwareUpdate();
        assertEquals(FirmwareUpdate.Result.FILE_VALID, update.validateFile(image.getPath()));
        final List<String> events = new ArrayList<>();
        update.startUpdate(image.getPath(), new FirmwareUpdate.UpdateListener() {
            public void deviceWillRebootIntoFirmwareUpdateMode(FirmwareUpdate firmwareUpdate) { events.add("reboot"); }
            public void didProgressFirmwareUpdate(FirmwareUpdate firmwareUpdate, int progress) { }
            public void didCompleteFirmwareUpdate(FirmwareUpdate firmwareUpdate, FirmwareUpdate.Result result) { events.add(result.toString()); }
        });
        // Completion is not awaited; the test ends once the reboot callback has fired and the
        // earphone is in DFU mode.
        host.await(() -> events.contains("reboot") && earphone.isInDfuMode());
    }

    @Test
    public void aCs47l50HeadsetTakesItsSwitchesAndReportsThemBack() throws Exception {
        // Earphone.hip builds an earphone whose protocol type reads back as HIP, with version
        // strings of its own.
        Headset headset = connect(Earphone.hip(0x4750), HeadsetType.CS47L50);
        DeviceInformation info = headset.getDeviceInformation();
        assertEquals("HIP", info.getProtocolType());
        assertEquals("H1.0.3", info.getProtocolVersion());
        assertEquals("1.0.5", info.getFirmwareVersions().get(1).getVersionNumber());

        ActiveNoiseCancellation anc = headset.getActiveNoiseCancellation();
        anc.addListener(changed -> { });
        Equalizer equalizer = headset.getEqualizer();
        equalizer.addListener(changed -> { });
        PhoneCall call = headset.getPhoneCall();
        call.addListener(changed -> { });
        host.settle();

        anc.requestMuted(Enabled.ENABLED);
        host.await(() -> anc.getMuted() == Enabled.ENABLED);
        // ANC mute lands in bit 0 (mask 1) of word 3 of registers(0); crossfeed EQ and Soundclear
        // bypass below use mask 4 in words 13 and 77.
        assertEquals(1, earphone.registers(0)[3] & 1);
        anc.requestTalkthrough(Enabled.ENABLED);
        host.await(() -> anc.getTalkthrough() == Enabled.ENABLED);
        anc.requestLevel(2);
        host.await(() -> anc.getLevel() == 2);

        equalizer.requestCrossfeedEq(Enabled.ENABLED);
        host.await(() -> equalizer.getCrossfeedEq() == Enabled.ENABLED);
        assertEquals(4, earphone.registers(0)[13] & 4);
        call.requestSoundclearBypass(Enabled.ENABLED);
        host.await(() -> call.getSoundclearBypass() == Enabled.ENABLED);
        assertEquals(4, earphone.registers(0)[77] & 4);
    }

    @Test
    public void aCs46l41ReachedThroughItsMemInterfaceIsPublished() throws Exception {
        // Same product id and type as the earlier test but reached through Earphone.mem; version
        // data and the firmware update offer come out the same.
        Headset headset = connect(Earphone.mem(0x4641), HeadsetType.CS46L41);
        DeviceInformation info = headset.getDeviceInformation();
        assertEquals("1.2", info.getProtocolVersion());
        assertEquals("0x1000002", info.getFirmwareVersions().get(8).getVersionNumber());
        assertNotNull(headset.getFirmwareUpdate());
    }

    @Test
    public void aCs46l41WithoutSotpOffersNoFirmwareUpdate() throws Exception {
        Earphone gray = new Earphone(0x4641, 0x01000002);
        // With SOTP support off, the earphone still speaks HVCI, but getFirmwareUpdate returns
        // null.
        gray.setSotpSupported(false);
        Headset headset = connect(gray, HeadsetType.CS46L41);
        assertEquals("HVCI", headset.getDeviceInformation().getProtocolType());
        assertNull(headset.getFirmwareUpdate());
    }

    @Test
    public void equalProductIdsAreOneKeyInAHashSet() {
        // ProductId must keep equals and hashCode consistent, so that a distinct but equal
        // instance finds the stored one in a HashSet.
        assertTrue(new java.util.HashSet<>(java.util.Arrays.asList(new ProductId(1, 2))).contains(new ProductId(1, 2)));
    }

    @Test
    public void theDriversLoggerTakesATextWithAPercentSign() {
        // The percent text is passed as an argument, not as the format, so it must not be parsed
        // as a conversion; the test passes if nothing is thrown.
        new com.cyravik.headsetframework.dispatch.DefaultLogger().info("Test", "%s", "50% done");
    }
}
