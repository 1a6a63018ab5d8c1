/*
 * Shows an about screen with the app name, version, open-source licence buttons and, on devices
 * that pass two CommonUtils checks, an update-check status. onCreate binds the views, wires the
 * clicks, and then either starts a check through AppUpdateChecker or hides the update views. The
 * registered listener passes each result to checkForUpdatesCompleted, which stores it in
 * mCheckingStatus and sets the notice text and the button. The update button reads that shared
 * status to choose between retrying and handing off to AppUpdateChecker. setOrientationLayout
 * sizes the spacers and switches between portrait and landscape arrangements, and all text sizes
 * are capped against the system font scale.
 */
package com.sec.android.usb.audio.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.android.usb.audio.BuildConfig;
import com.sec.android.usb.audio.R;
import com.sec.android.usb.audio.util.AppUpdateChecker;
import com.sec.android.usb.audio.util.CommonUtils;
import com.sec.android.usb.audio.util.SLog;

public class AboutActivity extends AppCompatActivity {

    private static final String TAG = "AboutActivity";

    /**
     * Result codes passed to onUpdateCheckCompleted. Code 0 has no case of its own in
     * checkForUpdatesCompleted, so it shows the latest-version text like any unknown code.
     */
    private static final int CHECKING_STATE_APP_NOT_REGISTERED = 0;
    private static final int CHECKING_STATE_APP_LATEST_VERSION = 1;
    private static final int CHECKING_STATE_APP_UPDATE_AVAILABLE = 2;
    private static final int CHECKING_STATE_NO_NETWORK = 3;
    private static final int CHECKING_STATE_CODE_NOT_REQUESTED = 4;

    private LinearLayout mAboutClockLayout;
    private LinearLayout mAppInfoView;
    private LinearLayout mUpperLayout;
    private LinearLayout mLowerLayout;
    private LinearLayout mWebLinkView;
    private TextView mVersionText;
    private ProgressBar mProgressBar;
    private TextView mAvailableText;
    private CommonAddButton mUpdateButton;
    private View mEmptyTop;
    private View mEmptyMiddle;
    private View mEmptyBottom;
    private Button mOpenSource;
    private Button mOpenSourceInLower;

    private final String KEY_UPDATE_STATE = "update_state";
    /**
     * Starts at the latest-version code, so the button handler takes the hand-off branch until a
     * check reports no network. onSaveInstanceState writes it to the bundle under
     * KEY_UPDATE_STATE.
     */
    private int mCheckingStatus = CHECKING_STATE_APP_LATEST_VERSION;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SLog.d(TAG, "onCreate()");
        // requestWindowFeature must run before setContentView, or the platform throws. The support
        // action bar is then given an empty title and an up arrow.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            actionBar.setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.fw_bg_color)));
        }

        mAboutClockLayout = (LinearLayout) findViewById(R.id.about_entire_layout);
        mAppInfoView = (LinearLayout) findViewById(R.id.app_info_layout);
        mUpperLayout = (LinearLayout) findViewById(R.id.upper_layout);
        mLowerLayout = (LinearLayout) findViewById(R.id.lower_layout);
        mWebLinkView = (LinearLayout) findViewById(R.id.web_link_layout);
        mEmptyTop = findViewById(R.id.empty_view_top);
        mEmptyMiddle = findViewById(R.id.empty_view_middle);
        mEmptyBottom = findViewById(R.id.empty_view_bottom);

        mProgressBar = (ProgressBar) findViewById(R.id.about_clock_progress);
        mAvailableText = (TextView) findViewById(R.id.version_notice);
        mUpdateButton = (CommonAddButton) findViewById(R.id.version_update_button);
        // Clears all four compound drawables on the button's inner text view, so the update button
        // shows text only.
        mUpdateButton.getTextView().setCompoundDrawables(null,null,null,null);
        mOpenSource = (Button) findViewById(R.id.open_source_licences);
        mOpenSourceInLower = (Button) findViewById(R.id.open_source_licences_in_lower_layout);

        CommonUtils.setOpenSourceButtonWidth(this, mOpenSource);
        CommonUtils.setOpenSourceButtonWidth(this, mOpenSourceInLower);

        setClickListener();

        mVersionText = (TextView) findViewById(R.id.version);
        mVersionText.setText(this.getString(R.string.version) + " " + BuildConfig.VERSION_NAME);
        // An update check starts only when both CommonUtils checks pass. Otherwise the spinner,
        // notice and button are hidden, and with no check running nothing shows them again.
        if (CommonUtils.isValidSasmungDevice() && CommonUtils.isSupportSemApi(getApplicationContext())) {
            SLog.d(TAG, "onCreate() Samsung phone");
            checkForUpdatesNotCompleted();
        } else {
            SLog.d(TAG, "onCreate() Not Samsung phone");
            mProgressBar.setVisibility(View.GONE);
            mAvailableText.setVisibility(View.GONE);
            mUpdateButton.setVisibility(View.GONE);
        }
        // Layout and text sizing run last because both read view fields that are bound above.
        setOrientationLayout();
        setTextSize();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt(KEY_UPDATE_STATE, mCheckingStatus);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            SLog.d(TAG, "Click back");
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Puts the UI into its checking state (spinner on, notice and button off) before registering
     * the listener, so the spinner is up before any result can arrive. The no-network retry in the
     * button handler also calls this.
     */
    private void checkForUpdatesNotCompleted() {
        setCheckingStatus(false);
        AppUpdateChecker.setCheckForUpdatesListener(this, mStubListener);
    }

    /**
     * Created by a field initializer, so it already exists and is non-null when
     * checkForUpdatesNotCompleted registers it during onCreate. The reason argument is not used.
     */
    private AppUpdateChecker.StubListener mStubListener = new AppUpdateChecker.StubListener() {
        @Override
        public void onUpdateCheckCompleted(int result, String reason) {
            SLog.d(TAG, "onUpdateCheckCompleted result = " + result);
            checkForUpdatesCompleted(result);
        }
    };

    /**
     * Stores the result first so that the button handler sees it. setCheckingStatus(true) then
     * makes the notice and button visible, and the switch hides the button again where no action
     * applies. For example, result 2 shows the new-version text with an update button, 3 shows the
     * can't-check text with a retry button, 4 hides both, and 1, 0 or any other value shows only
     * the latest-version text. Layout is redone because the set of visible views has changed.
     */
    private void checkForUpdatesCompleted(int result) {
        mCheckingStatus = result;
        setCheckingStatus(true);
        switch (result) {
            case CHECKING_STATE_APP_UPDATE_AVAILABLE:
                mAvailableText.setText(getString(R.string.new_version_is_available));
                mUpdateButton.setText(getString(R.string.update));
                mUpdateButton.setVisibility(View.VISIBLE);
                break;
            case CHECKING_STATE_NO_NETWORK:
                mAvailableText.setText(getString(R.string.cant_check_for_updates_phone));
                mUpdateButton.setText(getString(R.string.retry));
                mUpdateButton.setVisibility(View.VISIBLE);
                break;
            case CHECKING_STATE_CODE_NOT_REQUESTED:
                mAvailableText.setVisibility(View.GONE);
                mUpdateButton.setVisibility(View.GONE);
                break;
            case CHECKING_STATE_APP_LATEST_VERSION:
            default:
                mAvailableText.setText(getString(R.string.latest_version));
                mUpdateButton.setVisibility(View.GONE);
        }
        setOrientationLayout();
    }

    /**
     * With false, the spinner shows, and because the button takes the inverse of the spinner's
     * visibility, the button and the notice are both hidden. With true, the spinner goes and the
     * notice and button appear.
     */
    private void setCheckingStatus(boolean isChecked) {
        mProgressBar.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        mAvailableText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        mUpdateButton.setVisibility(
                (mProgressBar.getVisibility() != View.GONE) ? View.GONE : View.VISIBLE);
    }

    private void setClickListener() {
        mOpenSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, OpenSourceLicenseActivity.class));
            }
        });

        mOpenSourceInLower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, OpenSourceLicenseActivity.class));
            }
        });

        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no network the button checks again once a network is back, and otherwise
                // only shows a toast. Any other state hands off to AppUpdateChecker.
                if (mCheckingStatus == CHECKING_STATE_NO_NETWORK) {
                    if (CommonUtils.isConnectNetwork(getApplicationContext())) {
                        checkForUpdatesNotCompleted();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.no_network_connection),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    AppUpdateChecker.jumpToSamsungApps(AboutActivity.this);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SLog.d(TAG, "onConfigurationChanged");
    }

    private void setOrientationLayout() {
        LinearLayout.LayoutParams appInfoViewParams =
                (LinearLayout.LayoutParams) mAppInfoView.getLayoutParams();
        LinearLayout.LayoutParams webLinkViewParams =
                (LinearLayout.LayoutParams) mWebLinkView.getLayoutParams();

        boolean isPortrait = (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT);

        // Spacer heights are fractions of the display height. In portrait on a 2000 px screen, the
        // top and middle spacers get 172 px and the bottom gets 100 px. In landscape on a 1080 px
        // screen, all three get 38 px (38.88 truncated).
        double topRatio = isPortrait ? 0.086 : 0.036;
        double bottomRatio = isPortrait ? 0.05 : 0.036;
        double screenHeight = getResources().getDisplayMetrics().heightPixels;
        int sideMargin = (int) (screenHeight * topRatio);
        mEmptyTop.getLayoutParams().height = sideMargin;
        mEmptyMiddle.getLayoutParams().height = sideMargin;
        mEmptyBottom.getLayoutParams().height = (int) (screenHeight * bottomRatio);
        // Portrait stacks the sections vertically, shows the lower layout and hides the web link
        // section. Landscape places app info and web link side by side with equal weights of 5,
        // centers them, and reverses those two visibilities.
        if (isPortrait) {
            mAboutClockLayout.setOrientation(LinearLayout.VERTICAL);
            mAppInfoView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            mLowerLayout.setVisibility(View.VISIBLE);
            mWebLinkView.setVisibility(View.GONE);
        } else {
            mAboutClockLayout.setOrientation(LinearLayout.HORIZONTAL);
            appInfoViewParams.weight = 5;
            webLinkViewParams.weight = 5;
            mAppInfoView.setGravity(Gravity.CENTER);
            mUpperLayout.setGravity(Gravity.CENTER);
            mLowerLayout.setVisibility(View.GONE);
            mWebLinkView.setVisibility(View.VISIBLE);
            mWebLinkView.setGravity(Gravity.CENTER);
        }
        CommonUtils.updateListBothSideMargin(this,
                (ViewGroup) findViewById(R.id.about_entire_layout));
    }

    /**
     * Each text view gets its dimension resource size through setLargeTextSize. The availability
     * notice reuses the version text size.
     */
    private void setTextSize() {
        Context context = getApplicationContext();
        TextView appName = (TextView) findViewById(R.id.app_name);
        int textSize = getResources().getDimensionPixelSize(R.dimen.about_app_name_text_size);
        setLargeTextSize(context, appName, textSize);

        textSize = getResources().getDimensionPixelSize(R.dimen.common_update_button_text_size);
        setLargeTextSize(context, mUpdateButton.getTextView(), textSize);

        textSize = getResources().getDimensionPixelSize(R.dimen.about_version_text_size);
        setLargeTextSize(context, mVersionText, textSize);

        setLargeTextSize(context, mAvailableText, textSize);

        textSize = getResources().getDimensionPixelSize(R.dimen.about_clock_open_source_text_size);
        setLargeTextSize(context, mOpenSource, textSize);
        setLargeTextSize(context, mOpenSourceInLower, textSize);
    }

    private void setLargeTextSize(Context context, TextView textView, float defaultTextSize) {
        setTextSize(context, textView, defaultTextSize, 1.3f);
    }

    private static void setTextSize(Context context, TextView textView, float defaultTextSize,
                                    float maxLimitScale) {
        if (textView != null) {
            Configuration configuration = context.getResources().getConfiguration();
            float scale = configuration.fontScale;
            // Divides the default size by the current font scale, then multiplies by that scale
            // clamped to maxLimitScale. Below the cap the size stays the same, and above it the
            // size grows only to the cap. With fontScale 1.5 and 30 px: 30 / 1.5 * 1.3 = 26 px.
            // With fontScale 1.0 the size stays 30 px.
            float appliedScale = scale > maxLimitScale ? maxLimitScale : scale;
            setTextSize(textView, defaultTextSize / scale * appliedScale);
        }
    }

    private static void setTextSize(TextView textView, float newTextSize) {
        if (textView != null) {
            try {
                // Rounds the size up to a whole pixel and sets it in raw pixels, so the platform
                // applies no further font scaling. Any exception is only logged.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.ceil(newTextSize));
            } catch (Exception e) {
                SLog.d(TAG, "Exception setTextSize");
            }
        }
    }
}
