/*
 * Base class for the Robolectric tests. Each test class gets an AppServer on AppServer.PORT,
 * serving stubs/series and stopped after the class's last test. Before each test the device gets a
 * fresh id and the phone-state permission, and the app's static singletons and the store are
 * reset. The static helpers drive the app: startApp and next follow activity starts, click and
 * onScreen press views that can be seen, and finishBackground, runStartedServices and waitFor let
 * background work finish while the main looper runs.
 */
package tv.calriza.kyawasta;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stub.AppServer;
import tv.calriza.kyawasta.api.InitApi;
import tv.calriza.kyawasta.api.ItemDownloder;
import tv.calriza.kyawasta.billing.IabHelper;
import tv.calriza.kyawasta.db.DBHelper;
import tv.calriza.kyawasta.util.Common;

/**
 * What the tests share: the stand-in server for each test class, a fresh device for each test,
 * waiting on the app's background work, and the app's start from its launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestSupport {

    /**
     * Counts devices so that each test gets the next id.
     */
    private static int sDevices = 0;
    protected static AppServer sServer;
    protected Application mApp;

    @BeforeClass
    public static void startServer() throws IOException {
        // One server per test class, shared by its tests through sServer.
        sServer = AppServer.start(AppServer.PORT, new File("stubs/series"));
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    /**
     * Each test a device of its own id, so that the server gives it a session of its own, with
     * nothing stored: the app's singletons, which keep the context they were first made with, are
     * dropped, and so is the store's state.
     */
    @Before
    public void setUpDevice() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Common.getUUID needs this permission to read the id set below.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId(String.format("35693803%07d", ++sDevices));
        // The fields are found by name, so renaming one in the app makes every test here fail with
        // NoSuchFieldException.
        setStatic(DBHelper.class, "sDbHelper", null);
        setStatic(InitApi.class, "sInitApi", null);
        setStatic(ItemDownloder.class, "sIsExc", false);
        ItemDownloder.onDestoryInstance();
        IabHelper.resetStore();
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // getDeclaredField finds private fields, but only those declared on the class itself and
        // not on its superclasses; setAccessible allows the write.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Saves faces of one colour in the album as the Deco screen names them, oldest first.
     */
    public static File[] saveFaces(int count, int color) throws Exception {
        File[] faces = new File[count];
        Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        for (int i = 0; i < count; i++) {
            // Times of 1700000000000 + i keep the names in creation order, which matches the sort
            // in Common.getFaceItemList.
            faces[i] = new File(Common.getAppDir(), Common.FACE_FILE_PREFIX + (1700000000000L + i) + Common.FACE_FILE_EXT);
            FileOutputStream os = new FileOutputStream(faces[i]);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.close();
        }
        return faces;
    }

    /**
     * Lets the app's AsyncTasks started so far finish, with their onPostExecute.
     */
    public static void finishBackground() throws Exception {
        FutureTask<Void> marker = new FutureTask<Void>(() -> null);
        // The serial executor runs tasks one at a time in the order they were sent, so the marker
        // runs only after the background part of every task queued before it; an AsyncTask's
        // execute() uses this executor.
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        // After ten seconds a TimeoutException fails the test.
        marker.get(10, TimeUnit.SECONDS);
        // onPostExecute is posted to the main looper, so running the looper delivers the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the services started so far, as Android would, until each has stopped itself.
     */
    public static void runStartedServices() throws Exception {
        List<Intent> intents = new ArrayList<Intent>();
        // The queue is emptied first, so services started while these run are left for a later
        // call.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            intents.add(intent);
        }
        for (Intent intent : intents) {
            Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Each service is created and given one start command (flags 0, start id 1), as
            // Android does on startService.
            Service service = Robolectric.buildService(c, intent).create().startCommand(0, 1).get();
            waitFor(() -> shadowOf(service).isStoppedBySelf());
        }
    }

    /**
     * Runs the main looper until the condition holds, giving background work time; fails after
     * ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs main-thread work each round so that posted callbacks can make the condition
            // true.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Short sleeps give real background threads time to progress between checks.
            Thread.sleep(20);
        }
    }

    /**
     * Starts SplashActivity from the launcher intent and follows the start-up to TopActivity.
     */
    public static Activity startApp() throws Exception {
        return next(Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get());
    }

    /**
     * Lets the activity run (its server calls, animations) until it starts another, and builds
     * that one as Android would.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        waitFor(() -> {
            // Moves the looper's clock on by 500 ms each round so that delayed posts run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return shadowOf(from).peekNextStartedActivity() != null;
        });
        // peek above left the intent in the queue; this call takes it out.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs the new activity through create, start and resume.
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /**
     * Clicks the view on the activity's screen that shows this text, as a user could: it fails
     * when that view is not shown on the screen.
     */
    public static void click(Activity activity, int textId) {
        ArrayList<View> views = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view with that text; if none is found, get(0) throws
        // IndexOutOfBoundsException.
        onScreen(views.get(0)).performClick();
    }

    /**
     * Fails unless the view is shown and at least part of it lies on the screen.
     */
    public static View onScreen(View view) {
        // isShown checks that the view and all its ancestors are visible; getGlobalVisibleRect is
        // false when the view is clipped off the window.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()) || view.getHeight() == 0) {
            fail(view + " is not on the screen");
        }
        return view;
    }

    public static Intent launcherIntent() {
        // The package's launcher intent from the manifest, as the home screen would send it.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }
}
