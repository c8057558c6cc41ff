// Stand-in for the GCM client library (push).
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

/**
 * Stand-in for the GCM client's registrar. There is no GCM service here: register makes the
 * registration id itself, stores it and hands it to the app's GCMIntentService as a registration
 * intent; unregister clears a stored id and hands on an unregistration.
 */
public final class GCMRegistrar {

    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * Empty here, while the GCM library throws UnsupportedOperationException on a device that
     * can't run GCM.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * Throws when the app does not declare its C2D_MESSAGE permission.
     */
    public static void checkManifest(Context context) {
        // Unlike the GCM library's check, this one does not check for the GCM receivers.
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    /**
     * The stored registration id, "" when none.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String senderId) {
        // senderId is ignored and each call makes a new id, while the GCM library gets its id from
        // the GCM service.
        String regId = UUID.randomUUID().toString();
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
        context.startService(newServiceIntent(context).putExtra(EXTRA_REGISTRATION_ID, regId));
    }

    /**
     * Hands on nothing when no id is stored.
     */
    public static void unregister(Context context) {
        String regId = getRegistrationId(context);
        if (!regId.equals("")) {
            getPreferences(context).edit().remove(PROPERTY_REG_ID).commit();
            context.startService(newServiceIntent(context).putExtra(EXTRA_UNREGISTERED, regId));
        }
    }

    private static Intent newServiceIntent(Context context) {
        return new Intent(INTENT_REGISTRATION).setClassName(context, context.getPackageName() + ".GCMIntentService");
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
