/*
 * Registers or unregisters the device with GCM through GCMRegistrar, and both paths first check
 * device and manifest support. Registration is skipped entirely when Common.isLocalJa() returns
 * false.
 */
package tv.calriza.kyawasta.util;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

public class GCMRegistUtils {

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static void registGCM(final Context context) {
        if (!Common.isLocalJa()) {
            DebugUtils.printDebug("v", "海外は登録しない");
            return;
        }
        // checkDevice and checkManifest throw when GCM isn't supported or the manifest is
        // incomplete, which stops the call before register.
        GCMRegistrar.checkDevice(context);
        GCMRegistrar.checkManifest(context);
        final String regId = GCMRegistrar.getRegistrationId(context);
        // Registers only when getRegistrationId returns an empty id; otherwise the existing
        // registration is left as is.
        if (regId.equals("")) {
            DebugUtils.printDebug("v", "GCMRegistrar.register started");
            GCMRegistrar.register(context, SENDER_ID);
        } else {
            DebugUtils.printDebug("v", "Already registered.");
        }
    }

    public static void unregistGCM(final Context context) {
        GCMRegistrar.checkDevice(context);
        GCMRegistrar.checkManifest(context);
        final String regId = GCMRegistrar.getRegistrationId(context);
        // Unregisters only when a registration id is stored.
        if (!regId.equals("")) {
            GCMRegistrar.unregister(context);
        }
    }
}
