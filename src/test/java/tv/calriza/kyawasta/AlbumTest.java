/*
 * Robolectric tests of the album screen, built on AppTestSupport and run against the test server.
 * Each test starts the app as a user would, then works the album's delete mode, its purchase
 * dialogs and the stamp-series download. They check the files, the preferences, the local series
 * table and what the server records. IabHelper.setPaid decides whether a purchase goes through;
 * without it the store cancels. finishBackground is called wherever an AsyncTask has to finish
 * before the checks.
 */
package tv.calriza.kyawasta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import tv.calriza.kyawasta.api.ItemDownloder;
import tv.calriza.kyawasta.billing.IabHelper;
import tv.calriza.kyawasta.db.SeriesDao;
import tv.calriza.kyawasta.db.SeriesDto;
import tv.calriza.kyawasta.util.Common;
import tv.calriza.kyawasta.util.TutorialDialog;

public class AlbumTest extends AppTestSupport {

    @Test
    public void deleteModeDeletesTheTickedFacesAndTheirFolders() throws Exception {
        // Saves f1700000000000.png to f1700000000002.png, so the album takes the ids 1700000000000
        // to 1700000000002 from these names.
        File[] faces = saveFaces(3, Color.GREEN);
        // A folder named after the app plus the second face's id, with a file inside, so deleting
        // that face must remove the folder too.
        File folder = new File(Common.getAppDir(), mApp.getString(R.string.app_name) + "1700000000001");
        assertTrue(new File(folder, "stamp.png").getParentFile().mkdirs());
        assertTrue(new File(folder, "stamp.png").createNewFile());
        Activity top = startApp();
        click(top, R.string.top_album);
        AlbumActivity album = next(top);
        // the album is full: tutorial 3, once
        assertTrue(ShadowDialog.getLatestDialog() instanceof TutorialDialog);
        ShadowDialog.reset();
        // After the dialog record is reset, a second album shows no dialog, which proves the
        // tutorial appears only once.
        Robolectric.buildActivity(AlbumActivity.class).setup();
        assertEquals(null, ShadowDialog.getLatestDialog());

        GridView grid = (GridView) album.findViewById(R.id.gridview);
        assertEquals(3, grid.getAdapter().getCount());
        album.findViewById(R.id.btn_delete_mode).performClick();
        assertEquals(View.VISIBLE, album.findViewById(R.id.btn_delete_mode_cancel).getVisibility());
        // Delete stays disabled until a face is ticked; item 1 ticks the second face.
        assertFalse(album.findViewById(R.id.btn_delete_exec).isEnabled());
        shadowOf(grid).performItemClick(1);
        assertTrue(album.findViewById(R.id.btn_delete_exec).isEnabled());
        album.findViewById(R.id.btn_delete_exec).performClick();
        // Confirms in the delete dialog; finishBackground then waits for the deletion and the
        // grid's refresh.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_btn).performClick();
        finishBackground();

        assertFalse(faces[1].exists());
        assertFalse(folder.exists());
        // Only the ticked face and its folder are removed, and the album leaves delete mode
        // afterwards.
        assertTrue(faces[0].exists() && faces[2].exists());
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(View.GONE, album.findViewById(R.id.btn_delete_exec).getVisibility());
        assertEquals(View.VISIBLE, album.findViewById(R.id.btn_delete_mode).getVisibility());
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        startApp();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        // setPaid is not called here, so the store cancels, and the waku flag and the banner stay
        // as they were.
        buy(album, R.string.waku_banner, R.id.btn_buy);
        assertEquals(album.getString(R.string.iab_cancel_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(Common.getPreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.waku", false));
        assertEquals(View.VISIBLE, album.findViewById(R.id.bunner_waku).getVisibility());

        // series 6 is not given for the asking
        ItemDownloder.getInstance(album).excecute(6);
        finishBackground();
        // A refused download shows the failure toast and stores no series.
        assertEquals(album.getString(R.string.toast_msg_download_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(hasSeries("6"));

        buy(album, R.string.waku_banner, R.id.btn_reward);
        String sess = Common.getPreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.sess", "");
        // The reward button logs the offer wall with the session under the tag Metaps; the test
        // reads the first log with that tag.
        assertEquals("offer wall " + sess, ShadowLog.getLogsForTag("Metaps").get(0).msg);
    }

    @Test
    public void paidPurchasesAreVerifiedAndTheStampSeriesDownloaded() throws Exception {
        startApp();
        // Three faces reach the free limit, so isFaceCreate being true below can only come from
        // the purchase.
        saveFaces(3, Color.GREEN);
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        String sess = Common.getPreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.sess", "");

        IabHelper.setPaid(Common.SALE_ITEM.id);
        buy(album, R.string.waku_banner, R.id.btn_buy);
        assertTrue(Common.getPreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.waku", false));
        assertEquals(View.GONE, album.findViewById(R.id.bunner_waku).getVisibility());
        assertTrue(Common.isFaceCreate(mApp));
        // The server records the purchase against this device's session.
        assertTrue(sServer.owns(sess, Common.SALE_ITEM.id));

        IabHelper.setPaid(Common.SALE_STAMP_001.id);
        buy(album, R.string.stamp_banner, R.id.btn_buy);
        // The stamp purchase starts the series download; finishBackground lets it finish before
        // series 6 is checked.
        finishBackground();
        assertTrue(Common.getPreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.stamp_001", false));
        assertTrue(hasSeries("6"));

        // owned: the dialog offers the download instead
        click(album, R.string.stamp_banner);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_buy).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dl_buy).getVisibility());

        // found in the store's inventory and verified when the album opens
        Common.savePreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.waku", false);
        Common.savePreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.stamp_001", false);
        new SeriesDao(mApp).deleteBySeriesId("6");
        Robolectric.buildActivity(AlbumActivity.class).setup();
        // Waits for the verification and the repeated download of series 6.
        finishBackground();
        assertTrue(Common.getPreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.waku", false));
        assertTrue(Common.getPreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.stamp_001", false));
        assertTrue(hasSeries("6"));
    }

    @Test
    public void purchaseStopsWhenTheServerRefusesIt() throws Exception {
        startApp();
        // A session the server doesn't know makes it reject the paid purchase.
        Common.savePreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.sess", "unknown");
        IabHelper.setPaid(Common.SALE_ITEM.id);
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        buy(album, R.string.waku_banner, R.id.btn_buy);
        assertEquals(album.getString(R.string.iab_pay_failed_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(Common.getPreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.waku", false));
    }

    /**
     * Opens a banner's dialog by the banner's text, then presses the given button in the newest
     * dialog.
     */
    private static Dialog buy(Activity album, int banner, int button) {
        click(album, banner);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        return dialog;
    }

    /**
     * Looks for the series id among all rows of the local series table.
     */
    private boolean hasSeries(String seriesId) {
        for (SeriesDto series : new SeriesDao(mApp).findAll()) {
            if (series.series_id.equals(seriesId)) {
                return true;
            }
        }
        return false;
    }
}
