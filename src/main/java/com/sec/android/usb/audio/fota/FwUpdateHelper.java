/*
 * Runs one firmware request for the connected earphone on an AsyncTask and reports the result to a
 * DownloadListener. In the background it picks a test or official info address by model, fetches
 * an XML reply, and reads the version, download address and per-locale descriptions from the first
 * FirmwareInfo element. The option set before execution decides the next step: a version check
 * reads only the binary's size, while a binary download saves the archive under the given path and
 * unzips it into a model-specific folder. Failures reach onDownloadFailed from the background
 * thread; onPostExecute reports the version or the unzip folder on the UI thread.
 */
package com.sec.android.usb.audio.fota;

import android.os.AsyncTask;

import com.sec.android.usb.audio.application.SecTypeCEarphone;
import com.sec.android.usb.audio.db.feature.HeadsetModel;
import com.sec.android.usb.audio.function.HeadsetManager;
import com.sec.android.usb.audio.util.Decompress;
import com.sec.android.usb.audio.util.SLog;
import com.sec.android.usb.audio.util.SecurityUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Update Helper
 */
public class FwUpdateHelper extends AsyncTask<String, Integer, File> {
	
	private static final String TAG = "FwUpdateHelper";
	
    /**
     * Values for setOption. Only these two lead to a next step after the info reply; any other
     * value fetches the info and then stops without a report.
     */
    public static final int HELPER_OPTION_VERSION_CHECK				= 0x01;
    public static final int HELPER_OPTION_BINARY_DOWNLOAD			= 0x02;

    /**
     * Timeouts in milliseconds, applied to every connection this task opens: 5 s to connect and 15
     * s for each read.
     */
    private static final int REQUEST_SERVER_CONNECT_TIMEOUT			= 5000;
    private static final int REQUEST_SERVER_READ_TIMEOUT			= 15000;

    /**
     * Set by setDownloadListener before execution. When it is null, requestDownloadUrl does no
     * network work and nothing is reported.
     */
    private DownloadListener mDownloadListener;
    /**
     * Parent of the download folder. The folder is made with mkdir, so this path must already
     * exist; if it does not, opening the output file throws, and that is reported as a server
     * failure.
     */
    private String mFilePath;
    /**
     * Set only after the archive has been fully read. onPostExecute reports completion only when
     * it is non-null.
     */
    private String mFolderPath;
    private String mFwVersion;
    /**
     * Content length in bytes, read only in version-check mode. It stays 0 if it is never read and
     * is -1 when the server gives no usable length.
     */
    private int mFwSize;
    /**
     * Parallel lists: entry i of mDescriptionList holds the numbered parts of the description for
     * locale i of mLocaleList. Both grow together, only in handleFwDescription.
     */
    ArrayList<HashMap<String, String>> mDescriptionList = new ArrayList<HashMap<String, String>>();
    ArrayList<String> mLocaleList = new ArrayList<String>();
    private int mOption = HELPER_OPTION_VERSION_CHECK;
    
    private HeadsetManager mHeadsetManager;
    /**
     * The connected model, read at the start of requestDownloadUrl. It chooses the info address,
     * the connection type and the unzip folder.
     */
    private HeadsetModel mModel;

    /**
     * Constructor
     *
     * @param filePath
     */
    public FwUpdateHelper(String filePath) {
        mFilePath = filePath;
    }

    /**
     * Must be called before execute, because the background step reads mOption after the reply
     * arrives.
     */
    public void setOption(int option) {
        mOption = option;
    }

    /*
     * Background operation
     */
    @Override
    protected File doInBackground(String... url) {
        SLog.d(TAG, "doInBackground");

        // The URL arguments are ignored, since the address comes from getFirmwareInfoUrlString.
        // The result is always null, so onPostExecute works from the fields instead.
        requestDownloadUrl();
        return null;
    }

    /*
     * UI operation
     */
    @Override
    protected void onPostExecute(File result) {
        SLog.d(TAG, "onPostExecute");

        if (mDownloadListener != null) {
            // In version-check mode the listener is called even after a failure, then with a null
            // version and whatever size was read. In download mode it is called only when
            // mFolderPath was set.
            if (mOption == HELPER_OPTION_VERSION_CHECK) {
            	mDownloadListener.onVersionChecked(mFwVersion, mFwSize, mDescriptionList, mLocaleList);
            } else if (mFolderPath != null) {
            	mDownloadListener.onDownloadCompleted(mFolderPath);
            }
        }
    }

    /*
     * UI operation
     */
    @Override
    protected void onCancelled(File result) {
        super.onCancelled(result);
        SLog.d(TAG, "onCancelled");

        if (mDownloadListener != null) {
			// AsyncTask calls this instead of onPostExecute after cancel, so a cancelled task ends
			// with the cancel code rather than a result.
			mDownloadListener.onDownloadFailed(FwUpdaterUtil.DOWNLOAD_FAIL_ERROR_CODE_CANCEL);
		}
    }

    private String getFirmwareInfoUrlString() {
        // The test server is used when FwUpdaterUtil reports that the test-server folder exists.
        // On each server, FMR and FMR_OLD share one model name, SYNAPTICS has its own, and every
        // other model, including a null one, gets the last.
        if (FwUpdaterUtil.isExistUpdateTestServerFolder()) {
            SLog.d(TAG, "getFirmwareInfoUrlString - request server URL with TEST");
            if (mModel == HeadsetModel.EARPHONE_BES_FMR
                    || mModel == HeadsetModel.EARPHONE_BES_FMR_OLD) {
                return " https://staging.firmware-server.example/common/support/firmware/downloadUrlList.do?loc=global&prd_mdl_name=EO-BES3001FMR";
            } else if(mModel == HeadsetModel.EARPHONE_BES_SYNAPTICS) {
                return "https://staging.firmware-server.example/common/support/firmware/downloadUrlList.do?loc=global&prd_mdl_name=EO-Synaptics";
            } else {
                return "https://staging.firmware-server.example/common/support/firmware/downloadUrlList.do?loc=global&prd_mdl_name=TEST-EO-IC500-BQ-FW";
            }
        } else {
            SLog.d(TAG, "getFirmwareInfoUrlString - request server URL with OFFICIAL");
            if (mModel == HeadsetModel.EARPHONE_BES_FMR
                    || mModel == HeadsetModel.EARPHONE_BES_FMR_OLD) {
                return "https://firmware-server.example/common/support/firmware/downloadUrlList.do?loc=global&prd_mdl_name=EO-BES3001FMR";
            } else if(mModel == HeadsetModel.EARPHONE_BES_SYNAPTICS) {
                return "https://firmware-server.example/common/support/firmware/downloadUrlList.do?loc=global&prd_mdl_name=EO-Synaptics";
            } else {
                return "https://firmware-server.example/common/support/firmware/downloadUrlList.do?loc=global&prd_mdl_name=OFFICIAL-EO-IC500-BQ-FW";
            }
        }
    }

    private void requestDownloadUrl() {
        // Reading the model here, on the background thread, fixes it for every later step of this
        // run.
        mHeadsetManager = SecTypeCEarphone.getInstance().getHeadsetManager();
        mModel = SecTypeCEarphone.getInstance().getConnectedEarphoneModel();
        SLog.d(TAG, "requestDownloadUrl - model: " + mModel);

        if (mDownloadListener != null) {
            HttpsURLConnection httpsURLConnection = null;
            HttpURLConnection httpUrlConnection = null;

            try {
                // The system property firmware.server, where set, replaces the server's address.
                URL url = new URL(getFirmwareInfoUrlString().replaceFirst("https://[^/]+",
                        System.getProperty("firmware.server", "$0")));

                // The three BES models use the connection object the URL yields. Every other model
                // casts it to HttpsURLConnection and gives it a socket factory built from
                // SecurityUtils.createSystemCertificates().
                if (mModel == HeadsetModel.EARPHONE_BES_FMR
                        || mModel == HeadsetModel.EARPHONE_BES_FMR_OLD
                        || mModel == HeadsetModel.EARPHONE_BES_SYNAPTICS) {
                    httpUrlConnection = (HttpURLConnection) url.openConnection();
                    httpUrlConnection.setInstanceFollowRedirects(true);
                    httpUrlConnection.setConnectTimeout(REQUEST_SERVER_CONNECT_TIMEOUT);
                    httpUrlConnection.setReadTimeout(REQUEST_SERVER_READ_TIMEOUT);

                    // Only status 200 leads to parsing. Any other code is reported as a server
                    // failure, and the finally block still disconnects.
                    int responseCode = httpUrlConnection.getResponseCode();
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        handleInputStreamReaderFromURL(new InputStreamReader(httpUrlConnection.getInputStream()));
                    } else {
                        SLog.d(TAG, "urlConnection response is fail");
                        mDownloadListener.onDownloadFailed(FwUpdaterUtil.DOWNLOAD_FAIL_ERROR_CODE_SERVER);
                        return;
                    }
                } else {
                    httpsURLConnection = (HttpsURLConnection) url.openConnection();
                    httpsURLConnection.setSSLSocketFactory(SecurityUtils
                            .createSystemCertificates().getSocketFactory());
                    httpsURLConnection.setInstanceFollowRedirects(true);
                    httpsURLConnection.setConnectTimeout(REQUEST_SERVER_CONNECT_TIMEOUT);
                    httpsURLConnection.setReadTimeout(REQUEST_SERVER_READ_TIMEOUT);

                    int responseCode = httpsURLConnection.getResponseCode();
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        handleInputStreamReaderFromURL(new InputStreamReader(
                                httpsURLConnection.getInputStream()));
                    } else {
                        SLog.d(TAG, "urlConnection response is fail");
                        mDownloadListener.onDownloadFailed(FwUpdaterUtil.DOWNLOAD_FAIL_ERROR_CODE_SERVER);
                        return;
                    }
                }
            } catch (UnknownHostException e) {
                SLog.e(TAG, "requestDownloadUrl : UnknownHostException - " + e);
                mDownloadListener.onDownloadFailed(FwUpdaterUtil.DOWNLOAD_FAIL_ERROR_CODE_SERVER);
            } catch (IOException e) {
                SLog.e(TAG, "requestDownloadUrl : IOException - " + e);
                mDownloadListener.onDownloadFailed(FwUpdaterUtil.DOWNLOAD_FAIL_ERROR_CODE_SERVER);
            } catch (Exception e) {
                SLog.e(TAG, "requestDownloadUrl : Exception" + e);
                // A reply missing a field reports no version, as any other failed request does.
                mFwVersion = null;
                mDownloadListener.onDownloadFailed(FwUpdaterUtil.DOWNLOAD_FAIL_ERROR_CODE_SERVER);
            } finally {
                // Only one of the two connections was opened, so at most one disconnect runs.
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
                if (httpUrlConnection != null) {
                    httpUrlConnection.disconnect();
                }
            }
        }
    }

    /**
     * Reads the whole reply, joining lines with no separator, so line breaks never reach the XML
     * parser. It then parses the text. A missing FirmwareInfo or child element gives a null node,
     * and the resulting NullPointerException goes back to requestDownloadUrl.
     */
    private void handleInputStreamReaderFromURL(Reader reader) throws IOException, Exception {
        BufferedReader rd = new BufferedReader(reader);

        StringBuilder builder = new StringBuilder();
        String line = "";
        while ((line = rd.readLine()) != null) {
            builder.append(line);
        }
        SLog.d(TAG, "Response content : " + builder.toString());

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities from the server response where the parser allows it
        try {
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features
        }
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(new InputSource(new StringReader(builder.toString())));

        // Only the first FirmwareInfo element and the first of each child are read. getTextContent
        // joins all the text below that element.
        Element firmwareInfoElement = (Element) doc.getElementsByTagName("FirmwareInfo").item(0);
        mFwVersion = firmwareInfoElement.getElementsByTagName("FWVersion").item(0).getTextContent();
        SLog.d(TAG, "FWVersion : " + mFwVersion);
        String downloadUrl = firmwareInfoElement.getElementsByTagName("DownloadURL").item(0)
                .getTextContent();
        SLog.d(TAG, "DownloadURL : " + downloadUrl);
        String descriptionTemp = firmwareInfoElement.getElementsByTagName("Description").item(0)
                .getTextContent();
        // The entries from Description are added before the Korean one, so KOR ends up as the last
        // locale.
        descriptionParser(descriptionTemp);

        String descriptionKor = firmwareInfoElement.getElementsByTagName("DescriptionKor").item(0)
                .getTextContent();
        String descriptionKorNationType = "KOR";
        handleFwDescription(descriptionKorNationType, descriptionKor);

        // Order matters here: the version and both lists are filled before the size check or the
        // download, and onPostExecute reads them afterwards.
        if (mOption == HELPER_OPTION_BINARY_DOWNLOAD) {
            downloadFile(downloadUrl);
        } else if (mOption == HELPER_OPTION_VERSION_CHECK) {
            checkBinarySize(downloadUrl);
        }
    }

    /**
     * Splits on '#' into parts keyed "0", "1", and so on. For example, "Fixes#Faster pairing#"
     * gives {"0": "Fixes", "1": "Faster pairing"}, because String.split drops trailing empty
     * strings. An empty description gives {"0": ""}.
     */
    private void handleFwDescription(String nationType, String description) {
        HashMap<String, String> map = new HashMap<String, String>();

        String[] descriptionListTemp = description.split("\\#");
        for (int i = 0; i < descriptionListTemp.length; i++) {
            SLog.d(TAG, "description[" + i + "] " + descriptionListTemp[i]);
            map.put(i + "", descriptionListTemp[i]);
        }
        mDescriptionList.add(map);
        mLocaleList.add(nationType);
    }

    /*
     * Checking binary size before downloading
     */
    private void checkBinarySize(String downloadUrl) {
        try {
            URL url = new URL(downloadUrl);
            HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setInstanceFollowRedirects(true);
            httpUrlConnection.setConnectTimeout(REQUEST_SERVER_CONNECT_TIMEOUT);
            httpUrlConnection.setReadTimeout(REQUEST_SERVER_READ_TIMEOUT);

            // This connection only reads Content-Length. A non-200 status becomes an IOException,
            // so it takes the same failure path as connection errors.
            if (HttpURLConnection.HTTP_OK == httpUrlConnection.getResponseCode()) {
                // getContentLength returns -1 when the header is absent or too large for an int,
                // and that value is passed on as is.
                mFwSize = httpUrlConnection.getContentLength();
                SLog.d(TAG, "checkBinarySize binary size : " + mFwSize);
                httpUrlConnection.disconnect();
            } else {
                throw new IOException("status code " + httpUrlConnection.getResponseCode()
                        + " != " + HttpURLConnection.HTTP_OK);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // With no size the check fails, as any other failed request does.
            mFwVersion = null;
            mDownloadListener.onDownloadFailed(FwUpdaterUtil.DOWNLOAD_FAIL_ERROR_CODE_SERVER);
        }
    }

    /*
     * Download downloadUrl
     */
    private void downloadFile(String downloadUrl) {
        SLog.d(TAG, "downloadFile url : " + downloadUrl);
        if (mDownloadListener != null) {
            HttpURLConnection httpUrlConnection = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                URL url = new URL(downloadUrl);
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setInstanceFollowRedirects(true);
                httpUrlConnection.setConnectTimeout(REQUEST_SERVER_CONNECT_TIMEOUT);
                httpUrlConnection.setReadTimeout(REQUEST_SERVER_READ_TIMEOUT);

                if (HttpURLConnection.HTTP_OK == httpUrlConnection.getResponseCode()) {
                    final String fwDownloadPath = mFilePath + File.separator + FwUpdaterUtil.FW_UPDATE_FOLDER_NAME;
                    File f = new File(fwDownloadPath);
                    // mkdir creates only this last folder level.
                    if (!f.exists()) {
                        boolean result = f.mkdir();
                        SLog.d(TAG, "fwDownloadPath mkdir = "
                                + result);
                    }
                    // The archive name is the text after the last '='. For "...?file=fw_v2.zip"
                    // the split gives ["...?file", "fw_v2.zip"], so the name is "fw_v2.zip".
                    String[] urlSplit = downloadUrl.split("\\=");
                    for(int i=0;i<urlSplit.length;i++) {
                        SLog.d(TAG, "urlSplit["+i+"] "+urlSplit[i]);
                    }
                    String fwZipFileName = urlSplit[urlSplit.length-1];
                    SLog.d(TAG, "fwDownloadPath: " + fwDownloadPath
                            + ", fwZipFileName: " + fwZipFileName);

                    File fwPath = new File(fwDownloadPath, fwZipFileName);
                    String fwDownloadCanonicalPath = f.getCanonicalPath();
                    // Comparing canonical paths rejects a name that resolves outside the download
                    // folder, such as "../fw.zip", and reports it as a server failure. The
                    // appended separator stops a sibling folder that shares the prefix from
                    // passing.
                    if (!fwPath.getCanonicalPath().startsWith(fwDownloadCanonicalPath + File.separator)) {
                        throw new IOException("Invalid firmware file name: " + fwZipFileName);
                    }
                    in = new BufferedInputStream(httpUrlConnection.getInputStream());
                    out = new FileOutputStream(fwPath);

                    byte[] buffer = new byte[1024];
                    int index = 0;
                    // totReadbytes counts the bytes written since the last flush. A flush happens
                    // once more than 1 MiB (1048576 bytes) has been written, for example after
                    // 1025 full 1 KB reads.
                    int totReadbytes = 0;

                    while ((null != in && (index = in.read(buffer)) != -1)) {
                        if (null != out) {
                            out.write(buffer, 0, index);
                        }

                        totReadbytes += index;
                        if (totReadbytes > 1024 * 1024) {
                            out.flush();
                            totReadbytes = 0;
                        }

                    }
                    // The archive is unzipped into a model-specific subfolder of the download
                    // folder. This is the path that onDownloadCompleted receives.
                    mFolderPath = fwDownloadPath + File.separator + getFolderUnzipName();
                    String destination = fwDownloadPath + File.separator + fwZipFileName;
                    Decompress dCompress = new Decompress(destination, mFolderPath);
                    dCompress.unzip();
                } else {
                    SLog.d(TAG, "urlConnection response is fail");
                    mDownloadListener.onDownloadFailed(FwUpdaterUtil.DOWNLOAD_FAIL_ERROR_CODE_SERVER);
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                mDownloadListener.onDownloadFailed(FwUpdaterUtil.DOWNLOAD_FAIL_ERROR_CODE_SERVER);
            } finally {
                if (null != out) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (null != httpUrlConnection) {
                    httpUrlConnection.disconnect();
                }

                if (null != in) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     * Groups models the same way as getFirmwareInfoUrlString: FMR and FMR_OLD together, SYNAPTICS
     * alone, and every other model in the last group.
     */
    private String getFolderUnzipName() {
    	if (mModel == HeadsetModel.EARPHONE_BES_FMR
                || mModel == HeadsetModel.EARPHONE_BES_FMR_OLD) {
    		return FwUpdaterUtil.FW_FILE_FOLDER_BES_FMR;
    	} else if (mModel == HeadsetModel.EARPHONE_BES_SYNAPTICS) {
    		return FwUpdaterUtil.FW_FILE_FOLDER_SYNAPTIC;
    	} else {
    		return FwUpdaterUtil.FW_FILE_FOLDER_BQ;
    	}
    }

    /**
     * Splits text made of <LOC>text</LOC> blocks into locale entries with a four-state scan. State
     * 0 waits for '<', state 1 collects the locale up to '>', state 2 collects text up to the next
     * '<', and state 3 skips the closing tag up to '>'.
     */
    private void descriptionParser(String description) {
        SLog.d(TAG, "descriptionParser description length: " + description.length());

        int parserState = 0;
        String descriptionNationtype = "";
        String parsedDescription = "";

        for (int i = 0; i < description.length(); i++) {
            char character = description.charAt(i);

            // In state 0, every character other than '<' is ignored, so text between blocks is
            // dropped.
            if (parserState == 0 && character == '<') {
                parserState = 1;
                continue;
            } else if (parserState == 1) {
                if (character == '>') {
                    // This also skips the character right after '>'. For example, "<EN> Hi</EN>"
                    // yields locale "EN" with text "Hi": state 1 collects "EN", the space is
                    // skipped, state 2 collects "Hi", the '<' emits the entry, and state 3 skips
                    // "/EN>".
                    i++;
                    parserState = 2;
                } else {
                    descriptionNationtype += character;
                }
                continue;
            } else if (parserState == 2) {
                if (character == '<') {
                    SLog.d(TAG, "descriptionNationtype: " + descriptionNationtype);
                    SLog.d(TAG, "descriptionParser parsedDescription: " + parsedDescription);

                    // Each block's text is then split on '#' and added to both lists, so entries
                    // keep the order of the blocks.
                    handleFwDescription(descriptionNationtype, parsedDescription);

                    descriptionNationtype = "";
                    parsedDescription = "";
                    parserState = 3;
                } else if (character == '\n' && description.charAt(i + 1) == '<') {
                    continue;
                } else {
                    parsedDescription += character;
                }
                continue;
            } else if (parserState == 3 && character == '>') {
                parserState = 0;
                continue;
            }
        }
    }

    /**
     * onDownloadFailed runs on the background thread for request errors and on the UI thread for a
     * cancel. onVersionChecked and onDownloadCompleted come from onPostExecute on the UI thread.
     */
    public static interface DownloadListener {
    	public void onVersionChecked(String version, int fwSize, ArrayList<HashMap<String, String>> description, ArrayList<String> nationType);
        public void onDownloadCompleted(String path);
        public void onDownloadFailed(int reason);
    }

    /**
     * Must be set before execute. requestDownloadUrl checks it once at the start and skips all
     * network work when it is null.
     */
    public void setDownloadListener(DownloadListener lis) {
        mDownloadListener = lis;
    }
}
