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

import org.junit.Test;

import tv.calriza.kyawasta.util.Common;

public class DecoTest extends AppTestSupport {

    @Test
    public void photoUnderAMaskIsSavedAsAFaceThatOpensInTheLibrary() throws Exception {
        Activity top = startApp();
        click(top, R.string.top_deco);
        ImageTrimActivity deco = next(top);

        // nothing to save before a photo is chosen
        click(deco, R.string.trim_save);
        assertEquals(0, Common.getFaceItemList().length);

        click(deco, R.string.trim_pick);
        Intent pick = shadowOf(deco).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Bitmap photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        File photoFile = new File(mApp.getCacheDir(), "photo.png");
        FileOutputStream os = new FileOutputStream(photoFile);
        photo.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
        shadowOf(deco).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoFile)));

        View root = deco.getWindow().getDecorView();
        root.findViewWithTag("3").performClick();
        View trim = deco.findViewById(R.id.trim_view);
        touch(trim, MotionEvent.ACTION_DOWN, 160, 160);
        touch(trim, MotionEvent.ACTION_MOVE, 170, 150);
        touch(trim, MotionEvent.ACTION_UP, 170, 150);
        ((SeekBar) deco.findViewById(R.id.brightness_bar)).setProgress(70);
        click(deco, R.string.trim_rotate_right);
        click(deco, R.string.trim_save);

        File[] faces = Common.getFaceItemList();
        assertEquals(1, faces.length);
        Bitmap face = BitmapFactory.decodeFile(faces[0].getPath());
        assertEquals(trim.getWidth(), face.getWidth());
        // white outside the mask is cut away, its hair stays, the photo shows in the face opening
        assertEquals(0, Color.alpha(face.getPixel(5, 5)));
        assertEquals(0xFF212121, face.getPixel(160, 30));
        assertEquals(Color.rgb(20, 20, 255), face.getPixel(160, 172));

        Intent library = shadowOf(deco).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
        assertEquals(faces[0].getPath(), library.getStringExtra("show_file_name"));
        assertTrue(library.getBooleanExtra("image_create", false));
        assertTrue(deco.isFinishing());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
