/*
 * Presents the headset's feature models through the public Headset API by casting fields held in
 * the Headset superclass to this package's concrete Impl types or to wrapper types. Each public
 * getter returns the result of the matching Impl getter, which casts its field. A null field
 * yields null, while a field holding another type throws ClassCastException. Setters that take an
 * Impl type let callers supply only objects those casts accept. The audio properties, buttons,
 * device status, microphone and speakers fields have no setter in this class and are only read
 * here.
 */
package com.cyravik.headsetframework.impl;

import com.cyravik.headsetframework.api.ActiveNoiseCancellation;
import com.cyravik.headsetframework.api.AdaptiveSidetone;
import com.cyravik.headsetframework.api.AudioProperties;
import com.cyravik.headsetframework.api.BinauralRecording;
import com.cyravik.headsetframework.api.Buttons;
import com.cyravik.headsetframework.api.CustomActions;
import com.cyravik.headsetframework.api.DeviceInformation;
import com.cyravik.headsetframework.api.DeviceStatus;
import com.cyravik.headsetframework.api.Diagnostics;
import com.cyravik.headsetframework.api.Equalizer;
import com.cyravik.headsetframework.api.FirmwareUpdate;
import com.cyravik.headsetframework.api.Headset;
import com.cyravik.headsetframework.api.HearingAugmentation;
import com.cyravik.headsetframework.api.Microphone;
import com.cyravik.headsetframework.api.OffEarDetect;
import com.cyravik.headsetframework.api.PhoneCall;
import com.cyravik.headsetframework.api.PowerManagement;
import com.cyravik.headsetframework.api.Presets;
import com.cyravik.headsetframework.api.ProductId;
import com.cyravik.headsetframework.api.Speakers;
import com.cyravik.headsetframework.driver.FrameworkSession;
import com.cyravik.headsetframework.wrappers.AudioPropertiesWrapper;
import com.cyravik.headsetframework.wrappers.ButtonsWrapper;
import com.cyravik.headsetframework.wrappers.DeviceStatusWrapper;
import com.cyravik.headsetframework.wrappers.MicrophoneWrapper;
import com.cyravik.headsetframework.wrappers.SpeakersWrapper;

public class HeadsetImpl extends Headset {

    /**
     * Every public feature getter delegates to its Impl getter. API callers therefore receive the
     * same object, and a field of the wrong type throws here too.
     */
    @Override
    public ActiveNoiseCancellation getActiveNoiseCancellation()
    {return getActiveNoiseCancellationImpl();}

    @Override
    public AdaptiveSidetone getAdaptiveSidetone()
    { return getAdaptiveSidetoneImpl(); }

    @Override
    public AudioProperties getAudioProperties()
    { return getAudioPropertiesImpl(); }

    @Override
    public BinauralRecording getBinauralRecording()
    { return getBinauralRecordingImpl(); }

    @Override
    public Buttons getButtons()
    { return getButtonsImpl(); }

    @Override
    public CustomActions getCustomActions()
    { return getCustomActionsImpl(); }

    @Override
    public DeviceInformation getDeviceInformation()
    {return getDeviceInformationImpl();}

    @Override
    public DeviceStatus getDeviceStatus()
    { return getDeviceStatusImpl(); }

    @Override
    public Diagnostics getDiagnostics()
    { return getDiagnosticsImpl();}

    @Override
    public Equalizer getEqualizer()
    {return getEqualizerImpl();}

    @Override
    public FirmwareUpdate getFirmwareUpdate()
    {return getFirmwareUpdateImpl();}

    @Override
    public HearingAugmentation getHearingAugmentation()
    {return getHearingAugmentationImpl();}

    @Override
    public Microphone getMicrophone()
    {return getMicrophoneImpl();}

    @Override
    public OffEarDetect getOffEarDetect()
    {return getOffEarDetectImpl();}

    @Override
    public PhoneCall getPhoneCall()
    {return getPhoneCallImpl();}

    @Override
    public PowerManagement getPowerManagement()
    {return getPowerManagementImpl();}

    @Override
    public Presets getPresets()
    { return getPresetsImpl(); }

    @Override
    public Speakers getSpeakers()
    { return getSpeakersImpl(); }

    /**
     * Session, product id and mode are passed to the superclass constructor; this constructor
     * assigns no feature itself.
     */
    public HeadsetImpl(FrameworkSession session, ProductId productId, Mode mode)
    {
        super(session,productId,mode);
    }

    /**
     * The product id is forwarded unchanged to the superclass setter.
     */
    @Override
    public void setProductId(ProductId productId) {
        super.setProductId(productId);
    }

    /**
     * If the field is null the cast yields null rather than throwing.
     */
    public OffEarDetectImpl getOffEarDetectImpl() {
        return (OffEarDetectImpl) mOffEarDetect;
    }

    /**
     * Sets an off-ear detect model.
     *
     * @param offEarDetect An off-ear detect model
     */
    @Override
    public void setOffEarDetect(OffEarDetect offEarDetect) {
        // Unlike the Impl-typed setters, this accepts any OffEarDetect. Callers should pass an
        // OffEarDetectImpl so that the cast in getOffEarDetectImpl succeeds.
        super.setOffEarDetect(offEarDetect);
    }

    public AdaptiveSidetoneImpl getAdaptiveSidetoneImpl() {
        return (AdaptiveSidetoneImpl) mAdaptiveSidetone;
    }

    /**
     * Sets an adaptive sidetone model.
     *
     * @param adaptiveSidetone An adaptive sidetone model
     */
    public void setAdaptiveSidetoneImpl(AdaptiveSidetoneImpl adaptiveSidetone) {
        // Because this takes the Impl type rather than the API type, only objects that
        // getAdaptiveSidetoneImpl can cast are accepted through this path.
        super.setAdaptiveSidetone(adaptiveSidetone);
    }

    public PowerManagementImpl getPowerManagementImpl() {
        return (PowerManagementImpl) mPowerManagement;
    }

    /**
     * Sets a power management model.
     *
     * @param powerManagement A power management model
     */
    public void setPowerManagementImpl(PowerManagementImpl powerManagement) {
        super.setPowerManagement(powerManagement);
    }

    public HearingAugmentationImpl getHearingAugmentationImpl() {
        return (HearingAugmentationImpl) mHearingAugmentation;
    }

    /**
     * Sets a hearing augmentation model.
     *
     * @param hearingAugmentation A hearing augmentation model
     */
    public void setHearingAugmentationImpl(HearingAugmentationImpl hearingAugmentation) {
        super.setHearingAugmentation(hearingAugmentation);
    }

    public CustomActionsImpl getCustomActionsImpl() {
        return (CustomActionsImpl) mCustomActions;
    }

    public void setCustomActionsImpl(CustomActionsImpl customActions) {
        super.setCustomActions(customActions);
    }

    public ActiveNoiseCancellationImpl getActiveNoiseCancellationImpl() {
        return (ActiveNoiseCancellationImpl) mActiveNoiseCancellation;
    }

    public void setActiveNoiseCancellationImpl(ActiveNoiseCancellationImpl activeNoiseCancellation) {
        super.setActiveNoiseCancellation(activeNoiseCancellation);
    }

    public BinauralRecordingImpl getBinauralRecordingImpl() {
        return (BinauralRecordingImpl) mBinauralRecording;
    }

    public void setBinauralRecordingImpl(BinauralRecordingImpl binauralRecording) {
        super.setBinauralRecording(binauralRecording);
    }

    /**
     * This class has no setter for this field or the other wrapper-typed fields. They must hold
     * the matching wrapper subclasses for these casts to succeed.
     */
    public AudioPropertiesWrapper getAudioPropertiesImpl() {
        return (AudioPropertiesWrapper) mAudioProperties;
    }

    public ButtonsWrapper getButtonsImpl() {
        return (ButtonsWrapper) mButtons;
    }

    /**
     * No cast is needed: the superclass field is already typed DeviceInformationImpl, since this
     * return compiles without one.
     */
    public DeviceInformationImpl getDeviceInformationImpl() {
        return mDeviceInformation;
    }


    /**
     * The override signature shows that the superclass setter also takes DeviceInformationImpl, so
     * the object passes through with its type intact.
     */
    @Override
    public void setDeviceInformation(DeviceInformationImpl deviceInformation) {
        super.setDeviceInformation(deviceInformation);
    }

    public DeviceStatusWrapper getDeviceStatusImpl() {
        return (DeviceStatusWrapper)mDeviceStatus;
    }

    /**
     * The diagnostics field is cast to DiagnosticsImpl; setDiagnosticsImpl below is the Impl-typed
     * way to supply one.
     */
    public DiagnosticsImpl getDiagnosticsImpl() {
        return (DiagnosticsImpl) mDiagnostics;
    }
    public void setDiagnosticsImpl(DiagnosticsImpl diagnostics) {
        super.setDiagnostics(diagnostics);
    }

    /**
     * As with device information, the firmware update field is typed FirmwareUpdateImpl in the
     * superclass. The return needs no cast, and setFirmwareUpdate overrides a setter with the same
     * Impl parameter.
     */
    public FirmwareUpdateImpl getFirmwareUpdateImpl(){
        return mFirmwareUpdate;
    }

    /**
     * Sets the firmware update model.
     *
     * @param firmwareUpdate A firmware update model
     */
    @Override
    public void setFirmwareUpdate(FirmwareUpdateImpl firmwareUpdate) {
        super.setFirmwareUpdate(firmwareUpdate);
    }


    public MicrophoneWrapper getMicrophoneImpl() {
        return (MicrophoneWrapper)mMicrophone;
    }

    public SpeakersWrapper getSpeakersImpl() {
        return (SpeakersWrapper)mSpeakers;
    }

    /**
     * The equalizer follows the same cast pattern: a null field gives null, and any type other
     * than EqualizerImpl throws.
     */
    public EqualizerImpl getEqualizerImpl() {
        return (EqualizerImpl)mEqualizer;
    }

    public void setEqualizerImpl(EqualizerImpl equalizer) {
        super.setEqualizer(equalizer);
    }

    /**
     * Phone call and presets each pair an Impl getter with an Impl-typed setter, like the other
     * features that are not wrappers.
     */
    public PhoneCallImpl getPhoneCallImpl() {
        return (PhoneCallImpl)mPhoneCall;
    }
    public void setPhoneCallImpl(PhoneCallImpl phoneCall) {
        super.setPhoneCall(phoneCall);
    }

    public PresetsImpl getPresetsImpl() {
        return (PresetsImpl)mPresets;
    }

    public void setPresetsImpl(PresetsImpl presets) {
        super.setPresets(presets);
    }
}
