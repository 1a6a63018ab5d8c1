/*
 * Shows the main menu for the connected earphone once the terms are agreed, and otherwise hands
 * off to the welcome screen. onCreate builds a RecyclerView menu from the connected model's
 * feature list. updateUi then sets the update item's enabled state and attaches headset listeners,
 * and it runs on every resume and on the local headset-manager-ready and earphone-detached
 * broadcasts. Listeners are registered whenever a connected headset manager differs from the last
 * one listened to, and onDestroy removes them. A tap maps the adapter's item id to a menu
 * constant, and handleSelectMenu starts the matching screen.
 */
package com.sec.android.usb.audio.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.sec.android.usb.audio.BuildConfig;
import com.sec.android.usb.audio.R;
import com.sec.android.usb.audio.application.SecTypeCEarphone;
import com.sec.android.usb.audio.db.data.SettingDbBq;
import com.sec.android.usb.audio.db.feature.FeatureManager;
import com.sec.android.usb.audio.db.feature.FeatureTable;
import com.sec.android.usb.audio.db.feature.HeadsetModel;
import com.sec.android.usb.audio.db.feature.PhoneProductTable;
import com.sec.android.usb.audio.eventhandler.ANCStatusEventHandler;
import com.sec.android.usb.audio.eventhandler.BaseEventHandler;
import com.sec.android.usb.audio.eventhandler.BinauralRecordingStatusEventHandler;
import com.sec.android.usb.audio.eventhandler.ConnectionStatusEventHandler;
import com.sec.android.usb.audio.function.HeadsetManager;
import com.sec.android.usb.audio.service.DeviceChecker;
import com.sec.android.usb.audio.service.LocalBroadcastConfig;
import com.sec.android.usb.audio.ui.component.listview.CustomListItem;
import com.sec.android.usb.audio.ui.component.listview.CustomListViewAdapter;
import com.sec.android.usb.audio.ui.component.listview.ItemClickSupport;
import com.sec.android.usb.audio.util.SLog;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * Menu item ids, stored in each CustomListItem; the click listener casts the adapter's
     * getItemId result back to one of these for handleSelectMenu.
     */
    private static final int MENU_ID_NONE = 0;
    private static final int MENU_ID_NOISE_CANCELLING = 1;
    private static final int MENU_ID_EARPHONE_UPDATE  = 2;
    private static final int MENU_ID_ABOUT_APP = 3;
    private static final int MENU_ID_USER_MANUAL = 4;

    /**
     * Request code sent with the storage permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_READ_STORAGE = 1000;
    private static final String READ_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * Feature codes for the connected model, set in initUi and read again by createEventHandler,
     * so listener setup depends on initUi having run first.
     */
    private ArrayList<Integer> mFeatureList;

    private ArrayList<BaseEventHandler> mEventHandlerList;

    /**
     * Starts as UNKNOWN_DEVICE and is refreshed by initUi and updateUi; onDestroy reads it to
     * decide on adapter teardown.
     */
    private HeadsetModel mEarphoneModel = HeadsetModel.UNKNOWN_DEVICE;
    private HeadsetManager mHeadsetManager;
    /**
     * The headset manager that listeners were last registered on, compared by reference in
     * updateUi to avoid registering twice on the same manager.
     */
    private HeadsetManager mListenedHeadsetManager;

    private RecyclerView mMenuRecyclerView = null;
    private LinearLayoutManager mLinearLayoutManager = null;
    private CustomListViewAdapter mMenuListAdapter = null;
    private DividerItemDecoration mDividerItemDecoration;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SLog.d(TAG, "onCreate app version : " + BuildConfig.VERSION_NAME);
        // The agreement flag is written by WelcomeActivity when its agree button is pressed.
        boolean isTncAgreed = SettingDbBq.getIsTncAgreed(this);
        SLog.d(TAG, "isTncAgreed : " + isTncAgreed);
        if (!isTncAgreed) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            // Returning skips all UI setup. After finish() in onCreate the activity goes straight
            // to onDestroy, where the null mHeadsetManager and the UNKNOWN_DEVICE default of
            // mEarphoneModel keep both branches away from the unset views.
            finish();
            return;
        }

        // The support action bar is null under a no-action-bar theme.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // permission for reading external storage
        if (ContextCompat.checkSelfPermission(this, READ_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous, and the layout is built below whatever the user
            // answers.
            ActivityCompat.requestPermissions(this, new String[] { READ_PERMISSION }, PERMISSION_REQUEST_READ_STORAGE);
        } else {
            SLog.d(TAG, "read storage permission was granted");
        }

        setContentView(R.layout.activity_winner_bundle_main);
        initUi();
    }

    private void initUi(){
        mEarphoneModel = SecTypeCEarphone.getInstance().getConnectedEarphoneModel();
        // Within this class, ANC_ON_OFF adds the noise cancelling item and ANC listener, and
        // STEREO_MIC_ON_OFF adds the binaural recording listener.
        mFeatureList = FeatureManager.getFeatureList(mEarphoneModel, PhoneProductTable.GENERAL);
        SLog.d(TAG, "initUi, EarphoneModel : " +  mEarphoneModel + ", FeatureList : " + mFeatureList);

        mMenuRecyclerView = (RecyclerView) findViewById(R.id.generic_menu_listview);
        mLinearLayoutManager = new LinearLayoutManager(this);
        mMenuRecyclerView.setLayoutManager(mLinearLayoutManager);
        mDividerItemDecoration = new DividerItemDecoration(mMenuRecyclerView.getContext(),
                mLinearLayoutManager.getOrientation());
        mMenuRecyclerView.addItemDecoration(mDividerItemDecoration);

        ArrayList<CustomListItem> menuList = new ArrayList<CustomListItem>();
        // The noise cancelling item appears only for a known model whose features include
        // ANC_ON_OFF, and its switch starts from the stored ANC setting.
        if (mEarphoneModel != HeadsetModel.UNKNOWN_DEVICE){
            if (mFeatureList.contains(FeatureTable.ANC_ON_OFF)){
                SLog.d(TAG, "initConnectedUi ANC_ON_OFF");
                boolean ancEnabled = SettingDbBq.getAncEnabled(getApplicationContext());
                menuList.add(new CustomListItem(MENU_ID_NOISE_CANCELLING,
                        CustomListViewAdapter.ITEM_TYPE_TEXT_WITH_SUMMARY_SWITCH,
                        getString(R.string.noise_cancelling), getString(R.string.noise_cancelling_summary), ancEnabled, true));
            }
        }
        //Earphone SW Update item
        menuList.add(new CustomListItem(MENU_ID_EARPHONE_UPDATE, CustomListViewAdapter.ITEM_TYPE_TEXT,
                getString(R.string.earphone_sw_update), true));
        // The app name is formatted into the about string, so the item reads as about this app by
        // name.
        menuList.add(new CustomListItem(MENU_ID_ABOUT_APP, CustomListViewAdapter.ITEM_TYPE_TEXT,
                getResources().getString(R.string.about_app,
                        getResources().getString(R.string.app_name)), true));

        mMenuListAdapter = new CustomListViewAdapter(this, menuList);

        // Set Listener
        ItemClickSupport.addTo(mMenuRecyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView parent, int position, View v) {
                // Taps always pass false as the switch state, which handleSelectMenu only logs.
                int menu_id = (int)mMenuListAdapter.getItemId(position);
                handleSelectMenu(menu_id, false);
            }
        });

        mMenuRecyclerView.setAdapter(mMenuListAdapter);
        // Runs last because updateUi walks mMenuListAdapter, which is only set just above, and so
        // the update item's state is right before the first display.
        updateUi();
    }

    /**
     * Sets the update item's enabled state from the current connection. It runs on every resume
     * and when the headset manager is ready or the earphone is detached.
     */
    private void updateUi() {
        SLog.d(TAG, "updateUi()");
        mEarphoneModel = SecTypeCEarphone.getInstance().getConnectedEarphoneModel();
        mHeadsetManager = SecTypeCEarphone.getInstance().getHeadsetManager();
        // Listeners go to each headset manager once, as soon as its headset is connected.
        if (mHeadsetManager != null && mHeadsetManager != mListenedHeadsetManager
                && mHeadsetManager.isHeadsetConnected()) {
            mListenedHeadsetManager = mHeadsetManager;
            createEventHandler();
        }
        SLog.d(TAG, "EarphoneModel : " +  mEarphoneModel);

        // With a known model and USB permission, the update item is enabled only when a headset
        // manager exists and has a firmware updater; otherwise this loop leaves the item as it
        // was.
        if ((mEarphoneModel != HeadsetModel.UNKNOWN_DEVICE) && (DeviceChecker.hasUsbPermission(this))) {
            for (int i = 0; i < mMenuListAdapter.getItemCount(); i++) {
                if (mMenuListAdapter.getList().get(i).getId() == MENU_ID_EARPHONE_UPDATE
                        && mHeadsetManager != null) {
                    if (mHeadsetManager.getFwUpdater() == null) {
                        SLog.d(TAG, "updateUi() MENU_ID_EARPHONE_UPDATE FwUpdater is null");
                    } else {
                        mMenuListAdapter.getList().get(i).setEnabled(true);
                    }
                }
            }
        }else{
            // For example, after an earphone-detached broadcast the model reads as UNKNOWN_DEVICE,
            // so this branch disables the update item.
            for (int i=0; i< mMenuListAdapter.getItemCount(); i++){
                if(mMenuListAdapter.getList().get(i).getId() == MENU_ID_EARPHONE_UPDATE){
                    mMenuListAdapter.getList().get(i).setEnabled(false);
                }
            }
        }
        // A single refresh after either branch redraws every item whose enabled flag changed.
        mMenuListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SLog.d(TAG, "onResume");
        // updateUi runs before the receiver is registered, which catches up on any ready or
        // detached events missed while paused.
        updateUi();
        // Add Local Broadcast Event Receiver for Service Event
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastEventReceiver,
                new IntentFilter(LocalBroadcastConfig.LOCAL_INTENT_FILTER));
    }

    @Override
    protected void onPause() {
        SLog.d(TAG,"onPause");
        // Paired with the registration in onResume, so broadcasts are handled only while the
        // screen is resumed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastEventReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        SLog.d(TAG, "onDestroy");
        super.onDestroy();
        // Unregisters only while the current manager reports a connected headset; the handlers
        // come from the list built by createEventHandler.
        if (mHeadsetManager != null && mHeadsetManager.isHeadsetConnected()) {
            destroyEventHandler();
        }
        // Adapter teardown happens only for EARPHONE_BQ; detaching the adapter from the
        // RecyclerView follows the adapter's destroy call.
        if(mEarphoneModel == HeadsetModel.EARPHONE_BQ) {
            mMenuListAdapter.destroy();
            mMenuListAdapter = null;
            mMenuRecyclerView.setAdapter(null);
        }
        mHeadsetManager = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action closes this screen
        if (item.getItemId() == android.R.id.home) {
            // The home or up action finishes the screen, and the result still comes from the
            // superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        SLog.d(TAG, "onBackPressed");
        super.onBackPressed();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant is only logged; a denial changes nothing on this screen.
        if (requestCode == PERMISSION_REQUEST_READ_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SLog.d(TAG, "onRequestPermissionsResult, permission is granted");
            }
        }
    }

    private void createEventHandler() {
        SLog.d(TAG, "createEventHandler is called");

        // A new list replaces any earlier one, and it holds every handler registered here so
        // destroyEventHandler can unregister each one.
        mEventHandlerList = new ArrayList<>();
        ConnectionStatusEventHandler connectionStatusEventHandler = new ConnectionStatusEventHandler();
        mEventHandlerList.add(connectionStatusEventHandler);
        // The connection listener is registered for every model and only logs.
        mHeadsetManager.registListener(connectionStatusEventHandler, new ConnectionStatusEventHandler.ConnectionStatusEventListener() {
            @Override
            public void connected() {
                SLog.d(TAG, "createEventHandler ConnectionStatusEvent connected");
            }

            @Override
            public void disconnected() {
                SLog.d(TAG, "createEventHandler ConnectionStatusEvent disconnected");
            }
        });

        // register ANC listener
        if (mFeatureList.contains(FeatureTable.ANC_ON_OFF)){
            ANCStatusEventHandler ancStatusEventHandler = new ANCStatusEventHandler();
            mEventHandlerList.add(ancStatusEventHandler);
            mHeadsetManager.registListener(ancStatusEventHandler, new ANCStatusEventHandler.ANCStatusEventListener() {
                @Override
                public void enabled() {
                    SLog.d(TAG, "createEventHandler ANCStatusEvent enabled");
                    if (mMenuListAdapter != null){
                        mMenuListAdapter.setSwitchState(MENU_ID_NOISE_CANCELLING, true);
                    }
                }

                @Override
                public void disabled() {
                    SLog.d(TAG, "createEventHandler ANCStatusEvent disabled");
                    if (mMenuListAdapter != null){
                        mMenuListAdapter.setSwitchState(MENU_ID_NOISE_CANCELLING, false);
                    }
                }
            });
        }

        // register Binaural Recording listener
        if (mFeatureList.contains(FeatureTable.STEREO_MIC_ON_OFF)){
            BinauralRecordingStatusEventHandler binauralRecordingStatusEventHandler = new BinauralRecordingStatusEventHandler();
            mEventHandlerList.add(binauralRecordingStatusEventHandler);
            mHeadsetManager.registListener(binauralRecordingStatusEventHandler, new BinauralRecordingStatusEventHandler.BinauralRecordingStatusEventListener() {
                @Override
                public void enabled() {
                    SLog.d(TAG, "createEventHandler BinauralRecordingStatusEvent enabled");
                }

                @Override
                public void disabled() {
                    SLog.d(TAG, "createEventHandler BinauralRecordingStatusEvent disabled");
                }
            });
        }
    }

    private void destroyEventHandler() {
        SLog.d(TAG, "destroyEventHandler");
        // Unregisters from mHeadsetManager, the manager current at the time of the call.
        if (mEventHandlerList != null && mEventHandlerList.size() > 0) {
            for (int i =0 ; i<mEventHandlerList.size() ; i++) {
                mHeadsetManager.unregistListener(mEventHandlerList.get(i));
            }
        }
    }

    /**
     * Ids without a case, MENU_ID_NOISE_CANCELLING among them, do nothing when tapped.
     */
    private void handleSelectMenu(int menu_id, boolean switch_state) {
        SLog.d(TAG, "MENU selected isOn=" + switch_state);
        switch (menu_id) {
            case MENU_ID_EARPHONE_UPDATE:
                Intent updateIntent = new Intent(this, FwUpdateActivity.class);
                startActivity(updateIntent);
                break;
            case MENU_ID_ABOUT_APP:
                Intent aboutIntent = new Intent(this, AboutActivity.class);
                startActivity(aboutIntent);
                break;
            case MENU_ID_USER_MANUAL:
                // Hands a fixed web address to whichever app handles ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.vendor.example"));
                startActivity(intent);
                break;
        }
    }

    // Listener for Local Broadcast Event
    private BroadcastReceiver mLocalBroadcastEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0.
            int event = intent.getIntExtra(LocalBroadcastConfig.MESSAGE_KEY, 0);
            SLog.d(TAG, "LocalBroadcastEventReceiver onReceive event = " + event);
            switch (event) {
                // Both events re-run updateUi, which re-reads the model and manager and may attach
                // listeners to a newly ready manager.
                case LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_HEADSET_MANAGER_READY:
                case LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_EARPHONE_DETACHED:
                    updateUi();
                    break;
                default:
                    break;
            }
        }
    };
}
