/*
 * Runs the download library's startDownloadFirmware against a local FirmwareServer and records
 * each listener callback as a string, so each test compares the exact event sequence. setUp
 * publishes one release whose zip holds a single .dfu entry. Tests then alter the server, the
 * network or the destination to reach each error branch. download blocks through AppHost.await
 * until a finish or an error event arrives, and tearDown stops the server before resetting the
 * lifecycle statics.
 */
package com.samsung.android.sdk.applicativeapp.fotalib;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sec.android.usb.audio.host.AppHost;
import com.sec.android.usb.audio.host.FirmwareServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bundled FOTA library fetching firmware from the server stand-in, as an app would use it. */
@RunWith(RobolectricTestRunner.class)
public class ApplicativeAppFotaTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private FirmwareServer server;
    /**
     * Callback log of "start", "finished" or "error <type>"; tests compare its whole toString.
     */
    private final List<String> events = new ArrayList<>();
    private final List<String> unzipped = new ArrayList<>();
    /**
     * One "downloaded/total" string per progress callback.
     */
    private final List<String> progress = new ArrayList<>();
    private byte[] zip;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new FirmwareServer();
        server.applySettings();
        // Zip holding one .dfu entry whose image carries version 0x01000003, matching the version
        // string the release advertises.
        zip = FirmwareServer.firmwareZip("EO-IC500.dfu", 0x01000003);
        server.publish("EO-IC500", new FirmwareServer.Release("01000003", zip, Collections.<String, String>emptyMap()));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        AppHost.resetLifecycle();
    }

    private void download(File destination) throws Exception {
        new ApplicativeAppFota(app).startDownloadFirmware("EO-IC500", "global", destination.getPath(),
                new FirmwareDownloadListener() {
                    public void onStartDownload() { events.add("start"); }
                    public void onChangedProgress(int total, int downloaded) { progress.add(downloaded + "/" + total); }
                    public void onFinishedFirmwareDownload(List<String> files) {
                        unzipped.addAll(files);
                        events.add("finished");
                    }
                    public void onError(ApplicativeAppFota.ErrorType type, String message) { events.add("error " + type); }
                });
        // Waits for either ending; searching events.toString() for "error" catches every error
        // type.
        new AppHost(app).await(() -> events.contains("finished") || events.toString().contains("error"));
    }

    @Test
    public void downloadsVerifiesAndUnzipsTheFirmware() throws Exception {
        File destination = folder.newFolder();
        download(destination);

        assertEquals("[start, finished]", events.toString());
        // Progress reports the bytes read so far out of the archive's size.
        assertEquals("[4096/" + zip.length + ", " + zip.length + "/" + zip.length + "]", progress.toString());
        assertEquals(1, unzipped.size());
        File dfu = new File(unzipped.get(0));
        assertEquals("EO-IC500.dfu", dfu.getName());
        // The unzipped image is over 4000 bytes, so real content was extracted, not an empty
        // entry.
        assertTrue(dfu.length() > 4000);
    }

    @Test
    public void withoutNetworkOnlyTheNetworkErrorIsReported() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the library must stop at its connectivity check.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        download(folder.newFolder());
        // Time for any further step of the chain to reach the server and report back.
        AppHost host = new AppHost(app);
        // Keeps the host settling for two more seconds of wall time, so that a late callback would
        // still show up in events.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
            host.settle();
        }

        // Only the error appears, with no "start": the chain stopped before any download began.
        assertEquals("[error Network]", events.toString());
    }

    @Test
    public void firmwareInAFolderOfTheZipIsUnzippedThere() throws Exception {
        // Republishes the release with its entry under a folder, replacing the release from setUp.
        server.publish("EO-IC500", new FirmwareServer.Release("01000003",
                FirmwareServer.firmwareZip("fw/EO-IC500.dfu", 0x01000003), Collections.<String, String>emptyMap()));
        File destination = folder.newFolder();
        download(destination);

        assertEquals("[start, finished]", events.toString());
        // Canonical files make the reported path and the expected path under the destination
        // compare equal, whatever path form the library returned.
        assertEquals(new File(destination, "fw/EO-IC500.dfu").getCanonicalFile(), new File(unzipped.get(0)).getCanonicalFile());
    }

    @Test
    public void aReplyThatIsNotXmlIsAFormatError() throws Exception {
        // The server answers with plain text in place of its usual reply.
        server.replyWith("not xml");
        download(folder.newFolder());

        // There is no "start" event here either: the format error is reported before downloading
        // begins.
        assertEquals("[error XmlDataFormat]", events.toString());
    }

    @Test
    public void aDestinationThatCannotBeWrittenIsADownloadError() throws Exception {
        // The destination folder does not exist, so writing the download fails.
        download(new File(folder.getRoot(), "missing"));

        assertEquals("[error Downloading]", events.toString());
    }

    @Test
    public void aWrongHashIsRefused() throws Exception {
        // Replaces the published SHA-256 file with "00", which cannot match the zip's hash.
        server.replaceFile("EO-IC500.sha256", "00".getBytes("US-ASCII"));
        File destination = folder.newFolder();
        download(destination);

        // The download starts, verification then fails, and nothing is unzipped.
        assertEquals("[start, error Verification]", events.toString());
        assertTrue(unzipped.isEmpty());
    }
}
