/*
 * Drives one model of USB headset over a HipProtocol link by reading and writing its paged control
 * registers and its 24-bit addressed DSP ("BD") memory. start opens the link and queues initTask
 * on the fast poll list. Once the page 1 registers can be read, initTask builds the HeadsetImpl,
 * the device information and the ANC, equalizer and line-out features, then hands the headset to
 * the headset service. After that, per-feature runnables turn the cached page 0 bytes and the
 * line-out register into feature state. The setter overrides write command bits back and call
 * restartPolling. Every transfer reuses the single writeBuffer and follows an enableFeature /
 * command / disableFeature sequence, so transfers must not overlap.
 */
package com.cyravik.headsetframework.driver.jones;

import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.SystemClock;

import com.cyravik.headsetframework.R;
import com.cyravik.headsetframework.feature.FixedPointFormat;
import com.cyravik.headsetframework.feature.IntPairItem;
import com.cyravik.headsetframework.feature.LongValidatedItem;
import com.cyravik.headsetframework.diagnostics.OversightFlag;
import com.cyravik.headsetframework.feature.SingleSpectrum;
import com.cyravik.headsetframework.feature.SpectrumFeature;
import com.cyravik.headsetframework.feature.ValidatedItem;
import com.cyravik.headsetframework.api.Enabled;
import com.cyravik.headsetframework.api.FirmwareVersion;
import com.cyravik.headsetframework.api.Headset;
import com.cyravik.headsetframework.api.ProductId;
import com.cyravik.headsetframework.api.TrainingState;
import com.cyravik.headsetframework.dispatch.EmptyRunnable;
import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.firmware.FirmwareUpdateDriver;
import com.cyravik.headsetframework.driver.FrameworkSession;
import com.cyravik.headsetframework.impl.ActiveNoiseCancellationImpl;
import com.cyravik.headsetframework.impl.DeviceInformationImpl;
import com.cyravik.headsetframework.impl.DiagnosticsEventLog;
import com.cyravik.headsetframework.impl.DiagnosticsImpl;
import com.cyravik.headsetframework.impl.DiagnosticsRecordLog;
import com.cyravik.headsetframework.impl.DiagnosticsUpdateReport;
import com.cyravik.headsetframework.impl.EqualizerImpl;
import com.cyravik.headsetframework.impl.HeadsetImpl;
import com.cyravik.headsetframework.impl.PhoneCallImpl;
import com.cyravik.headsetframework.protocol.HipProtocol;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Headset driver for the Jones device; polls its control registers and DSP (BD) memory.
 */

public class DriverJones extends FirmwareUpdateDriver
{
    /**
     * Four BD word addresses polled while ANC training is in progress; a non-zero value at any of
     * them counts as training still running.
     */
    private static final int[] trainingAddresses = {
            0x3302D3, 0x3302EB, 0x3302D4, 0x3302EC
    };

    /**
     * Static, so every instance shares one array; setupAncGainPlot rewrites all 128 entries each
     * time it runs.
     */
    protected static double[] ancFrequencyAxis = new double[128];

    /**
     * Also static and shared; setupSeImpulsePlot fills all 512 entries, one per impulse response
     * sample.
     */
    protected static double[] seTimeAxis = new double[512];

    /**
     * Gson fills these fields by name from the JSON register list. hexAddress is a base-16 string,
     * and shift is a power-of-two exponent.
     */
    private static class RegisterEntry
    {
        public String name;
        public String hexAddress;
        public boolean signed;
        public int shift;
        public int width;
    }

    class RegisterList
    {
        List<RegisterEntry> entries;
    }

    /**
     * Filled by initOversightFlags and read by oversightTask. Each call to initOversightFlags
     * appends another full set of entries.
     */
    protected ArrayList<OversightFlag> oversightFlags = new ArrayList<> ();

    private EqualizerImpl eqControl;
    private ActiveNoiseCancellationImpl ancControl;
    private PhoneCallImpl lineOutControl;
    private HipProtocol transport2;
    private DiagnosticsImpl diagnosticPlots;
    private DiagnosticsRecordLog customRegisters;
    private DiagnosticsUpdateReport registerMonitor;
    private DiagnosticsEventLog oversightMonitor;
    private SingleSpectrum ambientLevelStream;
    private FixedPointFormat dspRegisterStream;

    /**
     * isSupported reads page 0 registers 1 to 15 into indices 1 to 15, so index 0 is never filled
     * and each index equals its register address.
     */
    private byte[] page0Registers = new byte[16];
    /**
     * Filled from offset 1 with page 1 registers 1 and 2. Only index 2 is read, for the version
     * string.
     */
    private byte[] page1Registers = new byte[3];
    private byte[] spareBuffer = new byte[6];
    /**
     * Holds page 1 registers 0x18 to 0x1D. Bytes 0 to 2 are read as the left-channel flags and
     * bytes 3 to 5 as the right-channel flags.
     */
    private byte[] oversightFlagBytes = new byte[6];
    /**
     * Last value read from page 0 register 0x4D by lineOutTask. updateLineOutBit builds its write
     * value from this copy.
     */
    private byte[] lineOutRegister = new byte[1];
    /**
     * Shared scratch for every outgoing command. Its six bytes fit the largest command, the BD
     * page and address select.
     */
    private byte[] writeBuffer = new byte[6];
    /**
     * Sized for 512 four-byte words, but readBdWords never asks readBdBlock for more than 30 words
     * (120 bytes) at a time.
     */
    private byte[] readBuffer = new byte[512 * 4];

    private long[] longBuffer;
    /**
     * While true, ancTask pushes every decoded value into ancControl even if it matches the stored
     * one. start sets it, and initTask clears it after the first ancTask run.
     */
    private boolean forceUpdate;
    /**
     * Raw page 0 register 15 from the last ancTask run. setAncLevel uses it to count how many step
     * commands to send.
     */
    private int ancHardwareLevel;
    private long startTimeMs;
    private double[][] seImpulseData;
    private double[][] ancGainData;

    private EmptyRunnable initTask;
    private EmptyRunnable ancTask;
    private EmptyRunnable lineOutTask;
    private EmptyRunnable eqTask;
    private EmptyRunnable ancGainTask;
    private EmptyRunnable seImpulseTask;
    private EmptyRunnable ambientTask;
    private EmptyRunnable playbackTask;
    private EmptyRunnable micTask;
    private EmptyRunnable registerTask;
    private EmptyRunnable dspTask;
    private EmptyRunnable oversightTask;

    {
        // Row 0 holds the left channel and row 1 the right channel, read from address and address
        // + 0x60000.
        seImpulseData = new double[2][512];
        ancGainData = new double[2][128];
        longBuffer = new long[512];

        // Runs from the fast poll list until it succeeds. A failed page 1 read returns early and
        // leaves it registered, so it runs again on a later poll.
        initTask = new EmptyRunnable()
        {
            @Override
            public void run ()
            {
                // Reads two bytes starting at page 1 register 1 into page1Registers[1..2]. Success
                // is the condition for building the headset.
                if (!readRegisters(1, 1, 2, page1Registers, 1))
                {
                    LogHelper.error ("DriverJones", "Failed to get Page 0x01 registers");
                    return;
                }

                // Removes itself first so the headset and its features are built only once.
                fastPollHandlers.remove(this);
                stopPolling();

                headset = new HeadsetImpl(
                        transport,
                        productId,
                        Headset.Mode.NORMAL);

                DeviceInformationImpl deviceInfo = new DeviceInformationImpl(transport);
                headset.setDeviceInformation(deviceInfo);

                deviceInfo.setProtocolType(transport2.getProtocolName());
                deviceInfo.setProtocolVersion(transport2.readFirmwareVersion());

                deviceInfo.addFirmwareVersion(new FirmwareVersion(
                        "Firmware Version", transport2.readSerialNumber()));

                // Combines page 0 registers 1 and 2 with page 1 register 2. The bytes are Java
                // signed values passed to %d.
                String l50Version = String.format(Locale.US, "%d.%d.%d",
                        page0Registers[1], page0Registers[2], page1Registers[2]);

                deviceInfo.addFirmwareVersion(new FirmwareVersion(
                        "L50 Version", l50Version));

                deviceInfo.setManufacturerName(usbDevice.getManufacturerName());
                deviceInfo.setModelName(usbDevice.getProductName());
                deviceInfo.setSerialNumber(transport2.readModelName());

                long ancRegisterValue[] = new long[1];

                // A failed read only logs; the device information is still built, just without an
                // "ANC Version" entry.
                if (!readBdWords(0x300024, 1, ancRegisterValue, 0))
                {
                    LogHelper.error ("DriverJones", "Failed to get ANC version");
                }
                else
                {
                    String value = String.format("0x%X", ancRegisterValue[0]);
                    deviceInfo.addDspVersion(new FirmwareVersion("ANC Version", value));
                }

                // These defaults are placeholders. Because forceUpdate is still true, the
                // ancTask.run call below overwrites mute, talkthrough, dynamic EQ and level with
                // decoded register values.
                ancControl = new ActiveNoiseCancellationImpl(transport, 5);

                ancControl.setMuted(Enabled.DISABLED);
                ancControl.setTrainingState(new TrainingState(Enabled.DISABLED));
                ancControl.setDynamicEq(Enabled.ENABLED);
                ancControl.setTalkthrough(Enabled.DISABLED);
                ancControl.setLevel(4);

                featureRunnables.put(ancControl, ancTask);
                headset.setActiveNoiseCancellationImpl(ancControl);
                // ancTask must run after ancControl is assigned, because it reads and writes that
                // field.
                ancTask.run();

                eqControl = new EqualizerImpl(transport);
                applyEqDefaults(eqControl);
                featureRunnables.put(eqControl, eqTask);
                headset.setEqualizerImpl(eqControl);

                lineOutControl = new PhoneCallImpl(transport);
                applyLineOutDefaults(lineOutControl);
                featureRunnables.put(lineOutControl, lineOutTask);
                headset.setPhoneCallImpl(lineOutControl);

                if ("release".equals("debug"))
                {
                    diagnosticPlots = new DiagnosticsImpl(transport);
                    headset.setDiagnosticsImpl(diagnosticPlots);

                    SpectrumFeature ancGainRecord = new SpectrumFeature(
                            transport,"DiagnosticPlotAncGain");
                    setupAncGainPlot(ancGainRecord);
                    featureHandlers.put(ancGainRecord, ancGainTask);
                    diagnosticPlots.setRecord(ancGainRecord);

                    SpectrumFeature seImpulseRecord = new SpectrumFeature(
                            transport,"DiagnosticPlotSeImpulseResponse");
                    setupSeImpulsePlot(seImpulseRecord);
                    featureHandlers.put(seImpulseRecord, seImpulseTask);
                    diagnosticPlots.setSecondaryRecord(seImpulseRecord);

                    SingleSpectrum ambientLevelRecord = new SingleSpectrum(
                            transport,"DiagnosticStreamAmbientLevel");
                    setupAmbientPlot(ambientLevelRecord);
                    featureHandlers.put(ambientLevelRecord, ambientTask);
                    diagnosticPlots.setCaptureRecord(ambientLevelRecord);

                    SingleSpectrum playbackLevelRecord = new SingleSpectrum(
                            transport,"DiagnosticStreamPlaybackLevel");
                    setupPlaybackPlot(playbackLevelRecord);
                    featureHandlers.put(playbackLevelRecord, playbackTask);
                    diagnosticPlots.setSecondaryCaptureRecord(playbackLevelRecord);

                    SingleSpectrum micLevelRecord = new SingleSpectrum(
                            transport,"DiagnosticStreamMicrophoneLevel");
                    setupMicPlot(micLevelRecord);
                    featureHandlers.put(micLevelRecord, micTask);
                    diagnosticPlots.setTertiaryCaptureRecord(micLevelRecord);

                    String jsonText = readRawResourceString (
                            transport.getContext().getResources(),
                            R.raw.jones_anc_registers);

                    RegisterList registerList = new Gson().fromJson (jsonText, RegisterList.class);
                    if (registerList != null)
                    {
                        ArrayList<FixedPointFormat> logItems = new ArrayList<> ();

                        for (RegisterEntry item : registerList.entries)
                        {
                            int address = Integer.parseInt (item.hexAddress, 16);
                            double scale = item.shift == 0 ? 1.0 : (1L << item.shift);
                            logItems.add(new FixedPointFormat(item.name, address, item.signed, scale, item.width));
                        }

                        customRegisters = new DiagnosticsRecordLog(transport, logItems);
                        diagnosticPlots.setLogRecord(customRegisters);
                    }

                    registerMonitor = new DiagnosticsUpdateReport(transport);
                    featureHandlers.put(registerMonitor, registerTask);
                    diagnosticPlots.setUpdateReport(registerMonitor);

                    initOversightFlags();

                    oversightMonitor = new DiagnosticsEventLog(transport, oversightFlags);
                    featureHandlers.put(oversightMonitor, oversightTask);
                    diagnosticPlots.setEventLogRecord(oversightMonitor);
                }

                // The headset is handed over only after every feature is attached, so the service
                // sees a complete object.
                transport.getHeadsetService().setHeadset(headset);
                forceUpdate = false;
            }
        };

        // Decodes the cached page 0 bytes into ANC state. A setter is called and logged only when
        // forceUpdate is set or the decoded value differs from the stored one.
        ancTask = new EmptyRunnable()
        {
            @Override
            public void run()
            {
                // Bit mapping: register 3 bit 0 is mute, register 4 bit 4 is talkthrough, register
                // 4 bit 3 is ANC enabled, and register 13 bit 1 is dynamic EQ.
                boolean isMuted = (page0Registers[3] & 1) != 0;
                if (forceUpdate || isMuted != ancControl.getMuted().toBoolean())
                {
                    ancControl.setMuted(Enabled.fromBoolean(isMuted));
                    LogHelper.info ("DriverJones", "ANC mute has been changed to %b", isMuted);
                }

                boolean isTalkthrough = (page0Registers[4] & 0x10) != 0;
                if (forceUpdate || isTalkthrough != ancControl.getTalkthrough().toBoolean())
                {
                    ancControl.setTalkthrough(Enabled.fromBoolean(isTalkthrough));
                    LogHelper.info ("DriverJones", "ANC talkthrough has been changed to %b", isTalkthrough);
                }

                boolean dynamicEqMode = (page0Registers[13] & 2) != 0;
                if (forceUpdate || dynamicEqMode != ancControl.getDynamicEq().toBoolean())
                {
                    ancControl.setDynamicEq(Enabled.fromBoolean(dynamicEqMode));
                    LogHelper.info ("DriverJones", "ANC DynamicEQ has been changed to %b", dynamicEqMode);
                }

                // Stored before the level check so setAncLevel always computes from the latest
                // hardware value.
                ancHardwareLevel = page0Registers[15];

                boolean isEnabled = (page0Registers[4] & 8) != 0;
                // The user level is the inverse of the hardware level. For example, a hardware
                // level of 1 with ANC enabled gives level 3, and any hardware level with ANC
                // disabled gives level 0.
                int level = isEnabled ? 4 - ancHardwareLevel : 0;

                if (forceUpdate || level != ancControl.getLevel())
                {
                    ancControl.setLevel(level);
                    LogHelper.info ("DriverJones", "ANC level has been changed to %d", level);
                }

                // Only while startAncTraining has set a training state. The loop stops at the
                // first non-zero word among trainingAddresses.
                if (ancControl.getTrainingState().isTraining())
                {
                    long values[] = new long[1];

                    boolean hasStarted = false;

                    for (int address : trainingAddresses)
                    {
                        // The return value is ignored; a failed read leaves values[0] as it was
                        // from the previous address.
                        readBdWord(address, values);
                        if(values[0] != 0)
                        {
                            hasStarted = true;
                            break;
                        }
                    }

                    // All four words read back as zero, so the state moves to TrainingState(2, 2).
                    if(!hasStarted)
                    {
                        ancControl.setTrainingState(new TrainingState(2, 2));
                    }
                }
            }
        };

        // Unlike the page 0 tasks, this task reads its register itself on each run. It does not
        // look at forceUpdate, so it updates only on a real change.
        lineOutTask = new EmptyRunnable()
        {
            @Override
            public void run()
            {
                // Page 0 register 0x4D: bit 0 is phone call and bit 2 is Soundclear bypass.
                if (!readRegister(0, 0x4D, lineOutRegister, 0))
                {
                    LogHelper.error ("DriverJones", "Failed to read line out register");
                    return;
                }

                byte reg = lineOutRegister[0];

                boolean isPhoneCall = (reg & 0x01) != 0;
                if (isPhoneCall != lineOutControl.getPhoneCall().toBoolean())
                {
                    lineOutControl.setPhoneCall(Enabled.fromBoolean(isPhoneCall));
                    LogHelper.info ("DriverJones", "PhoneCall has been changed to %b", isPhoneCall);
                }

                boolean isSoundclearBypass = (reg & 0x04) != 0;
                if (isSoundclearBypass != lineOutControl.getSoundclearBypass().toBoolean())
                {
                    lineOutControl.setSoundclearBypass(Enabled.fromBoolean(isSoundclearBypass));
                    LogHelper.info ("DriverJones", "SoundclearBypass has been changed to %b", isSoundclearBypass);
                }
            }
        };

        // Decodes page 0 register 13 into the four equalizer flags: bit 1 dynamic, bit 0 playback,
        // bit 3 sidetone and bit 2 crossfeed. updateEqBit writes back the same bits.
        eqTask = new EmptyRunnable()
        {
            @Override
            public void run ()
            {
                int reg = page0Registers[13];

                boolean isEnabled = (reg & 0x02) != 0;
                if (isEnabled != eqControl.getDynamicEq().toBoolean())
                {
                    eqControl.setDynamicEq(Enabled.fromBoolean(isEnabled));
                    LogHelper.info ("DriverJones", "DynamicEQ has been changed to %b", isEnabled);
                }

                isEnabled = (reg & 0x01) != 0;
                if (isEnabled != eqControl.getPlaybackEq().toBoolean())
                {
                    eqControl.setPlaybackEq(Enabled.fromBoolean(isEnabled));
                    LogHelper.info ("DriverJones", "PlaybackEQ has been changed to %b", isEnabled);
                }

                isEnabled = (reg & 0x08) != 0;
                if (isEnabled != eqControl.getSidetoneEq().toBoolean())
                {
                    eqControl.setSidetoneEq(Enabled.fromBoolean(isEnabled));
                    LogHelper.info ("DriverJones", "SidetoneEQ has been changed to %b", isEnabled);
                }

                isEnabled = (reg & 0x04) != 0;
                if (isEnabled != eqControl.getCrossfeedEq().toBoolean())
                {
                    eqControl.setCrossfeedEq(Enabled.fromBoolean(isEnabled));
                    LogHelper.info ("DriverJones", "CrossfeedEQ has been changed to %b", isEnabled);
                }
            }
        };

        // Reads 128 words per channel and converts them to doubles with toSigned before dividing.
        ancGainTask = new EmptyRunnable()
        {
            @Override
            public void run ()
            {
                // Gives 2^3 = 8, so for example a raw word of 80 becomes 10.0 and 0xFFFFFFF8
                // becomes -1.0.
                double fpConversionRate = Math.pow(2.0, 24 - 21);
                int readAddress = 0x311E07;

                for (int i = 0; i != 2; ++i)
                {
                    // A failed read returns before updateMatrix, so a failed right-channel read
                    // leaves the plot unchanged even though row 0 was already refreshed.
                    if (!readBdWords(readAddress, 128, longBuffer, 0))
                    {
                        LogHelper.error ("DriverJones", "Failed to read ANC Gain Curve");
                        return;
                    }

                    for (int j = 0; j != 128; ++j)
                    {
                        ancGainData[i][j] = toSigned(longBuffer[j]) / fpConversionRate;
                    }

                    // Right channel lives at the same offset in the next block
                    readAddress += 0x60000;
                }

                headset.getDiagnosticsImpl().getRecord().updateMatrix(ancGainData);
            }
        };

        // Same two-channel pattern as ancGainTask, but with 512 words per channel.
        seImpulseTask = new EmptyRunnable()
        {
            @Override
            public void run ()
            {
                // A raw value of 2^26 (67108864) maps to 1.0.
                double fpConversionRate = Math.pow(2.0, 26.0);
                int readAddress = 0x344000;

                for (int i = 0; i != 2; ++i)
                {
                    if (!readBdWords(readAddress, 512, longBuffer, 0))
                    {
                        LogHelper.error ("DriverJones", "Failed to read SE Impulse");
                        return;
                    }

                    for (int j = 0; j != 512; ++j)
                    {
                        seImpulseData[i][j] = toSigned(longBuffer[j]) / fpConversionRate;
                    }

                    readAddress += 0x60000;
                }

                headset.getDiagnosticsImpl().getSecondaryRecord().updateMatrix(seImpulseData);
            }
        };

        // Reads the left and right ambient words with readBdWordPair and posts them against
        // seconds elapsed since startTimeMs.
        ambientTask = new EmptyRunnable()
        {
            @Override
            public void run ()
            {
                double[] stats = new double[2];
                double time = (SystemClock.elapsedRealtime() - startTimeMs) / 1000.0;

                if (!readBdWordPair(0x330061, longBuffer))
                {
                    LogHelper.error("DriverJones", "Failed to read Ambient Level");
                    return;
                }

                // Each raw unit counts as a quarter, so a raw 320 posts as 80.0.
                stats[0] = 0.25 * toSigned(longBuffer[0]);
                stats[1] = 0.25 * toSigned(longBuffer[1]);

                headset.getDiagnosticsImpl().getTertiaryRecord().update(time, stats);
            }
        };

        playbackTask = new EmptyRunnable()
        {
            @Override
            public void run ()
            {
                double[] stats = new double[2];
                double time = (SystemClock.elapsedRealtime() - startTimeMs) / 1000.0;

                if (!readBdWordPair(0x330050, longBuffer))
                {
                    LogHelper.error("DriverJones", "Failed to read Playback Level");
                    return;
                }

                stats[0] = 0.25 * toSigned(longBuffer[0]);
                stats[1] = 0.25 * toSigned(longBuffer[1]);

                headset.getDiagnosticsImpl().getQuaternaryRecord().update(time, stats);
            }
        };

        // For each reading, writes a selector (0, 2 or 3) to 0x330213 on both channels, then reads
        // the pair at 0x330214. The write must come first, because the same address returns
        // whichever level was selected last.
        micTask = new EmptyRunnable()
        {
            @Override
            public void run ()
            {
                double[] stats = new double[6];
                double time = (SystemClock.elapsedRealtime() - startTimeMs) / 1000.0;

                // writeBdWord writes the selector at 0x330213 and again at 0x330213 + 0x60000.
                if (!writeBdWord(0x330213, 0))
                {
                    LogHelper.error("DriverJones", "Failed to set microphone level read to REF");
                    return;
                }

                if (!readBdWordPair(0x330214, longBuffer))
                {
                    LogHelper.error("DriverJones", "Failed to read REF Level");
                    return;
                }

                stats[0] = 1.0 * toSigned(longBuffer[0]);
                stats[1] = 1.0 * toSigned(longBuffer[1]);

                if (!writeBdWord(0x330213, 2))
                {
                    LogHelper.error("DriverJones", "Failed to set microphone level read to ERR");
                    return;
                }

                if (!readBdWordPair(0x330214, longBuffer))
                {
                    LogHelper.error("DriverJones", "Failed to read ERR Level");
                    return;
                }

                stats[2] = 1.0 * toSigned(longBuffer[0]);
                stats[3] = 1.0 * toSigned(longBuffer[1]);

                if (!writeBdWord(0x330213, 3))
                {
                    LogHelper.error("DriverJones", "Failed to set microphone level read to VX");
                    return;
                }

                if (!readBdWordPair(0x330214, longBuffer))
                {
                    LogHelper.error("DriverJones", "Failed to read VX Level");
                    return;
                }

                stats[4] = 1.0 * toSigned(longBuffer[0]);
                stats[5] = 1.0 * toSigned(longBuffer[1]);

                // stats holds three left/right pairs in selector order: 0, 2, 3.
                headset.getDiagnosticsImpl().getQuinaryRecord().update(time, stats);
            }
        };

        // Refreshes every register entry in registerMonitor, page registers first and then BD
        // words. sendDidUpdate is called only if a status or value changed.
        registerTask = new EmptyRunnable()
        {
            @Override
            public void run()
            {
                List<IntPairItem> intItems = registerMonitor.getIntegerItems ();
                List<LongValidatedItem> longItems = registerMonitor.getLongItems ();

                boolean hasChanged = false;

                byte[] buffer = new byte[1];

                for (IntPairItem item : intItems)
                {
                    // An entry that failed validation once is never read again.
                    if (item.getStatus() == ValidatedItem.ValidationStatus.INVALID)
                    {
                        continue;
                    }

                    int page = item.getStart();
                    int address = item.getIndex();

                    // Validation happens once per entry. A first successful check counts as a
                    // change, so the new VALID status is reported even when the value matches.
                    if (item.getStatus() == ValidatedItem.ValidationStatus.AWAITING_VALIDATION)
                    {
                        if(!isValidRegister(page, address))
                        {
                            LogHelper.error ("DriverJones", "Register address 0x%X:0x%X is invalid", page, address);
                            item.setStatus(ValidatedItem.ValidationStatus.INVALID);
                            continue;
                        }

                        item.setStatus(ValidatedItem.ValidationStatus.VALID);
                        hasChanged = true;
                    }

                    // A read failure returns at once, so changes already found in this run are not
                    // reported until a later run finds them again.
                    if (!readRegister(page, address, buffer, 0))
                    {
                        LogHelper.error ("DriverJones", "Failed to read register %X:%X", page, address);
                        return;
                    }

                    // Masks to 0..255; otherwise a register value of 0xFF would compare as -1.
                    int value = buffer[0] & 0xFF;
                    if (value != item.getEnd())
                    {
                        item.setEnd(value);
                        hasChanged = true;
                    }
                }

                long value[] = new long[1];

                for (LongValidatedItem item : longItems)
                {
                    if (item.getStatus() == ValidatedItem.ValidationStatus.INVALID)
                    {
                        continue;
                    }

                    int address = item.getIndex();

                    if (item.getStatus() == ValidatedItem.ValidationStatus.AWAITING_VALIDATION)
                    {
                        if(!isValidDspRegister(address))
                        {
                            LogHelper.error ("DriverJones", "DSP Register address 0x%X is invalid", address);
                            item.setStatus(ValidatedItem.ValidationStatus.INVALID);
                            continue;
                        }

                        item.setStatus(ValidatedItem.ValidationStatus.VALID);
                        hasChanged = true;
                    }

                    if (!readBdWord(item.getIndex(), value))
                    {
                        LogHelper.error("DriverJones", "Failed to read BD register %X", item.getIndex());
                        return;
                    }

                    long newValue = value[0] & 0xFFFFFFFF;
                    if (newValue != item.getValue())
                    {
                        item.setValue(newValue);
                        hasChanged = true;
                    }
                }

                // Sends one notification per run, however many entries changed.
                if (hasChanged)
                {
                    registerMonitor.sendDidUpdate();
                }
            }
        };

        dspTask = new EmptyRunnable()
        {
            @Override
            public void run ()
            {
                int maxOptimisedSampleCount = 8;
                int sampleCount = dspRegisterStream.getFractionBits();

                if (sampleCount > maxOptimisedSampleCount)
                {
                    sampleCount = maxOptimisedSampleCount;
                }

                long values[] = new long[sampleCount];
                double time = (SystemClock.elapsedRealtime() - startTimeMs) / 1000.0;
                double[] stats = new double[sampleCount * 2];

                int readAddress = dspRegisterStream.getWordBits();

                for (int i = 0; i != 2; ++i)
                {
                    if (!readBdWords(readAddress, sampleCount, values, 0))
                    {
                        LogHelper.error("DriverJones", "Failed to read DSP register values");
                        return;
                    }

                    for (int j = 0; j != sampleCount; ++j)
                    {
                        stats[i * sampleCount + j] = dspRegisterStream.decode(values[j]);
                    }

                    readAddress += 0x60000;
                }

                ambientLevelStream.update(time, stats);
            }
        };

        // Reads the six flag bytes in one transfer, then extracts each flag's field for both
        // channels and notifies once.
        oversightTask = new EmptyRunnable()
        {
            @Override
            public void run ()
            {
                // Page 1 registers 0x18 to 0x1D land in oversightFlagBytes[0..5].
                if (!readRegisters(1, 0x18, 6, oversightFlagBytes, 0))
                {
                    LogHelper.error("DriverJones", "Failed to read oversight flags");
                    return;
                }

                for (OversightFlag item : oversightFlags)
                {
                    int address = item.getAddress();
                    int bitmask = item.getWidth();
                    int bitshift = item.getShift();
                    // The flag address must lie in 0x18..0x1A so that index + 3 stays within the
                    // six bytes. For example, TONE_HOWL_RESULT at 0x19 with mask 15 and shift 3
                    // takes bits 3 to 6 of bytes 1 and 4, giving 0..15.
                    int index = address - 0x18;

                    // Left channel flags first, right channel flags three bytes later
                    item.setValues(new int[] {
                        (oversightFlagBytes[index + 0] & (bitmask << bitshift)) >> bitshift,
                        (oversightFlagBytes[index + 3] & (bitmask << bitshift)) >> bitshift
                    });
                }

                oversightMonitor.sendDidUpdate ();
            }
        };
    }

    /**
     * The base class start runs first so that transport, usbDevice and productId are set before
     * HipProtocol is built from them.
     */
    @Override
    public void start(FrameworkSession _transport,
                      UsbDevice _usbDevice,
                      ProductId _productId,
                      ProductId _dfuProductId)
    {
        super.start(_transport, _usbDevice, _productId, _dfuProductId);

        transport2 = new HipProtocol(transport, usbDevice);
        // If the link does not open, initTask is never queued, and no headset is published from
        // this start.
        if (!transport2.open())
        {
            return;
        }

        // Set before initTask is queued so that its first ancTask run pushes every value.
        forceUpdate = true;

        fastPollHandlers.add(initTask);
        updatePolling();
    }

    /**
     * Polling and the secondary timer stop before transport2 closes, so no task runs on the closed
     * protocol during shutdown.
     */
    @Override
    public void stop()
    {
        LogHelper.info ("DriverJones", "Stop");

        stopPolling();
        stopSecondaryTimer();

        transport2.close();
        super.stop();
    }

    /**
     * Builds 512 time points spaced 1/93.75 s apart, from 0 to about 5.45 s (511 × 0.0106667).
     */
    protected void setupSeImpulsePlot(SpectrumFeature stats)
    {
        double time = 0.0;
        for (int i = 0; i != seTimeAxis.length; ++i)
        {
            seTimeAxis[i] = time;
            time += 0.010666666666666666;
        }

        stats.setValues(seTimeAxis);
        stats.setPrimaryLabel("SE Impulse Response");
        stats.addItem("L");
        stats.addItem("R");
        stats.setSecondaryLabel("Time (s)");
        stats.setTertiaryLabel("Value");
        stats.setMinimum(1.0);
        stats.setMaximum(-1.0);
    }

    /**
     * Configures the two-series ambient level plot that ambientTask feeds with left and right
     * values.
     */
    protected void setupAmbientPlot(SingleSpectrum stats)
    {
        stats.setPrimaryLabel("Ambient Level");
        stats.addItem("L");
        stats.addItem("R");
        stats.setSecondaryLabel("Time (s)");
        stats.setTertiaryLabel("Level (dBSPL)");
        stats.setMinimum(100);
        stats.setMaximum(20);
        stats.setGain(30);
    }

    protected void setupPlaybackPlot(SingleSpectrum stats)
    {
        stats.setPrimaryLabel("Playback Level");
        stats.addItem("L");
        stats.addItem("R");
        stats.setSecondaryLabel("Time (s)");
        stats.setTertiaryLabel("Level (dBFS)");
        stats.setMinimum(0);
        stats.setMaximum(-100);
        stats.setGain(30);
    }

    /**
     * The six series line up with the six stats values that micTask posts, in the same order.
     */
    protected void setupMicPlot(SingleSpectrum stats)
    {
        stats.setPrimaryLabel("Microphone Level");
        stats.addItem("REF L");
        stats.addItem("REF R");
        stats.addItem("ERR L");
        stats.addItem("ERR R");
        stats.addItem("VX");
        stats.addItem("REF VX");
        stats.setSecondaryLabel("Time (s)");
        stats.setTertiaryLabel("Level");
        stats.setMinimum(310);
        stats.setMaximum(100);
        stats.setGain(30);
    }

    /**
     * Starting values for the equalizer; eqTask replaces them with the register bits on its first
     * run where they differ.
     */
    protected void applyEqDefaults(EqualizerImpl stats)
    {
        stats.setDynamicEq(Enabled.ENABLED);
        stats.setPlaybackEq(Enabled.ENABLED);
        stats.setCrossfeedEq(Enabled.DISABLED);
        stats.setSidetoneEq(Enabled.DISABLED);
    }

    /**
     * Starting values for the line-out feature; lineOutTask replaces them once it reads register
     * 0x4D.
     */
    protected void applyLineOutDefaults(PhoneCallImpl stats)
    {
        stats.setPhoneCall(Enabled.DISABLED);
        stats.setSoundclearBypass(Enabled.DISABLED);
    }

    /**
     * Each flag gives a name, a page 1 register address, a bit mask and a shift. A mask of 1 gives
     * a single bit, and wider masks such as 15 or 3 give multi-bit fields.
     */
    protected void initOversightFlags()
    {
        oversightFlags.add(new OversightFlag("SE_ADAPT_STATUS", 0x18, 1, 0));
        oversightFlags.add(new OversightFlag("W1_ADAPT_STATUS", 0x18, 1, 1));
        oversightFlags.add(new OversightFlag("NSED_RESULT", 0x18, 1, 2));
        oversightFlags.add(new OversightFlag("SBS_NSED_RESULT", 0x18, 1, 3));
        oversightFlags.add(new OversightFlag("SE_BAD_RESULT", 0x18, 1, 4));
        oversightFlags.add(new OversightFlag("LFHOWL_RESULT", 0x18, 1, 5));
        oversightFlags.add(new OversightFlag("PBTONE_RESULT", 0x18, 1, 6));
        oversightFlags.add(new OversightFlag("STEADY_STATE_STATUS", 0x18, 1, 7));

        oversightFlags.add(new OversightFlag("CARNOISE_RESULT", 0x19, 1, 0));
        oversightFlags.add(new OversightFlag("W_CRAZY_RESULT", 0x19, 1, 1));
        oversightFlags.add(new OversightFlag("CTD_RESULT", 0x19, 1, 2));
        oversightFlags.add(new OversightFlag("TONE_HOWL_RESULT", 0x19, 15, 3));
        oversightFlags.add(new OversightFlag("OFFEAR_RESULT", 0x19, 1, 7));

        oversightFlags.add(new OversightFlag("HONE_RESULT", 0x1A, 1, 0));
        oversightFlags.add(new OversightFlag("WSC_RESULT", 0x1A, 3, 1));
    }

    /**
     * Builds 128 frequency points in 93.5 Hz steps, from 93.5 Hz up to 11968 Hz (93.5 × 128).
     */
    protected void setupAncGainPlot(SpectrumFeature stats)
    {
        double frequency = 93.5;
        for (int i = 0; i != 128; ++i)
        {
            ancFrequencyAxis[i] = frequency;
            frequency += 93.5;
        }

        stats.setValues(ancFrequencyAxis);
        stats.setPrimaryLabel("ANC Gain Curve");
        stats.addItem("L");
        stats.addItem("R");
        stats.setSecondaryLabel("Frequency (Hz)");
        stats.setTertiaryLabel("Gain (dB)");
        stats.setMinimum(20.0);
        stats.setMaximum(-40.0);
    }

    /**
     * Fills page0Registers[1..15] as a side effect. This read is what supplies the page 0 bytes
     * that initTask, ancTask, eqTask and updateEqBit decode.
     */
    @Override
    protected boolean isSupported()
    {
        return readRegisters(0, 1, 15, page0Registers, 1);
    }

    /**
     * Page 0 register 7 takes command values. Mute writes 2 whether turning on or off, so the
     * equality check above decides whether a write is sent at all.
     */
    @Override
    public void setAncMuted(boolean value)
    {
        transport.assertFrameworkThread();

        boolean isEnabled = ancControl.getMuted().toBoolean();
        if(value == isEnabled) return;

        LogHelper.info ("DriverJones", "Request ANC mute is set to %b", value);
        writeRegister(0, 7, 2);
        restartPolling();
    }

    @Override
    public void setAncTalkthrough(boolean value)
    {
        transport.assertFrameworkThread();

        boolean isEnabled = ancControl.getTalkthrough().toBoolean();
        if (value == isEnabled) return;

        LogHelper.info ("DriverJones", "Request ANC talkthrough is set to %b", value);
        // Talkthrough uses value 8 in the same way, written only when the requested state differs.
        writeRegister(0, 7, 8);
        restartPolling();
    }

    /**
     * Level 0 means ANC off. Levels 1 to 4 are reached by an enable command (4) if needed,
     * followed by some number of step commands (16) on register 7.
     */
    @Override
    public void setAncLevel(int level)
    {
        transport.assertFrameworkThread();

        int oldLevel = ancControl.getLevel();
        if(level == oldLevel) return;

        LogHelper.info ("DriverJones", "Request ANC level changed to %d", level);

        // Value 4 is sent only when moving from a non-zero level to 0. Asking for 0 when already
        // at 0 returns early above.
        if (level == 0)
        {
            if (oldLevel != 0)
            {
                writeRegister(0, 7, 4);
            }
        }
        else
        {
            // Coming from level 0, ANC is enabled first; the steps that follow are counted from
            // the last polled ancHardwareLevel.
            if (oldLevel == 0)
            {
                writeRegister(0, 7, 4);
            }

            // The hardware level only steps one way, so wrap around
            int delta = 4 - level - ancHardwareLevel;
            // Example: hardware level 1 (level 3) to level 1 gives 4 - 1 - 1 = 2 steps. Hardware
            // level 3 (level 1) to level 4 gives -3, which wraps to 1 step.
            if (delta < 0) delta += 4;

            for(int i = 0; i != delta; ++i)
            {
                writeRegister(0, 7, 16);
            }
        }

        restartPolling();
    }

    /**
     * A second request while training is already running is ignored. Value 0x20 on register 7
     * starts training, and ancTask later watches for the end.
     */
    @Override
    public void startAncTraining(Uri trainingSet, int playbackLevel)
    {
        transport.assertFrameworkThread();

        if (ancControl.getTrainingState().isTraining())
        {
            return;
        }

        if (!writeRegister(0, 7, 0x20))
        {
            LogHelper.error("DriverJones", "Failed to start force train");
            // A failed write records TrainingState(32768, 32768) instead of a running state.
            ancControl.setTrainingState(new TrainingState(32768, 32768));
            return;
        }

        ancControl.setTrainingState(new TrainingState(1, 1));
    }

    @Override
    public void setPhoneCall(boolean value)
    {
        updateLineOutBit(value, "Phone Call", 1);
    }

    @Override
    public void setSoundclearBypass(boolean value)
    {
        updateLineOutBit(value, "Soundclear Bypass", 4);
    }

    /**
     * Builds the new register value from the last polled line-out byte and writes the whole byte.
     * Example: with the cached byte at 0x05, clearing bit 0x01 writes 0x04.
     */
    private void updateLineOutBit(boolean value, String label, int bitmask)
    {
        transport.assertFrameworkThread();

        boolean isEnabled = (lineOutRegister[0] & bitmask) != 0;
        if(value == isEnabled) return;

        LogHelper.info ("DriverJones", "Request %s is set to %b", label, value);
        int newValue = value ? lineOutRegister[0] | bitmask : lineOutRegister[0] & ~bitmask;
        // 77 is the same register as 0x4D, the one lineOutTask reads.
        writeRegister(0, 77, newValue);
        restartPolling();
    }

    @Override
    public void setDynamicEqEnabled(boolean value)
    {
        updateEqBit(value, "DynamicEq", 0x02);
    }

    @Override
    public void setPlaybackEqEnabled(boolean value)
    {
        updateEqBit(value, "PlaybackEq", 0x01);
    }

    @Override
    public void setCrossfeedEqEnabled(boolean value)
    {
        updateEqBit(value, "CrossfeedEq", 0x04);
    }

    @Override
    public void setSidetoneEqEnabled(boolean value)
    {
        updateEqBit(value, "SidetoneEq", 0x08);
    }

    /**
     * Same read-modify-write pattern on page 0 register 13, starting from the cached
     * page0Registers[13]. Example: 0x03 with PlaybackEq (0x01) turned off writes 0x02.
     */
    private void updateEqBit(boolean value, String label, int bitmask)
    {
        transport.assertFrameworkThread();

        boolean isEnabled = (page0Registers[13] & bitmask) != 0;
        if(value == isEnabled) return;

        LogHelper.info ("DriverJones", "Request %s is set to %b", label, value);
        int newValue = value ? page0Registers[13] | bitmask : page0Registers[13] & ~bitmask;
        writeRegister(0, 13, newValue);
        restartPolling();
    }

    /**
     * Selects the page, optionally sets the start address, then reads length bytes into buffer
     * from offset. The method returns false at the first step that fails.
     */
    public boolean readRegisters(int book, int address, int length, byte[] buffer, int offset)
    {
        if(!transport2.enableFeature ())
        {
            return false;
        }

        if(!setPage(book))
        {
            return false;
        }

        // A start address of 1 sends no address command; any other address is sent first as a
        // one-byte command.
        if (address != 1)
        {
            if(!setAddress (address))
            {
                LogHelper.error ("DriverJones", "Failed to set start address");
                return false;
            }
        }

        if (!transport2.sendPacket(buffer, offset, length))
        {
            LogHelper.error ("DriverJones", "Reading registers failed");
            return false;
        }

        // The result of disableFeature is the result of the whole read.
        return transport2.disableFeature ();
    }

    /**
     * Single-byte variant of readRegisters that always sends the address command, including for
     * address 1.
     */
    public boolean readRegister(int book, int address, byte[] buffer, int offset)
    {
        if(!transport2.enableFeature ())
        {
            return false;
        }

        if(!setPage(book))
        {
            return false;
        }

        if(!setAddress (address))
        {
            return false;
        }

        if (!transport2.sendPacket(buffer, offset, 1))
        {
            LogHelper.error ("DriverJones", "Reading register failed");
            return false;
        }

        return transport2.disableFeature ();
    }

    /**
     * After the page select, sends a two-byte command: the register address, then the value. Both
     * are cut to their low eight bits.
     */
    public boolean writeRegister(int book, int address, int value)
    {
        if(!transport2.enableFeature ())
        {
            return false;
        }

        if(!setPage(book))
        {
            return false;
        }

        writeBuffer[0] = (byte)address;
        writeBuffer[1] = (byte)value;

        if (!transport2.sendCommand(writeBuffer, 2))
        {
            LogHelper.error ("DriverJones", "Write register value failed");
            return false;
        }

        return transport2.disableFeature ();
    }

    /**
     * The page is chosen with the two-byte command [0, page], so register 0 acts as the page
     * selector.
     */
    private boolean setPage(int value)
    {
        writeBuffer[0] = 0;
        writeBuffer[1] = (byte)value;

        if (!transport2.sendCommand(writeBuffer, 2))
        {
            LogHelper.error ("DriverJones", "Setting page to %X failed", value);
            return false;
        }

        return true;
    }

    /**
     * A one-byte command holding only the register address sets where the following read starts.
     */
    private boolean setAddress(int value)
    {
        writeBuffer[0] = (byte)value;

        if (!transport2.sendCommand(writeBuffer, 1))
        {
            LogHelper.error ("DriverJones", "Setting address to %X failed", value);
            return false;
        }

        return true;
    }

    /**
     * Writes the same value to address and address + 0x60000, so both channels get it. If the
     * first write fails, the second is not attempted.
     */
    private boolean writeBdWord(int address, long value)
    {
        long fakeArray[] = new long[1];
        fakeArray[0] = value;

        if (!writeBdWords(address, 1, fakeArray))
        {
            return false;
        }

        address += 0x060000;
        return writeBdWords(address, 1, fakeArray);
    }

    /**
     * Sends one page and address select, then one command per word. The words are written one
     * after another from the selected start address.
     */
    private boolean writeBdWords(int address, int length, long[] buffer)
    {
        if(!transport2.enableFeature ())
        {
            return false;
        }

        // Select the BD page and the 24-bit start address
        writeBuffer[0] = 0;
        writeBuffer[1] = (byte)0xBD;
        writeBuffer[2] = 1;
        writeBuffer[3] = (byte)((address >> 16) & 0xFF);
        writeBuffer[4] = (byte)((address >> 8) & 0xFF);
        writeBuffer[5] = (byte)(address & 0xFF);

        if (!transport2.sendCommand(writeBuffer, 6))
        {
            LogHelper.error ("DriverJones", "Write to BD page failed");
            return false;
        }

        // Each word goes out as command 5 followed by its low 32 bits in big-endian order, five
        // bytes in all.
        for (int i = 0; i != length; ++i)
        {
            long value = buffer[i];

            writeBuffer[0] = 5;
            writeBuffer[1] = (byte)((value >> 24) & 0xFF);
            writeBuffer[2] = (byte)((value >> 16) & 0xFF);
            writeBuffer[3] = (byte)((value >> 8) & 0xFF);
            writeBuffer[4] = (byte)(value & 0xFF);

            if (!transport2.sendCommand(writeBuffer, 5))
            {
                LogHelper.error ("DriverJones", "Writing BD Data failed");
                return false;
            }
        }

        return transport2.disableFeature ();
    }

    private boolean readBdWord(int address, long[] buffer)
    {
        return readBdWords(address, 1, buffer, 0);
    }

    /**
     * Puts the word at address into buffer[0] and the word at address + 0x60000 into buffer[1].
     */
    private boolean readBdWordPair(int address, long[] buffer)
    {
        if (!readBdWords(address, 1, buffer, 0))
        {
            return false;
        }

        address += 0x060000;

        return readBdWords(address, 1, buffer, 1);
    }

    /**
     * Selects BD memory once with the start address, then reads in blocks of at most 30 words;
     * offset moves forward after each block.
     */
    private boolean readBdWords(int address, int length, long[] buffer, int offset)
    {
        if(!transport2.enableFeature ())
        {
            return false;
        }

        // Select the BD page and the 24-bit start address
        writeBuffer[0] = 0;
        writeBuffer[1] = (byte)0xBD;
        writeBuffer[2] = 1;
        writeBuffer[3] = (byte)((address >> 16) & 0xFF);
        writeBuffer[4] = (byte)((address >> 8) & 0xFF);
        writeBuffer[5] = (byte)(address & 0xFF);

        if (!transport2.sendCommand(writeBuffer, 6))
        {
            LogHelper.error ("DriverJones", "Write to BD page failed");
            return false;
        }

        // Example: 128 words are read as blocks of 30, 30, 30, 30 and 8, filling
        // buffer[offset..offset + 127].
        while(length > 0)
        {
            int maxAllowed = 30;
            int allowedLength = length > maxAllowed ? maxAllowed : length;

            if(!readBdBlock(address, allowedLength, buffer, offset))
            {
                LogHelper.error ("DriverJones", "Reading BD Data failed");
                return false;
            }

            length -= allowedLength;
            offset += allowedLength;
            address += allowedLength;
        }

        return transport2.disableFeature ();
    }

    /**
     * Reads length × 4 bytes into the start of readBuffer and assembles each group of four into
     * one unsigned 32-bit value stored as a long.
     */
    private boolean readBdBlock(int address, int length, long[] buffer, int offset)
    {
        if (!transport2.sendPacket (readBuffer, 0, length * 4))
        {
            return false;
        }

        int counter = 0;

        // Each word arrives as four big-endian bytes
        for(int i = 0; i != length; ++i)
        {
            long v0 = (readBuffer[counter + 0] & 0xFF);
            long v1 = (readBuffer[counter + 1] & 0xFF);
            long v2 = (readBuffer[counter + 2] & 0xFF);
            long v3 = (readBuffer[counter + 3] & 0xFF);

            counter += 4;

            // Example: bytes 0x00 0x01 0x02 0x03 give 0x00010203 = 66051.
            long value = (v0 << 24) | (v1 << 16) | (v2 << 8) | v3;
            buffer[offset + i] = value;
        }

        return true;
    }

    /**
     * Turns an unsigned 32-bit word held in a long into its signed value as a double.
     */
    private double toSigned(long value)
    {
        // The int mask sign-extends when widened to long, so this tests bit 31 and every higher
        // bit; the bits above the 32-bit word are then set.
        long mantissaTest = value & ~0x7FFFFFFF;

        // Example: 0xFFFFFFFE becomes -2 and 0x80000000 becomes -2147483648, while 0x7FFFFFFF
        // stays 2147483647.
        if (mantissaTest != 0)
        {
            value |= 0xFFFFFFFF00000000L;
        }

        return value;
    }

    /**
     * Accepts only pages 0x00, 0x01, 0x4F, 0xB0 and 0xBD, and addresses 1 to 255. registerTask
     * uses it to check entries before reading them.
     */
    private boolean isValidRegister(int page, int address)
    {
        if(page < 0)
        {
            return false;
        }

        switch(page)
        {
            case 0x00:
            case 0x01:
            case 0x4F:
            case 0xB0:
            case 0xBD:
                break;
            default:
                return false;
        }

        return address >= 1 && address <= 255;
    }

    /**
     * Limits addresses to 24 bits, the range the three address bytes in the BD select command can
     * hold.
     */
    private boolean isValidDspRegister(int address)
    {
        return address >= 0 && address <= 0xFFFFFF;
    }
}
