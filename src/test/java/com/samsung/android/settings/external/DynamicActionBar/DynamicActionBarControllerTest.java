/*
 * Checks the bundle that a DynamicActionBarController exposes and the content URI it notifies. It
 * uses a small controller subclass with a fixed key, metadata and dynamic title. The authority set
 * on the controller is the base both of the URIs in the bundle and of the change URI that an
 * observer registered for descendants receives.
 */
package com.samsung.android.settings.external.DynamicActionBar;

import android.app.Application;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;

import com.sec.android.usb.audio.R;

import com.sec.android.usb.audio.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The Settings app's view of a controller: the bundle it reads and the changes it hears of. */
@RunWith(RobolectricTestRunner.class)
public class DynamicActionBarControllerTest {

    /**
     * Test controller with key "earphone/anc", category "audio", order 3, an action button
     * labelled Update and a fixed dynamic title.
     */
    static class EarphoneController extends DynamicActionBarController implements DynamicTitle {
        @Override
        public String getKey() {
            return "earphone/anc";
        }

        @Override
        protected MetaData getMetaData() {
            // setTitle is called twice; the bundle carries the resource id from the second call,
            // so the later title wins.
            return new MetaData("audio").setOrder(3).setTitle("ignored").setTitle(R.string.app_name)
                    .setActionButton("Update");
        }

        @Override
        public boolean onActionButtonClicked() {
            return false;
        }

        @Override
        public String getDynamicTitle() {
            return "Connected";
        }
    }

    /** Each test's application is new, as in a new process: the lifecycle library's statics too. */
    @After
    public void resetLifecycle() throws Exception {
        AppHost.resetLifecycle();
    }

    @Test
    public void bundleDescribesTheControllerAndTitleChangesReachObservers() {
        EarphoneController controller = new EarphoneController();
        controller.setAuthority("com.sec.android.usb.audio.settings");

        Bundle bundle = controller.getBundle();
        assertEquals("audio", bundle.getString("com.android.settings.category"));
        assertEquals(3, bundle.getInt("com.android.settings.order"));
        assertEquals(R.string.app_name, bundle.getInt("com.android.settings.title"));
        assertEquals("Update", bundle.getString("com.android.settings.actionbutton"));
        assertEquals("earphone/anc", bundle.getString("com.android.settings.keyhint"));
        assertEquals("content://com.sec.android.usb.audio.settings", bundle.getString("com.android.settings.title_uri"));
        // No action_button_uri entry appears, although an action button label is set.
        assertFalse(bundle.containsKey("com.android.settings.action_button_uri"));

        Application app = RuntimeEnvironment.getApplication();
        final List<Uri> changes = new ArrayList<>();
        // notifyForDescendants is true, so a change on any path under the authority reaches this
        // observer.
        app.getContentResolver().registerContentObserver(Uri.parse("content://com.sec.android.usb.audio.settings"), true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changes.add(uri);
                    }
                });
        controller.notifyTitleChanged(app);
        controller.notifyActionButtonChanged(app);
        // Two notify calls produce one change: only the title notification reaches this observer.
        assertEquals(1, changes.size());
        // The slash in the key is percent-encoded as %2F, so the key stays a single path segment
        // after getDynamicTitle.
        assertEquals("content://com.sec.android.usb.audio.settings/getDynamicTitle/earphone%2Fanc", changes.get(0).toString());
        assertEquals("content://com.sec.android.usb.audio.settings", bundle.getString("com.android.settings.action_uri"));
    }
}
