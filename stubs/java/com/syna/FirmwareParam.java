/*
 * Stand-in for the Synaptics vendor library's device information (com.syna), which no registry
 * serves. Only the members the app calls.
 */
package com.syna;

public class FirmwareParam {
    private String firmware_version = "";
    private String manufacture = "";
    private String product = "";

    public String getFirmware_version() {
        return firmware_version;
    }

    public String getManufacture() {
        return manufacture;
    }

    public String getProduct() {
        return product;
    }
}
