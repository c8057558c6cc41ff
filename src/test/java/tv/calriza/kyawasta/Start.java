/*
 * Launches the app from its launcher intent and follows next() through each started screen until
 * the top menu, printing each screen's class name. It then prints the visible texts on that screen
 * and saves a drawing of it as target/start-screen.png. The path is relative to the working
 * directory, which must contain a target folder. printTexts walks the view tree depth-first.
 */
package tv.calriza.kyawasta;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: the stand-in server, then the app from its launcher intent on a device with an id,
 * through start-up to the top menu. Prints the screens it went through and the texts on the last
 * one, and saves that screen as target/start-screen.png. Run with: mvn test -Dtest=Start
 */
public class Start extends AppTestSupport {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        System.out.println("screen: " + activity.getClass().getSimpleName());
        while (!(activity instanceof TopActivity)) {
            activity = next(activity);
            System.out.println("screen: " + activity.getClass().getSimpleName());
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, so the root must already have been
        // measured, or the width and height are zero.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        FileOutputStream os = new FileOutputStream("target/start-screen.png");
        bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
        System.out.println("saved: target/start-screen.png");
    }

    private static void printTexts(View view) {
        // A TextView, buttons included, is printed only while shown; a ViewGroup is descended
        // into, and any other view is ignored.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
