/*
 * Fetches firmware for a product and location over HTTP with Volley, checks it against a SHA-256
 * hash from the same server and unzips it. startDownloadFirmware drives a callback chain: firmware
 * info, hash info, the hash file, the firmware file, verification, then unzipping. Each step
 * starts the next from its success callback, and any failure goes to the caller's
 * FirmwareDownloadListener with an ErrorType. The current download's state lives in the single
 * downloadFirmwareInfo field, which each callback reads when it runs. The download and the unzip
 * run on worker threads held in fields, so stopDownloadFirmware can stop them.
 */
package com.samsung.android.sdk.applicativeapp.fotalib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.samsung.android.sdk.applicativeapp.fotalib.dataschema.DownloadFirmwareInfo;
import com.samsung.android.sdk.applicativeapp.fotalib.httpdownload.DownloadFileListener;
import com.samsung.android.sdk.applicativeapp.fotalib.httpdownload.DownloadFileThread;
import com.samsung.android.sdk.applicativeapp.fotalib.httpdownload.InputStreamRequest;
import com.samsung.android.sdk.applicativeapp.fotalib.unzip.UnzipListener;
import com.samsung.android.sdk.applicativeapp.fotalib.unzip.UnzipThread;
import com.stanfy.gsonxml.GsonXml;
import com.stanfy.gsonxml.GsonXmlBuilder;
import com.stanfy.gsonxml.XmlParserCreator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ApplicativeAppFota implements FotaControl
{
	// *****************************
	// Constants
	// *****************************

	// Request Info
	public static final String STR_DEFAULT_URL = "https://firmware.example/common/support/firmware/downloadUrlList.do?";

	public static final String STR_URL_TYPE_FIRMWARE = "FW";
	public static final String STR_URL_TYPE_HASH = "HASH";

	public static final String STR_URL_PARAM_PRD_NAME = "prd_mdl_name=";
	public static final String STR_URL_PARAM_LOC = "loc=";

	public static final String TAG = "ApplicativeAppFota";

	/**
	 * Names the stage that failed: Network when no connection exists at start, GetFirmwareInfo
	 * when an info request fails, XmlDataFormat when its body cannot be parsed, Downloading for
	 * failed transfers or an unreadable hash file, Verification for a hash mismatch, and Unzip for
	 * extraction failures.
	 */
	public enum ErrorType
	{
		Network,
		GetFirmwareInfo,
		Downloading,
		XmlDataFormat,
		Verification,
		Unzip,
	}

	// *****************************
	// Members
	// *****************************

	private Context context = null;
	/**
	 * Volley queue that carries the info requests and both file downloads; responses come back
	 * through the listeners given with each request.
	 */
	private RequestQueue requestQueue = null;
	/**
	 * Worker that writes a downloaded body to disk; it is replaced for each download and stopped
	 * by clearDownloadFileThread.
	 */
	private DownloadFileThread downloadFileThread = null;
	private UnzipThread unzipThread = null;
    private GsonXml gsonXml = null;
    /**
     * Builds the XML-to-object converter on first use and reuses it afterwards. A parser factory
     * failure is rethrown as a RuntimeException, which the info response handler catches and
     * reports as XmlDataFormat.
     */
    private GsonXml getGsonXml()
    {
        if (gsonXml == null)
        {
            XmlParserCreator parserCreator = new XmlParserCreator()
            {
                @Override
                public XmlPullParser createParser()
                {
                    try
                    {
                        return XmlPullParserFactory.newInstance().newPullParser();
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException(e);
                    }
                }
            };

            gsonXml = new GsonXmlBuilder()
                    .setXmlParserCreator(parserCreator)
                    .create();
        }

        return gsonXml;
    }

	/**
	 * State of the download under way: ids, destination, listener, both info results and the hash
	 * key. Each startDownloadFirmware replaces it, and the chained callbacks read this field when
	 * they run, not when they were created.
	 */
	private DownloadFirmwareInfo downloadFirmwareInfo = null;

	// *****************************
	// Methods
	// *****************************

	/**
	 * Constructor.
	 * @param context : Applicative application context
	 */
	public ApplicativeAppFota(Context context)
	{
		this.context = context;

		// HurlStack makes the queue send its requests through HttpURLConnection.
		this.requestQueue = Volley.newRequestQueue(context, (HttpStack) new HurlStack());
		this.requestQueue.start();
	}

	@Override
	public void startDownloadFirmware(String productModelName
										, String locationInfo
										, String destinationPath
										, final FirmwareDownloadListener firmwareDownloadListener)
	{
		// Only this entry point checks connectivity; without a connected active network it reports
		// Network and returns before any state changes.
		if (!this.isNetworkAvailable())
		{
			firmwareDownloadListener.onError(ErrorType.Network, "");
			return;
		}

		// A fresh holder for each call, so results of an earlier download are not carried over.
		this.downloadFirmwareInfo = new DownloadFirmwareInfo();
		this.downloadFirmwareInfo.setProductId(productModelName);
		this.downloadFirmwareInfo.setLocationId(locationInfo);
		this.downloadFirmwareInfo.setDestinationFolderPath(destinationPath);
		this.downloadFirmwareInfo.setFirmwareDownloadListener(firmwareDownloadListener);
		this.requestFirmwareInfoForDownload();
	}

	@Override
	public synchronized void stopDownloadFirmware()
	{
		// Stops only the two worker threads; requests already in the Volley queue are left to
		// complete, and their callbacks still run.
		this.clearDownloadFileThread();
		this.clearUnzipThread();
	}

	@Override
	public void requestFirmwareInfo( String productModelName
									, String locationInfo
									, final FirmwareInfoListener firmwareInfoListener)
	{
		Log.d(TAG, "requestFirmwareInfo");

		// Uses the firmware type, so the reply describes the firmware file; no connectivity check
		// is made here, so a missing network shows up as GetFirmwareInfo.
		this.requestFirmwareInfo(productModelName, locationInfo, firmwareInfoListener, STR_URL_TYPE_FIRMWARE);
	}

	/**
	 * Request HashKey value for downloading firmware file, later
	 * @param productId : Product ID
	 * @param locationId : Location ID
	 * @param firmwareInfoListener : Firmware information listener
	 */
	private void requestHashInfo(final String productId
			, final String locationId
			, final FirmwareInfoListener firmwareInfoListener)
	{
		Log.d(TAG, "requestHashInfo");

		// Same request as for the firmware, but the HASH type appended to the product name makes
		// the server describe the hash file instead: "ABC" becomes prd_mdl_name=ABCHASH.
		this.requestFirmwareInfo(productId, locationId, firmwareInfoListener, STR_URL_TYPE_HASH);
	}

	/**
	 * Request firmware information for download
	 * @param productId : Product ID
	 * @param locationId : Location ID
	 * @param firmwareInfoListener : Firmware information listener
	 * @param strUrlType : String for request information kind (Firmware File, HashKey)
	 */
	private void requestFirmwareInfo(final String productId
			, final String locationId
			, final FirmwareInfoListener firmwareInfoListener
			, final String strUrlType)
	{
		Log.d(TAG, "requestFirmwareInfo");

		// The URL names the product, the type and the location; the request is only queued here,
		// and the listener is called later from its response.
		final StringRequest stringRequest = getFirmwareInfoRequest( makeFirmwareInfoURL(productId, locationId, strUrlType)
																	, firmwareInfoListener);

		this.requestQueue.add(stringRequest);
	}


	// *****************************
	// Methods : Make Urls
	// *****************************


	/**
	 * Make a URL for firmware information
	 * @param productId : Product ID
	 * @param locationInfo : Location Info
	 * @param strUrlType : String for request information kind
	 * @return String
	 */
	public String makeFirmwareInfoURL(final String productId
			, final String locationInfo
			, final String strUrlType)
	{
		// For example, productId "ABC", type "FW" and location "US" give the query
		// "prd_mdl_name=ABCFW&loc=US".
		// The system property firmware.server, where set, replaces the server's address.
		return STR_DEFAULT_URL.replaceFirst("https://[^/]+", System.getProperty("firmware.server", "$0"))
				+ STR_URL_PARAM_PRD_NAME + productId + strUrlType
				+ "&" + STR_URL_PARAM_LOC + locationInfo;
	}

    /**
     * Make a String Request for firmware information
     * @param firmwareInfoListener : Listener for Firmware information extracted from response data
     * @return StringRequest
     */
    private StringRequest getFirmwareInfoRequest(String strUrl
            , final FirmwareInfoListener firmwareInfoListener)
    {
        // A GET whose XML body is converted to FirmwareInfo; a Volley failure goes to the listener
        // as GetFirmwareInfo with Volley's message.
        return new StringRequest
                (
                Request.Method.GET,
                strUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response)
                    {
                        FirmwareInfo firmwareInfo;
                        try
                        {
                            firmwareInfo = ApplicativeAppFota.this.getGsonXml().fromXml(response, FirmwareInfo.class);
                        }
                        catch (RuntimeException e)
                        {
                            // A body that is not XML is reported as a null result is.
                            firmwareInfo = null;
                        }
                        // A null result, whether from the converter or from the catch above,
                        // becomes XmlDataFormat, so onReceiveFirmwareInfo always gets a non-null
                        // object.
                        if (firmwareInfo == null)
                        {
                            firmwareInfoListener.onError(ErrorType.XmlDataFormat, "");
                            return;
                        }
                        firmwareInfoListener.onReceiveFirmwareInfo(firmwareInfo);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                firmwareInfoListener.onError(ErrorType.GetFirmwareInfo, error.getMessage());
            }
        }
        );
    }

	// *****************************
	// Methods : Firmware Download
	// *****************************

	/**
	 * Request a Firmware Information For downloading Firmware
	 */
	private void requestFirmwareInfoForDownload()
	{
		Log.d(TAG, "requestFirmwareInfoForDownload");

		// First link of the download chain: on success the firmware info is stored and the hash
		// info is requested next, and errors go straight to the caller's listener.
		this.requestFirmwareInfo( this.downloadFirmwareInfo.getProductId()
								, this.downloadFirmwareInfo.getLocationId()
								, new FirmwareInfoListener()
								{
									@Override
									public void onReceiveFirmwareInfo(FirmwareInfo firmwareInfo) {
										Log.d(TAG, "onReceiveFirmwareInfo");
										ApplicativeAppFota.this.downloadFirmwareInfo.setFirmwareInfo(firmwareInfo);
										ApplicativeAppFota.this.requestHashInfoForDownload();
									}

									@Override
									public void onError(ErrorType errorType, String errorMessage)
									{
										ApplicativeAppFota.this.downloadFirmwareInfo.getFirmwareDownloadListener().onError(errorType, errorMessage);
									}
								});
	}

	/**
	 * Request Hash Value for Downloading Firmware, later
	 * this value is used for verification.
	 */
	private void requestHashInfoForDownload()
	{
		Log.d(TAG, "requestHashInfoForDownload");

		// The hash info has to arrive before downloadHashFile runs, because that method takes its
		// URL from it.
		this.requestHashInfo(	this.downloadFirmwareInfo.getProductId()
								, this.downloadFirmwareInfo.getLocationId()
								, new FirmwareInfoListener()
								{
									@Override
									public void onReceiveFirmwareInfo(FirmwareInfo firmwareInfo)
									{
										Log.d(TAG, "onReceiveFirmwareInfo_requestHashInfoForDownload");

										ApplicativeAppFota.this.downloadFirmwareInfo.setHashInfo(firmwareInfo);
										ApplicativeAppFota.this.downloadHashFile();
									}

									@Override
									public void onError(ErrorType errorType, String errorMessage)
									{
										ApplicativeAppFota.this.downloadFirmwareInfo.getFirmwareDownloadListener().onError(errorType, errorMessage);
									}
								});
	}

	/**
	 * Make a Download Request For received url string
	 * @param downloadUrl : Url String
	 * @param downloadFileListener : Listener for the downloaded file
	 * @return InputStreamRequest
	 */
	private InputStreamRequest createDownloadInputStreamRequest(final String downloadUrl
			, final String destinationFolderPath
			, final DownloadFileListener downloadFileListener)
	{
		// Wraps a GET for a file whose body arrives whole as a byte array. The listener given here
		// gets the disk-writing results, while an HTTP failure goes directly to the caller's
		// listener as Downloading.
		return new InputStreamRequest( Request.Method.GET
										, downloadUrl
										, new Response.Listener<byte[]>()
										{
											@Override
											public void onResponse(byte[] response)
											{
												// The full body is already in memory here, so its
												// length is the exact file size handed to the writer
												// thread.
												int fileLength = response.length;
												ByteArrayInputStream inputStream = new ByteArrayInputStream(response);

												Uri uri = Uri.parse(downloadUrl);
												// The saved file's name comes from the URL's file
												// query parameter; when that parameter is absent,
												// null is passed on.
												String downloadFileName = uri.getQueryParameter("file");
												// Rejects names that would leave the destination
												// folder: "fw.zip" passes, while "../fw.zip" or
												// "a/b.bin" fail and are reported through the
												// download listener, so no thread starts.
												if (downloadFileName != null && !isPlainFileName(downloadFileName))
												{
													downloadFileListener.onError("Invalid download file name: " + downloadFileName);
													return;
												}

												// Stops the thread of any earlier download before
												// the field is overwritten, so stopDownloadFirmware
												// reaches the latest writer.
												ApplicativeAppFota.this.clearDownloadFileThread();
												ApplicativeAppFota.this.downloadFileThread = new DownloadFileThread( fileLength
														, destinationFolderPath
														, downloadFileName
														, inputStream
														, downloadFileListener);
												ApplicativeAppFota.this.downloadFileThread.start();
											}
										}
										, new Response.ErrorListener()
										{
											@Override
											public void onErrorResponse(VolleyError error)
											{
												Log.d(TAG, "onErrorResponse" + error.toString());
												downloadFirmwareInfo.getFirmwareDownloadListener().onError(ErrorType.Downloading, error.getMessage());
											}
										}
										, null);
	}

	/**
	 * Check that a file name has no folder part, so it stays inside the destination folder
	 * @param fileName : File name
	 * @return boolean
	 */
	private static boolean isPlainFileName(String fileName)
	{
		// Each test rules out one way of naming another place: an empty name, the current or
		// parent folder, either slash, a NUL, and finally anything that File.getName would
		// shorten.
		return !fileName.isEmpty()
				&& !fileName.equals(".")
				&& !fileName.equals("..")
				&& fileName.indexOf('/') < 0
				&& fileName.indexOf('\\') < 0
				&& fileName.indexOf('\0') < 0
				&& new File(fileName).getName().equals(fileName);
	}

	/**
	 * Download Firmware file
	 */
	private void downloadFirmwareFile()
	{
		Log.d(TAG, "downloadFirmwareFile");

		// Announced before the request is queued; the hash download earlier in the chain sends no
		// such start event.
		this.downloadFirmwareInfo.getFirmwareDownloadListener().onStartDownload();

		InputStreamRequest firmwareFileInputStreamRequest = this.createDownloadInputStreamRequest( this.downloadFirmwareInfo.getFirmwareInfo().getDownloadURL()
				, this.downloadFirmwareInfo.getDestinationFolderPath()
				, new DownloadFileListener()
				{
					@Override
					public void onChangedProgress(int downloadLength, int fileLength)
					{
						Log.d(TAG, "onChangedProgress");
						// DownloadFileListener gives the downloaded count first, but
						// FirmwareDownloadListener takes the total first, so the two are swapped
						// here.
						ApplicativeAppFota.this.downloadFirmwareInfo.getFirmwareDownloadListener().onChangedProgress(fileLength, downloadLength);
					}

					@Override
					public void onFinished(String receivedFilePath)
					{
						Log.d(TAG, "onFinishedFirmwareDownload");

						// The hash key was set by downloadHashFile before this download began, so
						// it is there for the check; a mismatch reports Verification and stops the
						// chain before unzipping.
						if (!ApplicativeAppFota.this.verifyFirmwareFile(receivedFilePath))
						{
							downloadFirmwareInfo.getFirmwareDownloadListener().onError(ErrorType.Verification, "");
							return;
						}
						ApplicativeAppFota.this.unzipDownloadFile(receivedFilePath, true);
					}

					@Override
					public void onError(String errorMessage)
					{
						ApplicativeAppFota.this.downloadFirmwareInfo.getFirmwareDownloadListener().onError(ErrorType.Downloading, errorMessage);
					}
				});

		ApplicativeAppFota.this.requestQueue.add(firmwareFileInputStreamRequest);
	}

	/**
	 * Download Hash value for verification
	 */
	private void downloadHashFile()
	{
		Log.d(TAG, "downloadHashFile");

		// The hash file is fetched before the firmware because verification needs the key as soon
		// as the firmware is written.
		InputStreamRequest hashFileInputStreamRequest = this.createDownloadInputStreamRequest(this.downloadFirmwareInfo.getHashInfo().getDownloadURL()
																								, this.downloadFirmwareInfo.getDestinationFolderPath()
																								, new DownloadFileListener()
																								{
																									// Progress of the hash file is not reported to the
																									// caller.
																									@Override
																									public void onChangedProgress(int downloadLength, int fileLength)
																									{

																									}

																									@Override
																									public void onFinished(String receivedFilePath)
																									{
																										Log.d(TAG, "onFinishedFirmwareDownload");

                                                                                                        // A hash file that cannot be read ends the chain
                                                                                                        // with Downloading and the message "hash file"; only
                                                                                                        // a readable one leads on to the firmware download.
                                                                                                        if (!ApplicativeAppFota.this.setHashKey(receivedFilePath))
                                                                                                        {
                                                                                                            ApplicativeAppFota.this.downloadFirmwareInfo.getFirmwareDownloadListener().onError(ErrorType.Downloading, "hash file");
                                                                                                            return;
                                                                                                        }
                                                                                                        ApplicativeAppFota.this.downloadFirmwareFile();
                                                                                                    }

                                                                                                    @Override
                                                                                                    public void onError(String errorMessage)
                                                                                                    {
                                                                                                        ApplicativeAppFota.this.downloadFirmwareInfo.getFirmwareDownloadListener().onError(ErrorType.Downloading, errorMessage);
                                                                                                    }
                                                                                                }
        );

        ApplicativeAppFota.this.requestQueue.add(hashFileInputStreamRequest);
    }

	private boolean setHashKey(String receivedFilePath)
	{

		try
		{
			File file = new File(receivedFilePath);
			// The buffer is sized to the file's full length so that the whole hash text is read in
			// one call.
			byte[] buf = new byte[(int)file.length()];

			FileInputStream fin = new FileInputStream(file);

			try {
				fin.read(buf);
			} finally {
				fin.close();
			}

			// The bytes become the key through the platform's default charset; verifyFileSha256
			// later compares it without regard to case.
			String hashKeyString = new String(buf);

			this.downloadFirmwareInfo.setHashKey(hashKeyString);
			Log.d(TAG, "success get hashkey");

			// The hash file is only needed for its text, so it is deleted once the key is stored.
			file.delete();
			return true;
		}
		catch (IOException e)
		{
			Log.d(TAG, e.toString());
		}
		catch (Exception e)
		{
			Log.d(TAG, e.toString());
		}

		// Any exception while reading is logged and reported as false, which the caller turns into
		// a Downloading error.
		return false;
	}

	// *****************************
	// Methods : Unzip
	// *****************************

    /**
     * Verify the downloaded firmware file against the hash key from the server
     * @param filePath : Firmware File Path
     * @return boolean
     */
    private boolean verifyFirmwareFile(String filePath)
    {
        File file = new File(filePath);
        // Uses the key stored from the hash file; the check runs on the finished file before
        // unzipping.
        return verifyFileSha256(file, this.downloadFirmwareInfo.getHashKey());
    }

	private boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager = ((ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// True only for an active network that is connected; a network that is absent or still
		// connecting counts as unavailable.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

    /**
     * File Hash Verify (SHA-256)
     * @param file : File to check Hash Key
     * @param strVerifyKey : A hash key from server for firmware file verification
     * @return boolean
     */
    private boolean verifyFileSha256(File file, String strVerifyKey)
    {
        MessageDigest md;
        try
        {
            // SHA-256 gives 32 bytes, which the loop below turns into 64 hex digits.
            md = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.d(TAG, "SHA-256 MessageDigest Failed");
            return false;
        }

        FileInputStream fis;
        try
        {
            fis = new FileInputStream(file);
        }
        catch (FileNotFoundException e)
        {
            Log.d(TAG, "FileNotFound : " + file);
            return false;
        }

        byte[] dataBytes = new byte[1024];

        int nread = 0;
        try
        {
            // The file is read in 1024-byte blocks, so it never has to fit in memory at once.
            while ((nread = fis.read(dataBytes)) != -1)
            {
                md.update(dataBytes, 0, nread);
            }
        }
        catch (IOException e)
        {
            Log.d(TAG, "IO Exception while md.update");
            return false;
        }
        finally
        {
            try
            {
                fis.close();
            }
            catch (IOException e)
            {
                Log.d(TAG, e.toString());
            }
        }

        byte[] mdbytes = md.digest();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mdbytes.length; i++)
        {
            // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair: byte
            // 0x0A gives 266, then "10a", then "0a".
            sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        String strLocalHash = sb.toString().toUpperCase();

        Log.d(TAG, "Local ZIP File Hash (SHA256) : " + strLocalHash);
        Log.d(TAG, "Server ZIP File Hash (SHA256) : " + strVerifyKey);
        // Both sides are upper-cased, so a server key in lower-case hex still matches.
        if (strVerifyKey.toUpperCase().equals(strLocalHash))
        {
            Log.d(TAG, "ZIP File Hash Verify Success!");
            return true;
        }
        else
        {
            Log.d(TAG, "ZIP File Hash Verify Failed!");
            return false;
        }
    }

    /**
     * Unzip a file in path
     * @param zippedFirmwareFilePath : downloaded firmware file path
     * @param isDeleteZipFile : not used; the zip file is always deleted after unzipping
     */
    private void unzipDownloadFile(final String zippedFirmwareFilePath, boolean isDeleteZipFile)
    {
        // Stops any unzip still running before a new one starts, since the field holds only one.
        this.clearUnzipThread();

        final String destinationPathBeforeUnzip = this.downloadFirmwareInfo.getDestinationFolderPath();

        this.unzipThread = new UnzipThread(zippedFirmwareFilePath, destinationPathBeforeUnzip, new UnzipListener() {
            @Override
            public void onFinishedUnzip(List<String> unzipFilePathList) {
                // The caller hears of the finished download before the zip is removed; on an unzip
                // error the zip is left in place.
                downloadFirmwareInfo.getFirmwareDownloadListener().onFinishedFirmwareDownload(unzipFilePathList);

                File zipFile = new File(zippedFirmwareFilePath);
                if (zipFile.exists())
                {
                    zipFile.delete();
                }
            }

            @Override
            public void onProgress(String fileName, int readBytes)
            {
                // Per-file progress is only logged and never reaches the caller's listener.
                Log.d(TAG, fileName + "(" + readBytes + ")");
            }

            @Override
            public void onError(String errorMessage) {
                downloadFirmwareInfo.getFirmwareDownloadListener().onError(ErrorType.Unzip, errorMessage);
            }
        });
        this.unzipThread.start();
    }


    // ////////////////////
    // Thread Termination
    // ////////////////////

    private void clearDownloadFileThread() {
        // Both clear helpers stop the held thread and drop the reference, and do nothing when none
        // is held, so calling them twice is harmless.
        if (this.downloadFileThread != null)
        {
            this.downloadFileThread.stopDownloading();
            this.downloadFileThread = null;
        }
    }

    private void clearUnzipThread() {
        if (this.unzipThread != null)
        {
            this.unzipThread.stopUnzip();
            this.unzipThread = null;
        }
    }

}
