/*
 * Delivers push messages to the app as broadcasts and inspects the notification that results. push
 * broadcasts the receive action in the app's own category and idles the main looper so that the
 * receiver runs. It then checks that a service was started, runs it, and returns the notification
 * posted under id 1. Messages are split on #DELEMITER#: two parts give a title and text that open
 * the app, a third part adds a URL to view, and any other count posts nothing.
 */
package tv.calriza.kyawasta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

public class PushTest extends AppTestSupport {

    /**
     * Delivers the message as GCM would: a broadcast to the app's receiver, which hands it to
     * GCMIntentService.
     */
    private Notification push(String message) throws Exception {
        mApp.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(mApp.getPackageName()).putExtra("message", message));
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the started service queued, so runStartedServices can still run it.
        assertNotNull(shadowOf(mApp).peekNextStartedService());
        runStartedServices();
        // Every message is read back under id 1, so a later push replaces an earlier one instead
        // of adding another.
        return shadowOf(manager()).getNotification(1);
    }

    private NotificationManager manager() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void titleAndBodyPostANotificationThatOpensTheApp() throws Exception {
        Notification n = push("News#DELEMITER#Stamp series 001 is out");
        assertEquals("News", shadowOf(n).getContentTitle());
        assertEquals("Stamp series 001 is out", shadowOf(n).getContentText());
        assertEquals(mApp.getString(R.string.app_name), n.tickerText);
        assertEquals(R.drawable.ic_launcher, n.icon);
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void aThirdPartIsAUrlToOpen() throws Exception {
        push("News#DELEMITER#Stamp series 001 is out");
        Notification n = push("Sale#DELEMITER#Half price#DELEMITER#http://localhost/sale");
        // Two pushes leave one notification, because both use id 1.
        assertEquals(1, shadowOf(manager()).size());
        assertEquals("Sale", shadowOf(n).getContentTitle());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://localhost/sale", open.getDataString());
    }

    @Test
    public void otherMessagesPostNothing() throws Exception {
        push("no delimiter");
        // One part and four parts both fall outside the accepted two or three.
        push("a#DELEMITER#b#DELEMITER#c#DELEMITER#d");
        assertEquals(0, shadowOf(manager()).size());
    }
}
