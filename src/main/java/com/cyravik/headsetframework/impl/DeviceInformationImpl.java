package com.cyravik.headsetframework.impl;

import com.cyravik.headsetframework.api.DeviceInformation;
import com.cyravik.headsetframework.api.FirmwareVersion;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.Map;

/**
 * Additional functionality is provided to construct this object to simplify the
 * building processes for convenience.
 */
public class DeviceInformationImpl extends DeviceInformation {
    /**
     * Constructs a device information model for a given session.
     *
     * @param session The session this feature operates in
     */
    public DeviceInformationImpl(FrameworkSession session) {
        super(session);
    }

    @Override
    public void addFirmwareVersion(FirmwareVersion firmwareVersion){
        super.addFirmwareVersion(firmwareVersion);
    }

    @Override
    public void addDspVersion(FirmwareVersion firmwareVersion){
        super.addDspVersion(firmwareVersion);
    }



    @Override
    public void setManufacturerName(String manufacturerName) {
        super.setManufacturerName(manufacturerName);
    }

    @Override
    public void setModelName(String modelName) {
        super.setModelName(modelName);
    }


    @Override
    public void setSerialNumber(String serialNumber) {
        super.setSerialNumber(serialNumber);
    }

    @Override
    public void setProtocolType(String protocolType) {
        super.setProtocolType(protocolType);
    }


    @Override
    public void setProtocolVersion(String protocolVersion) {
        super.setProtocolVersion(protocolVersion);
    }




    /**
     * Helper method to add a list of firmware version numbers and names (as
     * labelled in the lookup table) to the collection based on an enumeration
     * of numbers (and their lookup indexes).
     *
     */
    public <T> void addFirmwareVersions(
            Map<T, Integer> versionNumbers, Map<T, String>  lookupTable)
    {
        // The method reference this::addFirmwareVersion fits FirmwareVersionSink, so one loop
        // serves both the firmware and the DSP lists.
        addVersionsFrom(versionNumbers, lookupTable, this::addFirmwareVersion);
    }

    /**
     * Helper method to add a list of DSP version numbers and names (as
     * labelled in the lookup table) to the collection based on an enumeration
     * of numbers (and their lookup indexes).
     *
     *
     */
    public <T> void addDspVersions(Map<T, Integer> versionNumbers,
                                   Map<T, String> lookupTable)
    {
        addVersionsFrom(versionNumbers, lookupTable, this::addDspVersion);
    }


    /**
     * Receives each version built by addVersionsFrom.
     */
    private interface FirmwareVersionSink {
        /**
         * Any method that takes a FirmwareVersion fits this single-method interface, such as
         * addFirmwareVersion or addDspVersion.
         */
        void addVersion(FirmwareVersion firmwareVersion);
    }

    /**
     * Generic helper method to add a list of version numbers and names (as
     * labelled in the lookup table) to the collection based on an enumeration
     * of numbers (and their lookup indexes). The functional interface method
     * here can actually add to any collection that supports a FirmwareVersion,
     * for example the firmware and DSP versions.
     *
     * @see FirmwareVersionSink
     *
     */
    private static <T> void addVersionsFrom(Map<T, Integer> versionNumbers,
                                                Map<T, String>  lookupTable,
                                                FirmwareVersionSink sink)
    {
        // Versions are added in the iteration order of versionNumbers. An empty map adds nothing.
        for (Map.Entry<T, Integer> versionNumberAndIndex : versionNumbers.entrySet())
        {
            // A key with no label in lookupTable is skipped without error, so an unlabelled number
            // never reaches the sink.
            String name = lookupTable.get(versionNumberAndIndex.getKey());
            if (name != null) {
                // The number becomes upper-case hex with a 0x prefix. For example, 255 becomes
                // "0xFF", and a negative value such as -1 becomes "0xFFFFFFFF".
                String number = String.format("0x%X",versionNumberAndIndex.getValue());
                sink.addVersion(new FirmwareVersion(name, number));
            }
        }
    }
}
