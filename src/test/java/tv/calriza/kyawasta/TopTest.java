/*
 * Checks the top menu: the reward check on resume, the buttons and the full-album dialog, the
 * back-key dialog and its exit, and the conversion logging of ArtConnect. finishBackground is
 * called after building a top screen and before reading the preferences its background work
 * changes. The reward test calls the server's reward endpoint over HTTP on localhost port 8765,
 * passing the session as user_id.
 */
package tv.calriza.kyawasta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import tv.calriza.kyawasta.ad.ArtConnect;
import tv.calriza.kyawasta.util.Common;

public class TopTest extends AppTestSupport {

    @Test
    public void resumeChecksTheRewardOfTheSession() throws Exception {
        // With three faces the album is full, so isFaceCreate starts false and can only turn true
        // through the reward.
        saveFaces(3, Color.GREEN);
        Activity top = startApp();
        finishBackground();
        assertFalse(Common.getPreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.waku", false));
        assertFalse(Common.isFaceCreate(mApp));

        // the offer wall's postback records a reward for this session
        String sess = Common.getPreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.sess", "");
        // The reward is recorded on the server only; the app learns of it when a new top screen is
        // built.
        InputStream is = new URL("http://localhost:8765/reward?user_id=" + sess).openStream();
        assertEquals("status=ok", new String(is.readAllBytes()));
        is.close();

        // Building a second top screen runs the check, after which the waku preference and
        // isFaceCreate are both true and adstir_icon on the first screen has a height.
        Robolectric.buildActivity(TopActivity.class).setup();
        finishBackground();
        assertTrue(Common.getPreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.waku", false));
        assertTrue(Common.isFaceCreate(mApp));
        assertTrue(top.findViewById(R.id.adstir_icon).getHeight() > 0);
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        Activity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        assertOpens(top, R.string.top_setting, SettingActivity.class);
        assertOpens(top, R.string.top_album, AlbumActivity.class);
        saveFaces(2, Color.GREEN);
        // With two faces the deco button still opens the trim screen.
        assertOpens(top, R.string.top_deco, ImageTrimActivity.class);

        // a full album: the dialog leads to the album instead
        saveFaces(3, Color.GREEN);
        // With three faces the button shows SeiriConfirmDialog and starts nothing until btn_seiri
        // is pressed, which opens the album.
        click(top, R.string.top_deco);
        assertTrue(ShadowDialog.getLatestDialog() instanceof TopActivity.SeiriConfirmDialog);
        assertEquals(null, shadowOf(top).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_seiri).performClick();
        assertEquals(AlbumActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }

    private static void assertOpens(Activity top, int button, Class<?> screen) {
        click(top, button);
        assertEquals(screen.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backShowsTheInterstitialWhoseNegativeButtonExits() throws Exception {
        Activity top = Robolectric.buildActivity(TopActivity.class).setup().get();

        // The positive button and cancel both leave the screen open; only the negative button,
        // labelled adstir_exit, finishes it. The looper is idled each time so that queued work
        // runs before isFinishing is read.
        pressBack(top).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(top.isFinishing());

        pressBack(top).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(top.isFinishing());

        AlertDialog dialog = pressBack(top);
        assertEquals(top.getString(R.string.adstir_exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top.isFinishing());
    }

    private static AlertDialog pressBack(Activity top) {
        // Only a down event is sent, and the dialog is then read as the latest alert.
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void artHelpersSendConversionsWithTheirParameters() {
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("sale_item_id", "waku");
        // Three ART log lines are expected in order: "conversion", then one "ltv" line per call
        // holding the id, the session and the args map, with {} for the call made without args.
        ArtConnect.sendConversion(ArtConnect.starter(mApp), 741, "sess");
        ArtConnect.sendConversion(mApp, 744, "sess", args);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ART");
        assertEquals("conversion", logs.get(0).msg);
        assertEquals("ltv 741 sess {}", logs.get(1).msg);
        assertEquals("ltv 744 sess {sale_item_id=waku}", logs.get(2).msg);
    }
}
