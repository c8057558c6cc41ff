/*
 * Checks the library screen: the series strip and the stamp grid it drives, the share dialog and
 * its per-app buttons, and the prompts shown after a face is made. Faces are saved to storage
 * first. The screen is then reached through the album, or built directly from an intent whose
 * show_file_name extra holds the face path. Dialogs are read back from Robolectric's shadow
 * registry, so prompt resets that registry before each build. Preferences persist within a test,
 * so the steps of the prompt test depend on the order in which they run.
 */
package tv.calriza.kyawasta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.calriza.kyawasta.adapter.HorizontalListView;
import tv.calriza.kyawasta.db.ItemDto;
import tv.calriza.kyawasta.util.Common;

public class LibraryTest extends AppTestSupport {

    @Test
    public void seriesStripSwitchesTheGridOfStampsComposedOverTheFace() throws Exception {
        saveFaces(1, Color.GREEN);
        Activity top = startApp();
        click(top, R.string.top_album);
        AlbumActivity album = next(top);
        shadowOf((GridView) album.findViewById(R.id.gridview)).performItemClick(0);
        LibraryActivity library = next(album);

        HorizontalListView strip = (HorizontalListView) library.findViewById(R.id.gallery);
        GridView stamps = (GridView) library.findViewById(R.id.libgridView);
        // The strip holds five series; the first is selected on opening and its stamps fill the
        // grid.
        assertEquals(5, strip.getChildCount());
        assertEquals(library.getResources().getColor(R.color.series_select_bg), background(strip.getChildAt(0)));
        assertEquals(1, ((ItemDto) stamps.getItemAtPosition(0)).series_id);

        // a tap on the third series
        View third = strip.getChildAt(2);
        // The tap lands at the horizontal centre of the third child, at y = 10, inside the strip.
        float x = third.getLeft() + third.getWidth() / 2;
        long now = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Down and up at the same point 50 ms apart, with no move between them, make a tap; the
        // main looper is then idled so that the queued selection work runs.
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        strip = (HorizontalListView) library.findViewById(R.id.gallery);
        // After the tap the selected background has moved from the first child to the third, and
        // the grid now starts with series 3.
        assertEquals(library.getResources().getColor(R.color.series_select_bg), background(strip.getChildAt(2)));
        assertEquals(library.getResources().getColor(R.color.series_bg), background(strip.getChildAt(0)));
        assertEquals(3, ((ItemDto) stamps.getItemAtPosition(0)).series_id);

        // the stamp: the face shows through the frame's window, the frame around it
        Bitmap stamp = ((ItemDto) stamps.getItemAtPosition(0)).icon;
        // The icon is composed over the green face: the centre pixel shows the face, and a pixel
        // 1/20 of the width in from the left, at mid height, shows the frame colour.
        assertEquals(Color.GREEN, stamp.getPixel(stamp.getWidth() / 2, stamp.getHeight() / 2));
        assertEquals(Color.rgb(0x43, 0xa0, 0x47), stamp.getPixel(stamp.getWidth() / 20, stamp.getHeight() / 2));
    }

    private static int background(View view) {
        // This cast assumes the background is a plain ColorDrawable; any other drawable throws
        // here.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void shareDialogSendsTheStampWhereTheAppIsInstalled() throws Exception {
        startApp();
        File face = saveFaces(1, Color.GREEN)[0];
        // Built straight from an intent carrying the face path, so the screen opens on that face
        // without going through the album.
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class,
                new Intent(mApp, LibraryActivity.class).putExtra("show_file_name", face.getPath())).setup().get();
        Dialog share = openShare(library);
        // The default locale here is not Japanese, so only the English share row shows; the locale
        // is switched at the end to check the reverse.
        assertEquals(View.GONE, share.findViewById(R.id.ja_layout).getVisibility());
        assertEquals(View.VISIBLE, share.findViewById(R.id.en_layout).getVisibility());

        share.findViewById(R.id.share_btn_en).performClick();
        Intent send = shadowOf(library).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // Sending writes the stamp to the temp file first, so the shared stream must be that
        // file's URI and the file must not be empty.
        assertEquals(Uri.fromFile(Common.getSaveLineTmpFile()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(Common.getSaveLineTmpFile().length() > 0);

        // LINE and KakaoTalk only when installed
        share.findViewById(R.id.share_line_btn).performClick();
        // While the packages are absent, each button only shows its warning toast, and the null
        // check confirms that nothing was started.
        assertEquals(library.getString(R.string.warning_line), ShadowToast.getTextOfLatestToast());
        share.findViewById(R.id.share_kakao_btn).performClick();
        assertEquals(library.getString(R.string.warning_kakao), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(library).getNextStartedActivity());
        install("jp.naver.line.android");
        install("com.kakao.talk");
        share.findViewById(R.id.share_line_btn).performClick();
        assertEquals("line://msg/image/" + Common.getSaveLineTmpFile().getPath(),
                shadowOf(library).getNextStartedActivity().getDataString());
        share.findViewById(R.id.share_kakao_btn).performClick();
        assertEquals("com.kakao.talk", shadowOf(library).getNextStartedActivity().getPackage());

        Locale.setDefault(Locale.JAPAN);
        share = openShare(library);
        // Reopening the dialog after the switch to Japan shows the Japanese row instead of the
        // English one.
        assertEquals(View.VISIBLE, share.findViewById(R.id.ja_layout).getVisibility());
        assertEquals(View.GONE, share.findViewById(R.id.en_layout).getVisibility());
    }

    private static Dialog openShare(Activity library) {
        // Tapping the first grid item opens the share dialog, which is then fetched as the latest
        // dialog.
        shadowOf((GridView) library.findViewById(R.id.libgridView)).performItemClick(0);
        return ShadowDialog.getLatestDialog();
    }

    private void install(String packageName) {
        // A bare PackageInfo registered with the shadow package manager is enough for the screen
        // to treat the app as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    @Test
    public void aCreatedFaceBringsTheTwitterPromptThenTheReviewPrompt() throws Exception {
        startApp();
        File face = saveFaces(1, Color.GREEN)[0];
        Intent intent = new Intent(mApp, LibraryActivity.class).putExtra("show_file_name", face.getPath());
        // no prompt unless a face was just made and there are two
        assertNull(prompt(intent.putExtra("image_create", true)));
        saveFaces(2, Color.GREEN);
        // After the later saveFaces call there are enough faces, but with the flag false there is
        // still no prompt.
        assertNull(prompt(intent.putExtra("image_create", false)));
        intent.putExtra("image_create", true);

        // closed without the tick: asked again
        Dialog twitter = prompt(intent);
        assertTrue(twitter instanceof LibraryActivity.TwitterDialog);
        twitter.findViewById(R.id.close_btn).performClick();
        // Closing without the tick leaves the twitter preference false, so the next build shows
        // the same dialog again.
        assertFalse(Common.getPreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.twitter", false));
        twitter = prompt(intent);
        assertTrue(twitter instanceof LibraryActivity.TwitterDialog);
        ((CheckBox) twitter.findViewById(R.id.invisible_check)).setChecked(true);
        twitter.findViewById(R.id.close_btn).performClick();
        // Ticking the checkbox before closing stores true, which moves the next build on to the
        // review prompt.
        assertTrue(Common.getPreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.twitter", false));

        Dialog review = prompt(intent);
        assertTrue(review instanceof LibraryActivity.ReviewDialog);
        review.findViewById(R.id.review_btn).performClick();
        // The review button opens the market URL from the last-built screen and stores the review
        // preference, after which no prompt appears.
        assertEquals(Common.URL_MARKET, shadowOf(lastLibrary).getNextStartedActivity().getDataString());
        assertTrue(Common.getPreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.review", false));
        assertNull(prompt(intent));

        // posting opens the share page and sets "twitter" too
        Common.savePreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.twitter", false);
        // Clearing only the twitter preference brings that dialog back even though review is set,
        // so twitter is checked before review.
        prompt(intent).findViewById(R.id.twitter_btn).performClick();
        assertTrue(shadowOf(lastLibrary).getNextStartedActivity().getDataString().startsWith("http://twitter.com/share?"));
        assertTrue(Common.getPreferenceVal(mApp, "tv.calriza.kyawasta.PREFERENCE.twitter", false));
    }

    /**
     * Holds the screen built by the latest prompt call, so a test can read the activities it
     * started.
     */
    private Activity lastLibrary;

    private Dialog prompt(Intent intent) {
        // Without this reset, getLatestDialog would return a dialog from an earlier build when
        // this build shows none, and the null checks would fail.
        ShadowDialog.reset();
        lastLibrary = Robolectric.buildActivity(LibraryActivity.class, intent).setup().get();
        return ShadowDialog.getLatestDialog();
    }
}
