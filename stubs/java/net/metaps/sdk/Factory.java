// Stand-in for the Metaps SDK (install report, offer wall).
package net.metaps.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Metaps SDK (install report and offer wall). It reports nothing and shows no
 * offer wall, only logs its launch under the tag "Metaps"; a reward reaches the app's server as
 * the offer wall's postback.
 */
public class Factory {

    public static void initialize(Activity activity, Object receiver, String appId, String userId, String appKey, int mode) {
    }

    public static void runInstallReport() {
    }

    public static void launchOfferWall(Activity activity, String userId, String scenario) {
        Log.i("Metaps", "offer wall " + userId);
    }
}
