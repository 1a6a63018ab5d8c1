/*
 * Stores the identity and version details pushed in through the protected setters, and derives a
 * stable UUID for the headset. The UUID is computed on first request from the serial number plus
 * the headset's product and vendor ids, then cached. Silicon revision and part number are read
 * from the driver on every call rather than stored.
 */
package com.cyravik.headsetframework.api;

import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Provides information about the connected hardware device. This information can include the version of the protocol
 * and certain version information for the firmware and Digital Signal Processing (DSP).
 */
public class DeviceInformation extends Feature {
    private String modelName;
    private String manufacturerName;
    private String serialNumber;
    private String protocolType;
    private String protocolVersion;
    /**
     * Null means no UUID has been computed or set yet, which tells getUuid to try again.
     */
    private UUID uuid = null;
    /**
     * Both version lists start empty and only grow through the add methods.
     */
    private ArrayList<FirmwareVersion> firmwareVersions = new ArrayList<>();
    private ArrayList<FirmwareVersion> dspVersions = new ArrayList<>();

    public DeviceInformation(FrameworkSession frameworkSession) {
        super(frameworkSession);
    }

    /**
     * Get A 128-bit number uniquely representing the headset connected to the phone.
     * It can be used to distinguish different headsets from one another.
     *
     * @return the uuid of the headset
     */
    public UUID getUuid() {
        // A cached or injected UUID wins, so the hash below runs at most once per successful
        // computation.
        if (uuid != null) {
            return uuid;
        }

        // Without a serial number nothing is cached, so a later call after setSerialNumber can
        // still succeed.
        if (serialNumber == null) {
            return null;
        }

        Headset headset = mFrameworkSession.getHeadsetService().getHeadset();

        // Each %08d zero-pads to at least eight digits, so a product id of 42 becomes "00000042";
        // this keeps the joined string unambiguous for a given serial number.
        String uuidString = String.format(Locale.US, "audio.vendor.example%s%08d%08d",
                serialNumber, headset.getProductId().getProductIdInt(), headset.getProductId().getVendorIdInt());

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] bytes = uuidString.getBytes("UTF-8");
            md.update(bytes, 0, bytes.length);
            // SHA-1 yields 20 bytes, of which only the first 16 feed the UUID.
            byte[] sha1Result = md.digest();

            ByteBuffer sha1ByteBuffer = ByteBuffer.wrap(sha1Result, 0, 16);
            // ByteBuffer reads big-endian by default, so bytes 0 to 7 become the most significant
            // half and bytes 8 to 15 the least.
            long upper64bits = sha1ByteBuffer.getLong();
            long lower64bits = sha1ByteBuffer.getLong();

            uuid = new UUID(upper64bits, lower64bits);

        } catch (Exception e) {
            // Failure leaves the UUID null, so the next call repeats the whole attempt.
            LogHelper.error("DeviceInformation", "SHA1 failed - %s", e.toString());
            uuid = null;
        }

        return uuid;
    }

    //region Getter and Setter
    protected void setUuid(UUID uuid) {
        // Overrides any derived value; getUuid then returns this without hashing.
        this.uuid = uuid;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    protected void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    public String getModelName() {
        return modelName;
    }

    protected void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    protected void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Returns the live list, so callers see versions added afterwards.
     */
    public ArrayList<FirmwareVersion> getFirmwareVersions() {
        return firmwareVersions;
    }

    /**
     * Appends without checking, so duplicates are kept.
     */
    protected void addFirmwareVersion(FirmwareVersion firmwareVersion) {
        firmwareVersions.add(firmwareVersion);
    }

    public ArrayList<FirmwareVersion> getDspVersions() {
        return dspVersions;
    }

    protected void addDspVersion(FirmwareVersion dspVersion) {
        dspVersions.add(dspVersion);
    }

    public String getProtocolType() {
        return protocolType;
    }

    protected void setProtocolType(String protocolType) {
        this.protocolType = protocolType;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    protected void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public int getSiliconRevision() {
        return mDriver.getSiliconRevision();
    }

    public int getPartNumber() {
        return mDriver.getPartNumber();
    }
    //endregion
}
