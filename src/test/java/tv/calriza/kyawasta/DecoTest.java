/*
 * Drives the face-decoration screen end to end: it opens the screen from the top menu, checks back
 * and an empty save, and feeds a generated solid-blue PNG through the image-picker result. It then
 * works the mask buttons, rotation, dragging, reset and the brightness bar before saving. The
 * saved file is decoded and sampled at fixed pixels to prove the masking and brightness took
 * effect, and the test checks that the library screen is launched with that file. Touches go
 * straight to views through touch, and the trim view's private mBaseStamp is read by reflection,
 * so renaming that field breaks the test.
 */
package tv.calriza.kyawasta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

import tv.calriza.kyawasta.item.Stamp;
import tv.calriza.kyawasta.util.Common;
import tv.calriza.kyawasta.view.ImageTrimView;

public class DecoTest extends AppTestSupport {

    @Test
    public void photoUnderAMaskIsSavedAsAFaceThatOpensInTheLibrary() throws Exception {
        Activity top = startApp();
        click(top, R.string.top_deco);
        // The first instance is finished by back, so the screen is opened a second time for the
        // rest of the test.
        ImageTrimActivity deco = next(top);
        click(deco, R.string.back);
        assertTrue(deco.isFinishing());
        click(top, R.string.top_deco);
        deco = next(top);

        // nothing to save before a photo is chosen
        click(deco, R.string.trim_save);
        // The face count comes from storage, so zero here means a save with no photo wrote
        // nothing.
        assertEquals(0, Common.getFaceItemList().length);

        click(deco, R.string.trim_pick);
        // The pick button must start a get-content request for images; that recorded request is
        // then answered with a file URI.
        Intent pick = shadowOf(deco).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A solid blue photo makes every photo pixel predictable, so the sample in the face
        // opening can be compared with an exact colour.
        Bitmap photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        File photoFile = new File(mApp.getCacheDir(), "photo.png");
        FileOutputStream os = new FileOutputStream(photoFile);
        photo.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
        shadowOf(deco).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoFile)));

        ImageTrimView trim = (ImageTrimView) onScreen(deco.findViewById(R.id.trim_view));
        // Each mask button sets the view's mode to its 1-based position in this array: trim_long
        // gives 1 and trim_short gives 5.
        int[] masks = {R.string.trim_long, R.string.trim_kyabajyou, R.string.trim_utimaki, R.string.trim_sotomaki, R.string.trim_short};
        for (int i = 0; i < masks.length; i++) {
            click(deco, masks[i]);
            assertEquals(i + 1, trim.getMode());
        }
        // trim_utimaki is chosen again so that the final save uses it rather than the last mask
        // from the loop.
        click(deco, R.string.trim_utimaki);
        click(deco, R.string.trim_rotate_left);
        // turned 45 degrees right, the photo is caught along its long side, past its unturned edge
        for (int i = 0; i < 16; i++) {
            click(deco, R.string.trim_rotate_right);
        }
        int w = trim.getWidth();
        float corner = w * 0.845f;
        touch(trim, MotionEvent.ACTION_DOWN, corner, corner);
        touch(trim, MotionEvent.ACTION_MOVE, corner + 10, corner);
        touch(trim, MotionEvent.ACTION_UP, corner + 10, corner);
        Field stamp = ImageTrimView.class.getDeclaredField("mBaseStamp");
        stamp.setAccessible(true);
        // The drag moved 10 pixels right, so the stamp's x must end at w/2 + 10, within half a
        // pixel.
        assertEquals(w / 2 + 10, ((Stamp) stamp.get(trim)).x, 0.5f);
        // Reset comes before the second drag so that this move starts from a known position.
        click(deco, R.string.trim_reset);
        touch(trim, MotionEvent.ACTION_DOWN, w / 2, w / 2);
        touch(trim, MotionEvent.ACTION_MOVE, w / 2 + 10, w / 2 - 10);
        touch(trim, MotionEvent.ACTION_UP, w / 2 + 10, w / 2 - 10);
        SeekBar bar = (SeekBar) onScreen(deco.findViewById(R.id.brightness_bar));
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 3 / 4, bar.getHeight() / 2);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4, bar.getHeight() / 2);
        // Pressing at three quarters of the bar sets progress above the midpoint, and subtracting
        // 50 gives a signed offset that is positive here.
        int brightness = bar.getProgress() - 50;
        assertTrue(brightness > 0);
        click(deco, R.string.trim_rotate_right);
        click(deco, R.string.trim_save);

        File[] faces = Common.getFaceItemList();
        assertEquals(1, faces.length);
        Bitmap face = BitmapFactory.decodeFile(faces[0].getPath());
        assertEquals(w, face.getWidth());
        // white outside the mask is cut away, its hair stays, the photo shows in the face opening
        assertEquals(0, Color.alpha(face.getPixel(5, 5)));
        assertEquals(0xFF212121, face.getPixel(w / 2, w * 30 / 320));
        // Blue stays at 255 while red and green take the offset: a progress of 75 would expect
        // rgb(25, 25, 255).
        assertEquals(Color.rgb(brightness, brightness, 255), face.getPixel(w / 2, w * 172 / 320));

        Intent library = shadowOf(deco).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
        assertEquals(faces[0].getPath(), library.getStringExtra("show_file_name"));
        assertTrue(library.getBooleanExtra("image_create", false));
        assertTrue(deco.isFinishing());
    }

    /**
     * Sends one event straight to the view, with equal down and event times and no meta state;
     * callers send down, move and up in that order to form a gesture.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
