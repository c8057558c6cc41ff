/*
 * Checks the settings screen: the push checkbox registering and unregistering the device with the
 * server, registration being undone when the server refuses the session, the Japan-only rows, and
 * the rows that open text pages. Server-side effects are checked with waitFor, which polls until
 * the server's registration ids for the session match. runStartedServices is called after each
 * change so that the queued GCM service work runs. Every test except the one about other locales
 * runs under the ja qualifier.
 */
package tv.calriza.kyawasta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import tv.calriza.kyawasta.util.Common;
import tv.calriza.kyawasta.util.GCMRegistUtils;

public class SettingTest extends AppTestSupport {

    @Test
    @Config(qualifiers = "ja")
    public void pushBoxRegistersAndUnregistersWithTheServer() throws Exception {
        Activity top = startApp();
        // The session id stored at start-up is the key under which the server records registration
        // ids.
        String sess = Common.getPreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.sess", "");
        // start-up's registration
        runStartedServices();
        String regId = GCMRegistrar.getRegistrationId(mApp);
        waitFor(() -> sServer.getRegIds(sess).contains(regId));

        click(top, R.string.top_setting);
        SettingActivity setting = next(top);
        CheckBox box = (CheckBox) setting.findViewById(R.id.setting_push_check);
        // Push starts enabled. Unticking stores false and, once the service runs, removes the id
        // on the server and clears the local one.
        assertTrue(box.isChecked());
        box.performClick();
        assertFalse(Common.getPreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.push", true));
        runStartedServices();
        waitFor(() -> sServer.getRegIds(sess).isEmpty());
        assertEquals("", GCMRegistrar.getRegistrationId(mApp));

        // Ticking again stores true and registers again; the new id is read inside the poll
        // because it exists only after the service runs.
        box.performClick();
        assertTrue(Common.getPreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.push", false));
        runStartedServices();
        waitFor(() -> sServer.getRegIds(sess).contains(GCMRegistrar.getRegistrationId(mApp)));
    }

    @Test
    @Config(qualifiers = "ja")
    public void refusedRegistrationUnregistersAgain() throws Exception {
        // The server does not know this session and refuses the registration, and the app must
        // then unregister, which leaves an empty id.
        Common.savePreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.sess", "unknown");
        GCMRegistUtils.registGCM(mApp);
        runStartedServices();
        waitFor(() -> GCMRegistrar.getRegistrationId(mApp).equals(""));
    }

    @Test
    public void outsideJapanTheJapaneseRowsAreHiddenAndNothingRegisters() throws Exception {
        // Built without the ja qualifier: only the policy row stays visible, and no service is
        // started.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int id : new int[] {R.id.gcm_layout, R.id.info_layout, R.id.help_layout, R.id.contact_layout}) {
            assertEquals(View.GONE, setting.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, setting.findViewById(R.id.policy_layout).getVisibility());
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    @Config(qualifiers = "ja")
    public void rowsOpenTheirPages() throws Exception {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        int[] rows = {R.id.info_layout, R.id.help_layout, R.id.policy_layout, R.id.contact_layout};
        int[] titles = {R.string.info_title, R.string.help_title, R.string.policy_title, R.string.contact_title};
        // Each row opens a page whose title is the string at the same index; back finishes that
        // page before the next row is clicked.
        for (int i = 0; i < rows.length; i++) {
            setting.findViewById(rows[i]).performClick();
            Activity page = next(setting);
            assertEquals(setting.getString(titles[i]), ((TextView) page.findViewById(R.id.page_title)).getText());
            assertTrue(((TextView) page.findViewById(R.id.page_text)).getText().length() > 0);
            click(page, R.string.back);
            assertTrue(page.isFinishing());
        }
    }
}
