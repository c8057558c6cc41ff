/*
 * Formats the current date with one shared SimpleDateFormat using the yyyyMMdd pattern and the
 * device's default time zone.
 */
package tv.calriza.kyawasta.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd");

    public static String getTodayStr() {
        return SDF.format(new Date());
    }

}
