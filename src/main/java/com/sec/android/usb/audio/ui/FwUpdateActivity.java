/*
 * Runs the firmware update screen for a connected USB earphone. onCreate shows a loading dialog
 * and asks the headset manager's FwUpdater whether an update exists. The updater's listener
 * callbacks then move the screen between four states through updateUI: available, downloading,
 * finished and up to date. onResume registers the local broadcast receiver, binds MainService,
 * fetches the updater again and registers the listener. onPause undoes that work only while the
 * earphone is not in firmware-updating state, so during a flash onDestroy does it instead. Failure
 * broadcasts and callbacks show a popup whose OK button closes the screen.
 */
package com.sec.android.usb.audio.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sec.android.usb.audio.R;
import com.sec.android.usb.audio.application.SecTypeCEarphone;
import com.sec.android.usb.audio.db.feature.HeadsetModel;
import com.sec.android.usb.audio.fota.FwUpdateEventHandler;
import com.sec.android.usb.audio.fota.FwUpdaterBase;
import com.sec.android.usb.audio.fota.IFwUpdaterBaseListener;
import com.sec.android.usb.audio.function.HeadsetManager;
import com.sec.android.usb.audio.service.DeviceChecker;
import com.sec.android.usb.audio.service.LocalBroadcastConfig;
import com.sec.android.usb.audio.service.MainService;
import com.sec.android.usb.audio.util.CommonUtils;
import com.sec.android.usb.audio.util.SLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FwUpdateActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "FwUpdateActivity";

    /**
     * Screen states given to updateUI and kept in mUiStatus; onResume and the
     * HEADSET_MANAGER_READY branch of the receiver read them to decide whether to close the screen
     * or run a new check.
     */
    public static final int UI_STATUS_SOFTWARE_AVAILABLE = 0;
    public static final int UI_STATUS_SOFTWARE_DOWNLOADING = 1;
    public static final int UI_STATUS_SOFTWARE_FINISHED = 2;
    public static final int UI_STATUS_SOFTWARE_UP_TO_DATE = 3;
    /**
     * Line count the description text returns to when an opened list is shrunk.
     */
    private static final int MAX_LINES = 3;
    /**
     * Battery percentage needed before the update confirmation is offered; the same number is
     * formatted into the low-battery message.
     */
    private static final int MIN_BATTERY_LEVEL_FOR_UPDATE = 15;
    private static final String DOT = "\u2022";
    /**
     * Created anew on each listener registration and later handed to unregistListener, so only the
     * most recent registration is tracked here.
     */
    private FwUpdateEventHandler mFwUpdateEventHandler;
    private HeadsetManager mHeadsetManager;
    private FwUpdaterBase mFwUpdater;
    private LinearLayout mUpdateLayout;
    private TextView mStatusTitle;
    private TextView mStatusSubTitle;
    private TextView mStatusProgressPercent;
    private TextView mInformationVersion;
    private TextView mInformationSize;
    private TextView mInformationDesc;
    private ProgressBar mStatusProgress;
    private Button mUpdateBtn;
    private Button mDoneBtn;
    private ImageView mListOpenBtn;
    private View mEmptyTop, mEmptyMiddle, mEmptyBottom;
    private LinearLayout mFwUpperLayout;
    private LinearLayout mInformationDescriptionLayout;
    /**
     * True while the description list is expanded; actionDescriptionOpenBtn flips it together with
     * the button icon.
     */
    private boolean mIsListOpen;
    private MainService mService;
    /**
     * True from onServiceConnected until onServiceDisconnected or an unbind; it guards the
     * unbindService calls in onPause and onDestroy.
     */
    private boolean mBound = false;
    /**
     * Starts as up to date until the first availability result arrives.
     */
    private int mUiStatus = UI_STATUS_SOFTWARE_UP_TO_DATE;
    /**
     * These fields hold the last availability result. mFwSize is already divided by 1000 for the
     * KB label, and mFwDescription maps the keys "0", "1", … to note lines.
     */
    String mFwVersion = "";
    /**
     * Upper-case ISO3 language of the device, set on every onResume and used to choose and trim
     * the release notes.
     */
    String mCurrentLocale = null;
    HashMap<String, String> mFwDescription = null;
    int mFwSize = 0;
    /**
     * Becomes true when a non-download step ends successfully; later availability results then
     * leave the finished screen alone.
     */
    boolean isUserUpdated = false;
    private CustomLoadingDialog mUpdateCheckDialog;
    /**
     * Application context, used for resource strings and the network and feature checks.
     */
    private Context mContext;

    /**
     * Registered in onResume; every event arrives under LOCAL_INTENT_FILTER, and the int extra
     * under MESSAGE_KEY tells them apart.
     */
    private BroadcastReceiver mLocalBroadcastEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int event = intent.getIntExtra(LocalBroadcastConfig.MESSAGE_KEY, 0);

            SLog.d(TAG, "LocalBroadcastEventReceiver onReceive event = " + event);

            switch(event) {
                case LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_HEADSET_MANAGER_READY:
                    SLog.d(TAG, "LOCAL_BROADCAST_EVENT_HEADSET_MANAGER_READY get HeadsetManager");
                    // After a finished update no new updater is fetched and no new check is made.
                    if(mUiStatus != UI_STATUS_SOFTWARE_FINISHED) {
                        mHeadsetManager = SecTypeCEarphone.getInstance().getHeadsetManager();
                        mFwUpdater = mHeadsetManager.getFwUpdater();
                        registFwUpdaterListener();

                        if(mFwUpdater != null) {
                            // The answer comes back through onCheckedFotaUpdateAvailable of the
                            // listener registered just above.
                            mFwUpdater.requestCheckFwUpdateAvailable();
                        }

                    }
                    break;
                case LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_EARPHONE_DETACHED:
                    // While the earphone is flashing, a detach or service end does not close the
                    // screen.
                    if (!SecTypeCEarphone.getInstance().isFirmwareUpdatingState()) {
                        SLog.d(TAG, "LOCAL_BROADCAST_EVENT_EARPHONE_DETACHED finish");
                        finish();
                    }
                    break;
                case LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_SERVICE_END:
                    if (!SecTypeCEarphone.getInstance().isFirmwareUpdatingState()) {
                        SLog.d(TAG, "LOCAL_BROADCAST_EVENT_SERVICE_END");
                        finish();
                    }
                    break;
                // A denied permission and a failed FOTA show the failure popup, whose OK closes
                // the screen.
                case LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_PERMISSION_DENY:
                    SLog.d(TAG, "LOCAL_BROADCAST_EVENT_PERMISSION_DENY");
                    makeAlertPopupWithNoTitle(mContext.getResources().getString(R.string.fw_update_fail_dialog));
                    break;

                case LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_FOTA_FAILED:
                    makeAlertPopupWithNoTitle(mContext.getResources().getString(R.string.fw_update_fail_dialog));
                    break;
                default:
                    break;
            }
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Cast the IBinder and get the MainService instance
            SLog.d(TAG, "onServiceConnected");
            // The binder returned by MainService is its ServiceBinder, which hands out the running
            // service instance.
            MainService.ServiceBinder binder = (MainService.ServiceBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            SLog.d(TAG, "onServiceDisconnected");
            mBound = false;
            // A firmware download keeps the screen open after the service disconnects; every
            // other state closes it.
            if( SecTypeCEarphone.getInstance().getEarphoneState()
                    != SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_FIRMWARE_DOWNLOADING) {
                finish();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        SLog.d(TAG, "onStart() - " + hashCode());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the updater is fetched first so the check at the end can use it, and
        // initUi needs the content view.
        super.onCreate(savedInstanceState);
        SLog.d(TAG, "onCreate() - " + hashCode());
        mContext = getApplicationContext();
        if(mHeadsetManager == null) {
            mHeadsetManager = SecTypeCEarphone.getInstance().getHeadsetManager();
            if(mHeadsetManager != null) {
                mFwUpdater = mHeadsetManager.getFwUpdater();
            }
        }

        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fw_update);
        initUi();

        // The loading dialog cannot be cancelled by the user. It closes when the availability
        // callback arrives or when handleNetworkError runs.
        mUpdateCheckDialog = new CustomLoadingDialog(this);
        mUpdateCheckDialog.setCancelable(false);
        mUpdateCheckDialog.show();

        // Without a network, or without an updater, no check is sent and the error popup ends the
        // screen.
        if (mFwUpdater != null) {
            if (CommonUtils.isConnectNetwork(mContext)) {
                mFwUpdater.requestCheckFwUpdateAvailable();
            } else {
                handleNetworkError();
            }
        } else {
            SLog.d(TAG, "mFwUpdater is null. Update checking can not start.");
            handleNetworkError();
        }
    }

    /**
     * Closes the loading dialog first so the error popup, whose OK finishes the activity, is not
     * hidden behind it.
     */
    private void handleNetworkError() {
        releaseDialog();
        makeAlertPopupWithNoTitle(mContext.getResources().getString(R.string.fw_update_network_error_dialog));
    }

    @Override
    protected void onDestroy() {
        // Teardown here is unconditional, which covers the listener, receiver and binding that
        // onPause keeps during a flash.
        super.onDestroy();
        SLog.d(TAG, "onDestroy() - " + hashCode());
        releaseDialog();
        unregistFwUpdaterListener();
        unregisterServiceLocalBroadcast();
        // A binding kept through a pause while flashing ends with the screen.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Can be called repeatedly. The field is cleared only when the dialog was still showing; a
     * dialog already dismissed by the listener stays referenced and is skipped.
     */
    private void releaseDialog() {
        if (mUpdateCheckDialog != null && mUpdateCheckDialog.isShowing()) {
            mUpdateCheckDialog.dismiss();
            mUpdateCheckDialog = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SLog.d(TAG, "onConfigurationChanged");
    }

    /**
     * Both action buttons start disabled until updateUI enables one of them, and the description
     * starts collapsed with the open icon.
     */
    private void initUi() {
        SLog.d(TAG, "initUi");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.fw_update_title));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(mContext.getColor(R.color.fw_bg_color)));

        }

        mEmptyTop = findViewById(R.id.empty_view_top);
        mEmptyMiddle = findViewById(R.id.empty_view_middle);
        mEmptyBottom = findViewById(R.id.empty_view_bottom);

        mFwUpperLayout = findViewById(R.id.fw_upper_layout);
        mInformationDescriptionLayout = findViewById(R.id.fw_information_description_layout);
        mUpdateLayout = findViewById(R.id.fw_update_layout);

        mStatusTitle = findViewById(R.id.fw_status_title);
        mStatusSubTitle = findViewById(R.id.fw_status_sub_title);
        mStatusProgressPercent = findViewById(R.id.fw_status_progress_percent);

        mInformationVersion = findViewById(R.id.fw_information_version_description);
        mInformationSize = findViewById(R.id.fw_information_size_description);
        mInformationDesc = findViewById(R.id.fw_information_description);

        mStatusProgress = findViewById(R.id.fw_status_progress);

        mUpdateBtn = findViewById(R.id.fw_update_btn);
        mUpdateBtn.setEnabled(false);
        mUpdateBtn.setOnClickListener(this);

        mDoneBtn = findViewById(R.id.fw_done_btn);
        mDoneBtn.setEnabled(false);
        mDoneBtn.setOnClickListener(this);

        mListOpenBtn = findViewById(R.id.fw_information_description_open_btn);
        mListOpenBtn.setEnabled(true);
        mListOpenBtn.setOnClickListener(this);
        mIsListOpen = false;
        mListOpenBtn.setBackground(getDrawable(R.drawable.drawer_list_open));

        CommonUtils.setOpenSourceButtonWidth(FwUpdateActivity.this, mUpdateBtn);
        CommonUtils.setOpenSourceButtonWidth(FwUpdateActivity.this, mDoneBtn);
        setOrientationLayout();
    }

    /**
     * Spacer heights are fractions of the screen height. For example, a 2000 px portrait screen
     * gets 140 px at the top and 100 px each for the middle and bottom; landscape uses 0.036 for
     * all three.
     */
    private void setOrientationLayout() {
        int orientation = getResources().getConfiguration().orientation;
        boolean portrait = (orientation == Configuration.ORIENTATION_PORTRAIT)? true : false;

        double topRatio = (portrait) ? 0.07 : 0.036;
        double middleRatio = (portrait) ? 0.05 : 0.036;
        double bottomRatio = middleRatio;
        double height = getResources().getDisplayMetrics().heightPixels;

        int topHeight = (int) (topRatio*height);
        int middleHeight = (int) (middleRatio*height);
        int bottomHeight = (int) (bottomRatio*height);
        mEmptyTop.getLayoutParams().height = topHeight;
        mEmptyMiddle.getLayoutParams().height = middleHeight;
        mEmptyBottom.getLayoutParams().height = bottomHeight;

        // update EntireLayout margin
        ViewGroup mEntireLayout = findViewById(R.id.fw_entire_layout);
        // The outer layout's side margins are set by CommonUtils so the screen lines up with the
        // app's list screens.
        CommonUtils.updateListBothSideMargin(this, mEntireLayout);
    }

    /**
     * Runs on every return to the foreground. While the earphone is flashing, only the receiver
     * and locale are refreshed, because onPause left the rest in place.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SLog.d(TAG, "onResume");
        registerServiceLocalBroadcast();
        mCurrentLocale = getLocalLanguage(this);
        if (!SecTypeCEarphone.getInstance().isFirmwareUpdatingState()) {
            // BIND_AUTO_CREATE starts MainService if needed; mBound becomes true only when
            // onServiceConnected runs.
            bindService(new Intent(this, MainService.class), mConnection, Context.BIND_AUTO_CREATE);
            SLog.d(TAG, "onResume, earphone state : " + SecTypeCEarphone.getInstance().getEarphoneState()
                    + ", Earphone model : " + SecTypeCEarphone.getInstance().getConnectedEarphoneModel()
                    + ", usb permission : " + DeviceChecker.hasUsbPermission(this)
                    + ", ui status : " + mUiStatus);
            // The screen stays only when the earphone is attached and its model is known. USB
            // permission is also needed, unless the update has already finished and only the
            // result is on view.
            if (SecTypeCEarphone.getInstance().getEarphoneState()
                    != SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_DISCONNECTED
                    && SecTypeCEarphone.getInstance().getConnectedEarphoneModel() != HeadsetModel.UNKNOWN_DEVICE
                    && (DeviceChecker.hasUsbPermission(this) || mUiStatus == UI_STATUS_SOFTWARE_FINISHED)) {
                // The outer check showed the earphone is not flashing, so a downloading status
                // here means the download no longer runs and the screen closes.
                if (mUiStatus == UI_STATUS_SOFTWARE_DOWNLOADING) {
                    SLog.d(TAG, "Tried download, but current is not downloading state");
                    finish();
                }
                // onPause's unregistFwUpdaterListener cleared mHeadsetManager, so the manager and
                // updater are fetched again and a fresh listener is registered.
                mHeadsetManager = SecTypeCEarphone.getInstance().getHeadsetManager();
                if(mHeadsetManager != null) {
                    mFwUpdater = mHeadsetManager.getFwUpdater();
                    registFwUpdaterListener();
                }
            } else {
                SLog.d(TAG, "UNKNOWN_DEVICE or No permission");
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        // During a flash the binding, listener and receiver stay active so progress and results
        // keep arriving; onDestroy releases them.
        if (!SecTypeCEarphone.getInstance().isFirmwareUpdatingState()) {
            if (mBound) {
                unbindService(mConnection);
                mBound = false;
            }
            unregistFwUpdaterListener();
            unregisterServiceLocalBroadcast();
        }
        SLog.d(TAG, "onPause() - " + hashCode());
        super.onPause();
    }

    /**
     * Reads the updater again from the current manager before unregistering. It then clears
     * mHeadsetManager, so a second call does nothing until the manager is fetched again.
     */
    private void unregistFwUpdaterListener() {
        SLog.d(TAG, "unregistFwUpdaterListener");
        if(mHeadsetManager != null) {
            mFwUpdater = mHeadsetManager.getFwUpdater();
            if( mFwUpdater != null) {
                mFwUpdater.unregistListener(mFwUpdateEventHandler);
            }
            mHeadsetManager = null;
        }
    }

    /**
     * Does nothing without an updater. Each call makes a new event handler, and the callbacks
     * below are the only route by which update results reach the screen.
     */
    private void registFwUpdaterListener() {
        SLog.d(TAG, "registFwUpdaterListener FwUpdater = " + mFwUpdater);
        if(mFwUpdater != null) {
            // create event handler
            mFwUpdateEventHandler = new FwUpdateEventHandler();
            mFwUpdater.registListener(mFwUpdateEventHandler, new IFwUpdaterBaseListener() {
                @Override
                public void onCheckedFotaUpdateAvailable( final boolean isFotaUpdateAvailable,
                        String fw_version, int size,
                        ArrayList<HashMap<String, String>> fw_note_devices,
                        ArrayList<String> fw_note_languages) {
                    SLog.d(TAG, "onCheckedFotaUpdateAvailable isFotaUpdateAvailable = " + isFotaUpdateAvailable + " server version=" + fw_version);
                    // The loading dialog closes on the first result, even when the result carries
                    // no version.
                    if (mUpdateCheckDialog != null && mUpdateCheckDialog.isShowing()) {
                        mUpdateCheckDialog.dismiss();
                    }

                    // A null version leaves the fields and the screen unchanged, so only the
                    // closed dialog shows that an answer came.
                    if(fw_version != null) {
                        mFwVersion = fw_version;
                        mFwDescription = getDescriptionByLocale(fw_note_devices, fw_note_languages);
                        // Integer division truncates the size: for example, 123456 becomes 123,
                        // shown as "123 KB".
                        mFwSize = size/1000;
                        // Once an update has finished, a later check from a second registration is
                        // ignored so the finished screen stays.
                        if (!isUserUpdated) {
                            if (isFotaUpdateAvailable) {
                                updateUI(UI_STATUS_SOFTWARE_AVAILABLE, 0);
                            } else {
                                updateUI(UI_STATUS_SOFTWARE_UP_TO_DATE, 0);
                            }
                        } else {
                            SLog.d(TAG, "Duplicate listener. User already update finish. So ignore UI update");
                        }
                    }

                }

                @Override
                public void onStart(int type) {
                    SLog.d(TAG, "onStart type = " + type);
                    // Only a download start shows the progress view at 0%; other types leave the
                    // screen as it is.
                    if (type == IFwUpdaterBaseListener.UPDATE_TYPE_DOWNLOAD_FROM_SERVER) {
                        updateUI(UI_STATUS_SOFTWARE_DOWNLOADING, 0);
                    }
                }

                @Override
                public void onEnd(int type, boolean isSuccess) {
                    SLog.d(TAG, "onEnd type = " + type + " isSuccess = " + isSuccess );
                    // A failed end shows the failure popup, whose OK closes the screen.
                    if (isSuccess) {
                        // A successful download only moves the bar to the 10% mark; any other
                        // successful type is the final step and switches to the finished screen.
                        if (type == IFwUpdaterBaseListener.UPDATE_TYPE_DOWNLOAD_FROM_SERVER) {
                            updateUI(UI_STATUS_SOFTWARE_DOWNLOADING, 10);
                        } else {
                            updateUI(UI_STATUS_SOFTWARE_FINISHED, 100);
                            // Set after the finished screen is drawn; from then on availability
                            // results no longer redraw the screen.
                            isUserUpdated = true;
                        }
                    } else {
                        makeAlertPopupWithNoTitle(mContext.getResources().getString(R.string.fw_update_fail_dialog));
                    }
                }

                @Override
                public void onError(int type, int error_code) {
                    SLog.d(TAG, "onError type = " + type + " errorCode = " + error_code);
                    makeAlertPopupWithNoTitle(mContext.getResources().getString(R.string.fw_update_fail_dialog));
                }

                @Override
                public void onProgress(int type, int total, int progress) {
                    SLog.d(TAG, "onProgress type = " + type + " rate = " + progress);
                    // Only writing to the chip moves the bar.
                    if (type == IFwUpdaterBaseListener.UPDATE_TYPE_WRITE_TO_CHIP) {
                        // download : 10%, update : remain
                        updateUI(UI_STATUS_SOFTWARE_DOWNLOADING, 10 + (int)(progress * 0.9));
                    }
                }
            });
        }

    }

    /**
     * The popup cannot be cancelled, and its only button finishes the activity, so every failure
     * path shown here ends the screen.
     */
    private void makeAlertPopupWithNoTitle(String message){
        SLog.d(TAG, "makeAlertPopupWithNoTitle");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(message);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                finish();
            }
        });

        builder.create().show();
    }

    /**
     * The version and size lines are built from the last check's fields before the switch, and
     * mUiStatus is updated for every value. An unknown status changes only mUiStatus and the upper
     * layout.
     */
    private void updateUI(int currentStatus, int currentPercent) {

        // <Version>
        String descriptionVersion = DOT + " " + getResources()
                .getString(R.string.fw_update_info_version, mFwVersion);
        // <Size>
        String descriptionSize = DOT + " " + getResources().getString(R.string.fw_update_info_size,
                mFwSize + " KB");

        mFwUpperLayout.setVisibility(View.VISIBLE);
        mUiStatus = currentStatus;
        switch (currentStatus) {
            case UI_STATUS_SOFTWARE_AVAILABLE:
                // <Title>
                String title = getResources().getString(R.string.fw_update_available);

                // <Sub title>
                String subTitle = getResources()
                        .getString(R.string.fw_update_available_description);

                setUiStatusLayout(title, subTitle);
                setUiPercentLayout(false, 0);
                setUiInformationLayout(descriptionVersion, descriptionSize);
                setUiDescriptionLayout(true);
                mUpdateLayout.setVisibility(View.VISIBLE);

                mUpdateBtn.setVisibility(View.VISIBLE);
                mUpdateBtn.setEnabled(true);
                mDoneBtn.setVisibility(View.GONE);
                break;

            case UI_STATUS_SOFTWARE_DOWNLOADING:
                // <Title>
                title = getResources().getString(R.string.fw_update_progress);

                setUiStatusLayout(title, null);
                setUiPercentLayout(true, currentPercent);
                setUiInformationLayout(descriptionVersion, descriptionSize);
                setUiDescriptionLayout(true);
                // In the downloading state the update layout is hidden, and the button visibility
                // set earlier stays as it was.
                mUpdateLayout.setVisibility(View.GONE);

                break;

            case UI_STATUS_SOFTWARE_FINISHED:
                // <Title>
                title = getResources().getString(R.string.fw_update_successful);

                setUiStatusLayout(title, null);
                setUiPercentLayout(false, 0);
                setUiInformationLayout(descriptionVersion, descriptionSize);
                setUiDescriptionLayout(true);
                mUpdateLayout.setVisibility(View.VISIBLE);
                mUpdateBtn.setVisibility(View.GONE);
                mDoneBtn.setVisibility(View.VISIBLE);
                mDoneBtn.setEnabled(true);
                break;

            case UI_STATUS_SOFTWARE_UP_TO_DATE:
                // <Title>
                title = getResources().getString(R.string.fw_update_up_to_date);

                setUiStatusLayout(title, null);
                setUiPercentLayout(false, 0);

                // Up to date shows the earphone's own version from the first entry of
                // getFwVersionInfo rather than the server version; without that info the server
                // version line is used.
                if(mFwUpdater != null && mFwUpdater.getFwVersionInfo() != null) {
                    SLog.d(TAG, "UI_STATUS_SOFTWARE_UP_TO_DATE current fw version = "
                            + mFwUpdater.getFwVersionInfo().get(0).version);

                    // The "0x" prefix is removed, and a 7-character result gets a leading zero, so
                    // "1234567" becomes "01234567".
                    String version = mFwUpdater.getFwVersionInfo().get(0).version.replace("0x", "");

                    // check version format
                    if(version.length() == 7) {
                        version = "0" + version;
                    }

                    String currentVersion = DOT + " " + getResources()
                            .getString(R.string.fw_update_info_current_version, version);
                    setUiInformationLayout(currentVersion, null);
                } else {
                    setUiInformationLayout(descriptionVersion, null);
                }

                // The size line and the notes are hidden in this state because no download is
                // offered.
                setUiDescriptionLayout(false);
                mUpdateLayout.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    /**
     * A null subtitle hides the subtitle view with INVISIBLE, so it keeps its space in the layout.
     */
    private void setUiStatusLayout(String title, String subTitle) {
        // <Title>
        mStatusTitle.setText(title);

        // <Sub title>
        if (subTitle != null) {
            mStatusSubTitle.setText(subTitle);
        } else
            mStatusSubTitle.setVisibility(View.INVISIBLE);
    }

    /**
     * The bar and percent text are both shown with the given value, or both hidden while keeping
     * their space; for example, 55 sets the bar to 55 and the text to "55%".
     */
    private void setUiPercentLayout(boolean isProgress, int currentPercent) {
        if (isProgress) {
            mStatusProgress.setVisibility(View.VISIBLE);
            mStatusProgress.setProgress(currentPercent);
            mStatusProgressPercent.setVisibility(View.VISIBLE);
            String progress = currentPercent + "%";
            mStatusProgressPercent.setText(progress);
        } else {
            mStatusProgress.setVisibility(View.INVISIBLE);
            mStatusProgressPercent.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A null size removes the size line with GONE, which collapses its space.
     */
    private void setUiInformationLayout(String descriptionVersion, String descriptionSize) {
        mInformationVersion.setText(descriptionVersion);
        if (descriptionSize != null)
            mInformationSize.setText(descriptionSize);
        else
            mInformationSize.setVisibility(View.GONE);
    }

    private void setUiDescriptionLayout(boolean isAvailable) {
        if (isAvailable) {
            mInformationDescriptionLayout.setVisibility(View.VISIBLE);
            mInformationDesc.setText(buildDescription(mFwDescription));
        }
        else
            mInformationDescriptionLayout.setVisibility(View.GONE);
    }

    /**
     * Reads the entries under the keys "0" up to size-1 in order, puts a bullet before each and a
     * newline between them. For example, three notes a, b, c with a Korean locale give "•b\n•c".
     */
    private String buildDescription(HashMap<String, String> mFwDescription) {
        StringBuilder sb = new StringBuilder();
        // For Korean, the first entry is skipped
        int start = 0;
        if (mCurrentLocale != null && mCurrentLocale.equals("KOR"))
            start = 1;

        for (int i = start; i < mFwDescription.size(); i++) {
            sb.append('\u2022');
            sb.append(mFwDescription.get("" + i));
            if (i != mFwDescription.size() - 1)
                sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Compares the codes case-insensitively; the last match wins, and 0 is returned when nothing
     * matches. For example, ["ENG","KOR"] with "kor" gives 1.
     */
    private int getLocaleIndex(ArrayList<String> languageList, String locale) {
        int index = 0;
        for (int i = 0; i < languageList.size(); i++) {
            if (languageList.get(i).equalsIgnoreCase(locale)) {
                index = i;
            }
        }
        return index;
    }

    /**
     * The two lists are parallel, so a position in the language list picks the note map at the
     * same position in the device list. The device list must have at least one entry.
     */
    private HashMap<String, String> getDescriptionByLocale(
            ArrayList<HashMap<String, String>> fw_note_devices,
            ArrayList<String> fw_note_languages) {

        // falls back to the first entry when no language matches
        int localeIndex = 0;
        HashMap<String, String> res = fw_note_devices.get(localeIndex);
        if (mCurrentLocale == null) {
            SLog.d(TAG, "getDescriptionByLocale - mCurrentLocale is null.");
            return res;
        } else {
            localeIndex = getLocaleIndex(fw_note_languages, mCurrentLocale);
            res = fw_note_devices.get(localeIndex);
        }
        SLog.d(TAG, "getLocaleIndex: " + localeIndex);
        SLog.d(TAG, "getDescriptionByLocale - res = " + res.toString());
        return res;
    }

    /**
     * Get the ISO3 language code of the device's current locale, in upper case.
     */
    public String getLocalLanguage(Context context) {
        // For an English locale this yields "eng", which becomes "ENG"; a Korean locale yields
        // "KOR", the value buildDescription checks for.
        Locale mLocale = context.getResources().getConfiguration().getLocales().get(0);
        String mLanguageCode = mLocale.getISO3Language();
        SLog.d(TAG,"getLocalLanguage locale: " + mLocale + " / language: " + mLanguageCode);
        return mLanguageCode.toUpperCase();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // <Update>
            case R.id.fw_update_btn:
                SLog.d(TAG, "Click update");

                // A battery below the minimum gets a notice instead of the confirmation, so the
                // update cannot start from here.
                if (isBatteryUpdatable()) {
                    makeFwUpdateAlertPopup();
                } else {
                    makeLowBatteryAlertPopup();
                }
                break;

            // <Description list>
            case R.id.fw_information_description_open_btn:
                SLog.d(TAG, "Click list open");
                actionDescriptionOpenBtn();
                break;

            // <Done>
            case R.id.fw_done_btn:
                SLog.d(TAG, "Click done");
                finish();
                break;

            default:
                break;
        }

    }

    /**
     * Opening lifts the line limit. Shrinking restores MAX_LINES only when the limit was lifted,
     * then resets the icon and the flag.
     */
    private void actionDescriptionOpenBtn() {
        SLog.d(TAG, "actionDescriptionOpenBtn - isListOpen: " + mIsListOpen);

        // Open list
        if (!mIsListOpen) {
            mInformationDesc.setMaxLines(Integer.MAX_VALUE);
            mListOpenBtn.setBackground(getDrawable(R.drawable.drawer_list_shrink));
            mIsListOpen = true;
        }
        // Shrink list
        else {
            if (mInformationDesc.getMaxLines() == Integer.MAX_VALUE) {
                mInformationDesc.setMaxLines(MAX_LINES);
            }
            mListOpenBtn.setBackground(getDrawable(R.drawable.drawer_list_open));
            mIsListOpen = false;
        }
    }

    /**
     * The OK button only closes the popup; the screen and the update button stay, so the user can
     * charge and try again.
     */
    private void makeLowBatteryAlertPopup() {
        SLog.d(TAG, "makeLowBatteryAlertPopup");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.fw_update_low_battery_dialog_title));
        builder.setMessage(getResources().getString(R.string.fw_update_low_battery_dialog_content,
                MIN_BATTERY_LEVEL_FOR_UPDATE));

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
            }
        });

        AlertDialog message = builder.create();
        message.show();
    }

    private void makeFwUpdateAlertPopup() {
        SLog.d(TAG, "makeFwUpdateAlertPopup");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.fw_update_alert_dialog_title));
        // The confirmation text depends on CommonUtils.isSupportSemApi: on devices where it
        // returns true the permission prompt is not expected, and the message says so.
        boolean isSamsungPhone = CommonUtils.isSupportSemApi(mContext);

        if(isSamsungPhone) {
            SLog.d(TAG, "No permission pop-up case");
            builder.setMessage(getString(R.string.fw_update_alert_dialog_content_for_samsung));
        } else {
            SLog.d(TAG, "Permission pop-up case : other company");
            builder.setMessage(getString(R.string.fw_update_alert_dialog_content));
        }

        builder.setCancelable(true);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                // The button is disabled and hidden before startUpdate so it cannot be pressed
                // again; progress then arrives through the listener's onStart, onProgress and
                // onEnd.
                mUpdateBtn.setEnabled(false);
                mUpdateBtn.setVisibility(View.GONE);
                mFwUpdater.startUpdate();
            }
        });

        AlertDialog message = builder.create();
        message.show();
    }

    private boolean isBatteryUpdatable() {
        BatteryManager batteryManager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
        // The capacity property is a percentage: 14 is refused and 15 is accepted.
        int currentLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

        SLog.d(TAG, "isBatteryUpdatable - current level: " + currentLevel);
        return (currentLevel >= MIN_BATTERY_LEVEL_FOR_UPDATE);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes the screen rather than opening a parent activity.
        if (item.getItemId() == android.R.id.home) {
            SLog.d(TAG, "Click back");
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Register local service receiver
    private void registerServiceLocalBroadcast() {
        SLog.d(TAG, "registerServiceLocalBroadcast");
        // A receiver kept through a pause while flashing is not registered twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastEventReceiver);
        // The receiver is keyed to the single LOCAL_INTENT_FILTER action; the events inside it are
        // told apart in onReceive.
        LocalBroadcastManager.getInstance(this).registerReceiver((mLocalBroadcastEventReceiver),
                new IntentFilter(LocalBroadcastConfig.LOCAL_INTENT_FILTER));
    }

    // unregister local service receiver
    private void unregisterServiceLocalBroadcast() {
        // Called from onPause only when not flashing, and always from onDestroy.
        SLog.d(TAG, "unregisterServiceLocalBroadcast");
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mLocalBroadcastEventReceiver);
    }
}
