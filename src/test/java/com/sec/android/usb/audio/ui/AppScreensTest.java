/*
 * Robolectric tests of the app's screens. They cover the first-start agreement flow, the main menu
 * and About screen without an earphone, and the menu list adapter's switch state across binding
 * and scrolling. The host harness starts the launcher activity, taps views, and follows the
 * activities the app starts. The row helper is static so other tests, such as the earphone tests,
 * can find a menu row by its title. Each test ends by destroying the activities and resetting the
 * lifecycle statics.
 */
package com.sec.android.usb.audio.ui;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.sec.android.usb.audio.R;
import com.sec.android.usb.audio.db.data.SettingDbBq;
import com.sec.android.usb.audio.host.AppHost;
import com.sec.android.usb.audio.ui.component.listview.CustomListItem;
import com.sec.android.usb.audio.ui.component.listview.CustomListViewAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    private Application app;
    private AppHost host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new AppHost(app);
    }

    @After
    public void tearDown() throws Exception {
        host.finishAll();
        AppHost.resetLifecycle();
    }

    /** The menu row whose title is the given text. */
    public static View row(Activity main, String title) {
        RecyclerView list = main.findViewById(R.id.generic_menu_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.main_text)).getText().toString().equals(title)) {
                return row;
            }
        }
        // AssertionError fails the test like a failed assert, with the screen text included to
        // show what was there instead.
        throw new AssertionError("no row " + title + " in " + AppHost.describe(main));
    }

    @Test
    public void firstStartAsksForTheAgreementAndTheNextStartDoesNot() throws Exception {
        Activity welcome = host.start();
        assertTrue(welcome instanceof WelcomeActivity);

        TextView link = welcome.findViewById(R.id.welcome_eula_text);
        ClickableSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class);
        // The first clickable span in the welcome text opens the licence. follow then picks up the
        // activity it started.
        spans[0].onClick(link);
        Activity eula = host.follow();
        assertTrue(eula instanceof EndUserLicenseActivity);
        String licence = ((TextView) eula.findViewById(R.id.eula_content)).getText().toString();
        // The licence is assembled from several string resources; it must start with the first one
        // and end with the last.
        assertTrue(licence.startsWith(app.getString(R.string.eula_01)));
        assertTrue(licence.endsWith(app.getString(R.string.eula_detail_16)));
        // The pieces keep the spaces between their sentences.
        assertTrue(licence.startsWith("End User Licence Agreement. Read this agreement"));
        assertTrue(licence.contains("1. Licence. You may use the software on devices you own or control, only together"));

        // Back returns to the welcome screen, whose agree button leads to the menu and stores the
        // agreement.
        welcome = host.back();
        Activity main = host.tap(welcome.findViewById(R.id.welcome_agree_btn));
        assertTrue(main instanceof MainActivity);
        assertTrue(SettingDbBq.getIsTncAgreed(app));

        // After all activities are destroyed, a new start skips the welcome screen because the
        // agreement is stored.
        host.finishAll();
        assertTrue(host.start() instanceof MainActivity);
    }

    @Test
    public void mainMenuOffersTheUpdateOnlyWithAnEarphoneAndOpensAbout() throws Exception {
        SettingDbBq.setIsTncAgreed(app, true);
        Activity main = host.start();

        View update = row(main, "Earphone SW update");
        // The update row stays disabled with no earphone plugged in. A tap goes through the touch
        // path, which a disabled view ignores, so the menu stays in front.
        assertFalse(update.isEnabled());
        assertTrue(host.tap(update) instanceof MainActivity);

        Activity about = host.tap(row(main, "About USB-C Earphone"));
        assertTrue(about instanceof AboutActivity);
        assertEquals("USB-C Earphone", ((TextView) about.findViewById(R.id.app_name)).getText().toString());
        assertEquals("Version 1.1.14", ((TextView) about.findViewById(R.id.version)).getText().toString());
        // Without that maker's phone, About runs no update check.
        assertEquals(View.GONE, about.findViewById(R.id.about_clock_progress).getVisibility());

        assertTrue(host.tap(about.findViewById(R.id.open_source_licences_in_lower_layout)) instanceof OpenSourceLicenseActivity);
        about = host.back();
        // performClick bypasses the host's tap, so follow is called to start the licence activity
        // it asked for.
        about.findViewById(R.id.open_source_licences).performClick();
        assertTrue(host.follow() instanceof OpenSourceLicenseActivity);
    }

    /**
     * The menu's switch rows (the ANC row's kind), many of them in a short list: a state set
     * before any row is bound is kept, and a scrolled-away row's state reaches no other row.
     */
    @Test
    public void switchRowsKeepTheirStateBeforeBindingAndAfterScrolling() {
        List<CustomListItem> rows = new ArrayList<>();
        // Thirty rows overflow a 300-pixel-high list, so most are unbound at any time and rows
        // must be recycled.
        for (int id = 0; id < 30; id++) {
            rows.add(new CustomListItem(id, 1, "Row " + id, "", false, true));
        }
        CustomListViewAdapter adapter = new CustomListViewAdapter(app, rows);
        // Row 29 is not bound yet here. Its state must still be kept, then set back to off before
        // the list is shown.
        adapter.setSwitchState(29, true);
        assertTrue(adapter.getSwitchState(29));
        adapter.setSwitchState(29, false);

        Activity screen = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        list.setAdapter(adapter);
        screen.setContentView(list, new ViewGroup.LayoutParams(400, 300));
        AppHost.idle();
        // Forty scrolls of 100 pixels go well past the end, leaving only the last rows attached,
        // row 29 among them.
        for (int step = 0; step < 40; step++) {
            list.scrollBy(0, 100);
        }
        AppHost.idle();
        // Rows 0 to 24 are switched on after scrolling. Every attached switch must stay off, so no
        // state from those rows reaches a recycled row.
        for (int id = 0; id < 25; id++) {
            adapter.setSwitchState(id, true);
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            assertFalse(((Switch) list.getChildAt(i).findViewById(R.id.list_item_switch)).isChecked());
        }
    }
}
