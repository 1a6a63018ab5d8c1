package com.cyravik.headsetframework.impl;

import com.cyravik.headsetframework.api.FirmwareUpdate;
import com.cyravik.headsetframework.driver.FrameworkSession;

public class FirmwareUpdateImpl extends FirmwareUpdate {
    /**
     * Constructs an interface to the firmware update feature.
     *
     * @param session The session the update occurs in
     * @param supportedFileExtension A file type the uploader can handle
     */
    public FirmwareUpdateImpl(FrameworkSession session, String supportedFileExtension) {
        // The extension string is passed through exactly as given. Nothing here adds or removes a
        // leading dot or changes its case.
        super(session, supportedFileExtension);
    }

}
