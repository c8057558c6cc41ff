/*
 * Checks the splash start-up path: a first launch under the ja qualifier, later launches that
 * check the version, recovery when items are already stored, failures from a refused session or a
 * stopped server, and devices without a usable id. Each test starts the splash activity with the
 * launcher intent, then follows next() or the dialog that appears. Tests that change shared server
 * state restore it in finally blocks, so later tests see the usual server.
 */
package tv.calriza.kyawasta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tv.calriza.kyawasta.db.ItemDao;
import tv.calriza.kyawasta.db.SeriesDao;
import tv.calriza.kyawasta.util.Common;

public class StartupTest extends AppTestSupport {

    @Test
    @Config(qualifiers = "ja")
    public void firstLaunchRegistersDownloadsAndOpensTop() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        assertNotNull(splash.findViewById(R.id.splash_img));

        // next yields the top screen directly, and the splash finishes itself.
        Activity top = next(splash);
        assertTrue(top instanceof TopActivity);
        assertTrue(splash.isFinishing());
        // A first launch stores a session, sets init and saves five series.
        assertFalse(Common.getPreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.sess", "").isEmpty());
        assertTrue(Common.getPreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.init", false));
        assertEquals(5, new SeriesDao(mApp).findAll().size());
        // the images come through the zip whole
        assertArrayEquals(Files.readAllBytes(new File("stubs/series/3/stamp_2.png").toPath()),
                new ItemDao(mApp).findBySeries("3").get(1).item_1);
        // GCM registration was asked for
        Intent gcm = shadowOf(mApp).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", gcm.getAction());
        assertEquals(GCMIntentService.class.getName(), gcm.getComponent().getClassName());
    }

    @Test
    public void laterLaunchChecksTheVersion() throws Exception {
        startApp();
        // The second start counts as a later launch; with the server's version unchanged it
        // reaches the top screen.
        assertTrue(startApp() instanceof TopActivity);

        // A higher server version makes the splash show the update dialog; waitFor polls because
        // the dialog appears only after the check answers.
        sServer.currentVersion = "2.0";
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof SplashActivity.UpdateConfirmDialog);
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_market).performClick();
            Intent market = shadowOf(splash).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertEquals(Common.URL_MARKET, market.getDataString());
            assertTrue(splash.isFinishing());
        } finally {
            // Restored so that later tests see the usual version again.
            sServer.currentVersion = "1.0";
        }
    }

    @Test
    public void storedItemsCountAsAFinishedInit() throws Exception {
        startApp();
        // init is false but the series are already stored, and start-up still reaches the top
        // screen and sets init again.
        Common.savePreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.init", false);
        assertTrue(startApp() instanceof TopActivity);
        assertTrue(Common.getPreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.init", false));

        Common.savePreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.init", false);
        // Clearing the session as well makes start-up fetch again, and the series count stays at
        // five.
        Common.savePreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.sess", "");
        assertTrue(startApp() instanceof TopActivity);
        assertEquals(5, new SeriesDao(mApp).findAll().size());
    }

    @Test
    public void startupFailureShowsTheInitError() throws Exception {
        // a session that the server refuses: the downloads fail
        Common.savePreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.sess", "unknown");
        assertInitError(Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get());
        // The failure leaves init false and no series stored; init is read with a default of true,
        // so a missing value would also fail.
        assertFalse(Common.getPreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.init", true));
        assertEquals(0, new SeriesDao(mApp).findAll().size());

        // no server
        Common.savePreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.sess", "");
        sServer.stop();
        // The finally block restarts the server even when the assertion fails.
        try {
            assertInitError(Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get());
        } finally {
            startServer();
        }
    }

    private void assertInitError(Activity splash) throws Exception {
        // Polls until the dialog both exists and is showing, because the error comes only after
        // the network attempt.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.dialog_init_error_title), shadowOf(dialog).getTitle());
        // Confirming finishes the splash without starting another screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void deviceWithoutIdIsNotSupported() throws Exception {
        TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        // A null id, an empty id and the all-zero id are each refused with the boot error; reset
        // clears the dialog so that each pass reads its own.
        for (String id : new String[] {null, "", "000000000000000"}) {
            shadowOf(tm).setDeviceId(id);
            Activity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(splash.getString(R.string.dialog_boot_error_title), shadowOf(dialog).getTitle());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(splash.isFinishing());
            ShadowAlertDialog.reset();
        }
        // No session is stored in any of these cases.
        assertEquals("", Common.getPreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.sess", ""));
    }
}
