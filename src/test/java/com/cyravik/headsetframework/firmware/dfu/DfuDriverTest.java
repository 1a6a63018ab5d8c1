/*
 * Checks DfuDriver.validateFirmwareFile against files built on the fly. Known record tags pass; an
 * unknown tag or a record cut short fails as a format error; a missing path reports not found.
 * dfuFile writes each tag as one fixed-size record, and the TemporaryFolder rule deletes the files
 * after each test.
 */
package com.cyravik.headsetframework.firmware.dfu;

import com.cyravik.headsetframework.api.FirmwareUpdate;

import org.junit.Rule;
import com.sec.android.usb.audio.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DfuDriverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A .dfu file: records of a 4-byte tag, a little-endian word count and that many words. */
    static File dfuFile(File dir, String name, String... tags) throws Exception {
        // Each record is 16 bytes: 4 tag bytes, a count of 2, then two words. Two tags therefore
        // make a 32-byte file.
        ByteBuffer buffer = ByteBuffer.allocate(tags.length * 16).order(ByteOrder.LITTLE_ENDIAN);
        for (String tag : tags) {
            buffer.put(tag.getBytes("US-ASCII")).putInt(2).putInt(0x12345678).putInt(0x9ABCDEF0);
        }
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(buffer.array());
        }
        return file;
    }

    /** Each test's application is new, as in a new process: the lifecycle library's statics too. */
    @After
    public void resetLifecycle() throws Exception {
        AppHost.resetLifecycle();
    }

    @Test
    public void acceptsOnlyFilesOfKnownRecords() throws Exception {
        DfuDriver driver = new DfuDriver();
        File dir = folder.getRoot();

        assertEquals(FirmwareUpdate.Result.FILE_VALID,
                driver.validateFirmwareFile(dfuFile(dir, "good.dfu", "HSAB", "NRUB").getPath()));
        assertEquals(FirmwareUpdate.Result.FILE_NOT_VALID_FORMAT,
                driver.validateFirmwareFile(dfuFile(dir, "bad.dfu", "HSAB", "XXXX").getPath()));
        File cut = dfuFile(dir, "cut.dfu", "HSAB");
        // Keeps 12 of the 16 bytes: the tag and count survive, but the count of 2 promises 8 more
        // bytes when only 4 remain.
        java.nio.file.Files.write(cut.toPath(), java.util.Arrays.copyOf(java.nio.file.Files.readAllBytes(cut.toPath()), 12));
        assertEquals(FirmwareUpdate.Result.FILE_NOT_VALID_FORMAT, driver.validateFirmwareFile(cut.getPath()));
        assertEquals(FirmwareUpdate.Result.FILE_NOT_FOUND,
                driver.validateFirmwareFile(new File(dir, "missing.dfu").getPath()));
    }
}
