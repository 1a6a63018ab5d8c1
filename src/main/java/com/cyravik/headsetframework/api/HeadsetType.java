package com.cyravik.headsetframework.api;

import com.cyravik.headsetframework.firmware.FirmwareUpdateDriver;
import com.cyravik.headsetframework.driver.gray.GrayDriver;
import com.cyravik.headsetframework.driver.jones.DriverJones;
import com.cyravik.headsetframework.driver.white.WhiteDriver;

/** This enum provides a list of compatible headsets that may be attached. */
public enum HeadsetType {
    /**
     * Each constant holds one driver instance, created when the enum is initialised and shared by
     * every user of that type.
     */
    CS47L50("CS47L50", new DriverJones()),
    CS46L41("CS46L41", new GrayDriver()),
    CS47L60("CS47L60", new WhiteDriver());
    
    /**
     * Returned by getName(). Enum.name() is final, so the display name is kept in its own field.
     */
    private final String name;
    private final FirmwareUpdateDriver driver;
    
    HeadsetType( String name, FirmwareUpdateDriver driver ) {
        this.name = name;
        this.driver = driver;
    }

    /** Returns a human readable name for this headset type */
    public String getName() {
        return name;
    }
    
    /** Returns the driver used to interact with this headset type */
    public FirmwareUpdateDriver getDriver() {
        return driver;
    }
}
