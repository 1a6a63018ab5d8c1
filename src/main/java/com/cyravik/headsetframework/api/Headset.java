/*
 * Holds the connected headset's product id, its mode and one reference per feature object, each
 * read through a public getter and assigned through a protected setter. Only subclasses or code in
 * this package can assign them, so any getter returns null until its setter has run.
 * FirmwareUpdate reads the mode and product id from here to decide whether an update starts,
 * resumes after a reboot, or fails.
 */
package com.cyravik.headsetframework.api;

import com.cyravik.headsetframework.driver.FrameworkSession;
import com.cyravik.headsetframework.impl.DeviceInformationImpl;
import com.cyravik.headsetframework.impl.FirmwareUpdateImpl;

public class Headset {

    /**
     * FirmwareUpdate starts a reboot-based update only when the mode is NORMAL, and continues a
     * pending update only when it is not NORMAL, so TELEPHONY counts there the same as
     * FIRMWARE_UPDATE.
     */
    public enum Mode {
        NORMAL,
        TELEPHONY,
        FIRMWARE_UPDATE
    }

    final protected FrameworkSession mFrameworkSession;

    /**
     * Can change after construction through setProductId; FirmwareUpdate passes the current value
     * to PendingFirmwareUpdate.getPendingUpdatePath to pick the file it resumes with.
     */
    private ProductId productId;

    /**
     * Set only by the constructor in this class; getMode returns whatever is held here when
     * FirmwareUpdate checks it.
     */
    protected Mode mMode;
    protected OffEarDetect mOffEarDetect;
    protected BinauralRecording mBinauralRecording;
    protected HearingAugmentation mHearingAugmentation;
    protected CustomActions mCustomActions;
    protected AdaptiveSidetone mAdaptiveSidetone;
    protected PowerManagement mPowerManagement;
    protected ActiveNoiseCancellation mActiveNoiseCancellation;
    protected AudioProperties mAudioProperties;
    protected Buttons mButtons;
    /**
     * Typed as the implementation class, while getDeviceInformation hands callers the
     * DeviceInformation type.
     */
    protected DeviceInformationImpl mDeviceInformation;
    protected DeviceStatus mDeviceStatus;
    /**
     * Typed as the implementation class; getFirmwareUpdate returns it as FirmwareUpdate, which the
     * conversion requires FirmwareUpdateImpl to extend.
     */
    protected FirmwareUpdateImpl mFirmwareUpdate;
    protected Diagnostics mDiagnostics;
    protected Microphone mMicrophone;
    protected Speakers mSpeakers;
    protected Equalizer mEqualizer;
    protected PhoneCall mPhoneCall;
    protected Presets mPresets;

    /**
     * Every feature field starts null here and is filled in one setter at a time.
     */
    protected Headset(FrameworkSession frameworkSession, ProductId productId, Mode mode) {
        mFrameworkSession = frameworkSession;
        this.productId = productId;
        this.mMode = mode;
    }

    public Mode getMode() {
        return mMode;
    }

    public ProductId getProductId() {
        return productId;
    }

    protected void setProductId(ProductId productId) {
        this.productId = productId;
    }

    public OffEarDetect getOffEarDetect() {
        return mOffEarDetect;
    }

    protected void setOffEarDetect(OffEarDetect offEarDetect) {
        this.mOffEarDetect = offEarDetect;
    }

    public BinauralRecording getBinauralRecording() {
        return mBinauralRecording;
    }

    protected void setBinauralRecording(BinauralRecording binauralRecording) {
        this.mBinauralRecording = binauralRecording;
    }

    public HearingAugmentation getHearingAugmentation() {
        return mHearingAugmentation;
    }

    protected void setHearingAugmentation(HearingAugmentation hearingAugmentation) {
        this.mHearingAugmentation = hearingAugmentation;
    }

    public CustomActions getCustomActions() {
        return mCustomActions;
    }

    protected void setCustomActions(CustomActions customActions) {
        this.mCustomActions = customActions;
    }

    public AdaptiveSidetone getAdaptiveSidetone() {
        return mAdaptiveSidetone;
    }

    protected void setAdaptiveSidetone(AdaptiveSidetone adaptiveSidetone) {
        this.mAdaptiveSidetone = adaptiveSidetone;
    }

    public PowerManagement getPowerManagement() {
        return mPowerManagement;
    }

    protected void setPowerManagement(PowerManagement powerManagement) {
        this.mPowerManagement = powerManagement;
    }

    public ActiveNoiseCancellation getActiveNoiseCancellation() {
        return mActiveNoiseCancellation;
    }

    protected void setActiveNoiseCancellation(ActiveNoiseCancellation activeNoiseCancellation) {
        this.mActiveNoiseCancellation = activeNoiseCancellation;
    }

    public AudioProperties getAudioProperties() {
        return mAudioProperties;
    }

    protected void setAudioProperties(AudioProperties audioProperties) {
        this.mAudioProperties = audioProperties;
    }

    public Buttons getButtons() {
        return mButtons;
    }

    protected void setButtons(Buttons buttons) {
        this.mButtons = buttons;
    }

    /**
     * Null until setDeviceInformation has been called.
     */
    public DeviceInformation getDeviceInformation() {
        return mDeviceInformation;
    }

    protected void setDeviceInformation(DeviceInformationImpl deviceInformation) {
        this.mDeviceInformation = deviceInformation;
    }

    public DeviceStatus getDeviceStatus() {
        return mDeviceStatus;
    }

    protected void setDeviceStatus(DeviceStatus deviceStatus) {
        this.mDeviceStatus = deviceStatus;
    }

    public Diagnostics getDiagnostics() {
        return mDiagnostics;
    }

    protected void setDiagnostics(Diagnostics diagnostics) {
        this.mDiagnostics = diagnostics;
    }

    /**
     * Null until setFirmwareUpdate has been called, so callers must check before starting or
     * continuing an update.
     */
    public FirmwareUpdate getFirmwareUpdate() {
        return mFirmwareUpdate;
    }

    protected void setFirmwareUpdate(FirmwareUpdateImpl firmwareUpdate) {
        this.mFirmwareUpdate = firmwareUpdate;
    }

    public Microphone getMicrophone() {
        return mMicrophone;
    }

    protected void setMicrophone(Microphone microphone) {
        this.mMicrophone = microphone;
    }

    public Speakers getSpeakers() {
        return mSpeakers;
    }

    protected void setSpeakers(Speakers speakers) {
        this.mSpeakers = speakers;
    }

    public Equalizer getEqualizer() {
        return mEqualizer;
    }

    protected void setEqualizer(Equalizer equalizer) {
        this.mEqualizer = equalizer;
    }

    public PhoneCall getPhoneCall() {
        return mPhoneCall;
    }

    protected void setPhoneCall(PhoneCall phoneCall) {
        this.mPhoneCall = phoneCall;
    }

    public Presets getPresets() {
        return mPresets;
    }

    /**
     * Setters only swap the reference and notify nobody; HeadsetService announces attach or detach
     * only when setHeadset replaces the whole Headset.
     */
    protected void setPresets(Presets presets) {
        this.mPresets = presets;
    }
}
