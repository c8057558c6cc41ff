/*
 * Every log call ends in the three-argument printDebug, whose body is empty, so levels, messages
 * and tags passed in are dropped.
 */
package tv.calriza.kyawasta.util;

public class DebugUtils {

    public static final boolean DEBUG_MODE = false;

    private static final String LOG_TAG = "Kyawasta";

    public static void printDebug(String level, String message, String tag) {
    }

    public static void printDebug(String level, String message) {
        printDebug(level, message, LOG_TAG);
    }

}
