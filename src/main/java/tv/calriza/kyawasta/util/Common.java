/*
 * Static helpers whose only shared state is the wait dialog. All preferences go to one private
 * SharedPreferences file and are written with commit, so a value is stored before the call
 * returns. Faces are PNG files in the app folder on external storage: the Deco screen writes them,
 * getFaceItemList reads them back by age, and isFaceCreate counts them against the free limit.
 * readFile reads a file whole, and cleanFile removes files and folders recursively.
 */
package tv.calriza.kyawasta.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;

import com.ad_stir.AdstirView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;

import tv.calriza.kyawasta.item.SaleItem;

/**
 * Helpers shared by every screen: preferences, device id, server URLs, sale items and the files in
 * the app folder.
 */
public class Common {

    private static final String PREFERENCE_NAME = "tv.calriza.kyawasta.PREFERENCE";

    /**
     * The server is this machine unless the "kyawasta.server" system property points elsewhere.
     */
    private static final String API_URL_BASE = System.getProperty("kyawasta.server", "http://localhost:8765/");
    public static final String API_URL_POST = API_URL_BASE + "api";
    public static final String API_URL_DOWNLOAD = API_URL_BASE + "download?scene=download";

    public static final String URL_MARKET = "market://details?id=tv.calriza.kyawasta";

    public static final SaleItem SALE_ITEM = new SaleItem("tv.calriza.kyawasta.waku", 100, 100);
    public static final SaleItem SALE_STAMP_001 = new SaleItem("tv.calriza.kyawasta.stamp_001", 200, 200);

    /**
     * Faces that can be made before the "waku" purchase.
     */
    private static final int FREE_FACE_MAX = 3;

    /**
     * A face file is FACE_FILE_PREFIX, the time it was made in milliseconds, then ".png". The
     * album cuts the id out of the name from the second character to the next dot.
     */
    public static final String FACE_FILE_PREFIX = "f";
    public static final String FACE_FILE_EXT = ".png";

    /**
     * Width in pixels that the layouts were drawn for; getCommonScale divides the screen width by
     * it.
     */
    private static final float DESIGN_WIDTH = 640.0f;

    /**
     * At most one wait dialog exists at a time; setWaitScreen replaces it or clears it.
     */
    private static CustomProgressDialog sWaitDialog;

    public static void savePreferenceVal(Context context, String key, boolean val) {
        // commit writes synchronously and returns whether the write succeeded; that result is not
        // used here.
        getPreferences(context).edit().putBoolean(key, val).commit();
    }

    public static void savePreferenceVal(Context context, String key, String val) {
        getPreferences(context).edit().putString(key, val).commit();
    }

    public static boolean getPreferenceVal(Context context, String key, boolean defVal) {
        return getPreferences(context).getBoolean(key, defVal);
    }

    public static String getPreferenceVal(Context context, String key, String defVal) {
        return getPreferences(context).getString(key, defVal);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null when the device id can't be read.
     */
    public static String getUUID(Context context) {
        try {
            // getDeviceId throws the SecurityException caught below when the app lacks the
            // phone-state permission.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
        } catch (SecurityException e) {
            DebugUtils.printDebug("e", "getUUID() " + e.getMessage());
            return null;
        }
    }

    public static boolean isLocalJa() {
        // Compares only the default locale's language, so Japanese counts whatever the region.
        return Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage());
    }

    public static String getSessionParams(Context context) {
        String sess = getPreferenceVal(context, "tv.calriza.kyawasta.PREFERENCE.sess", "");
        try {
            // The session is URL-encoded because it goes into a query string; Java always supports
            // UTF-8, so the fallback branch isn't reached in practice.
            return "sess=" + URLEncoder.encode(sess, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "sess=" + sess;
        }
    }

    public static String getPublicKey() {
        return "YOUR_BILLING_PUBLIC_KEY";
    }

    public static File getAppDir() {
        // Created on first use, so callers can write into it straight away.
        File dir = new File(Environment.getExternalStorageDirectory(), "kyawasta");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The saved faces, oldest first.
     */
    public static File[] getFaceItemList() {
        File[] files = getAppDir().listFiles();
        // listFiles returns null when the folder can't be listed; returning an empty array means
        // callers need no null check.
        if (files == null) {
            return new File[0];
        }
        // Sized for every entry in the folder, then cut down to the matches by copyOf.
        File[] faces = new File[files.length];
        int count = 0;
        for (File file : files) {
            String name = file.getName();
            if (file.isFile() && name.startsWith(FACE_FILE_PREFIX) && name.endsWith(FACE_FILE_EXT)) {
                faces[count++] = file;
            }
        }
        faces = Arrays.copyOf(faces, count);
        // Files sort by path, and the millisecond times have the same number of digits, so
        // f1700000000000.png comes before f1700000000001.png.
        Arrays.sort(faces);
        return faces;
    }

    /**
     * The app's own purchase check: the free faces, or any number once "waku" is bought.
     */
    public static boolean isFaceCreate(Context context) {
        // A bought "waku" lifts the limit; otherwise, with FREE_FACE_MAX at 3, two saved faces
        // allow one more and three allow none.
        if (getPreferenceVal(context, "tv.calriza.kyawasta.PREFERENCE.waku", false)) {
            return true;
        }
        return getFaceItemList().length < FREE_FACE_MAX;
    }

    public static File getSaveLineTmpFile() {
        // One fixed name, so each share overwrites the last image.
        return new File(getAppDir(), "share_tmp.png");
    }

    public static void saveLineTmpBitmap(Bitmap bmp) {
        try {
            FileOutputStream os = new FileOutputStream(getSaveLineTmpFile());
            // Failures are only logged; the caller gets no sign of them.
            os.write(BitmapUtils.getByteForBitmap(bmp, Bitmap.CompressFormat.PNG));
            os.close();
        } catch (IOException e) {
            DebugUtils.printDebug("e", "saveLineTmpBitmap() " + e.getMessage());
        }
    }

    public static String getXml(File file) throws IOException {
        // Decodes the whole file as UTF-8 text; read errors reach the caller.
        return new String(readFile(file), "UTF-8");
    }

    /**
     * Null when the file can't be read.
     */
    public static byte[] getByteDataForItem(File file) {
        try {
            return readFile(file);
        } catch (IOException e) {
            DebugUtils.printDebug("e", "getByteDataForItem() " + e.getMessage());
            return null;
        }
    }

    private static byte[] readFile(File file) throws IOException {
        // Sized from the file's length; the loop repeats because one read may return fewer bytes
        // than asked for, and it stops early at the end of the stream.
        byte[] data = new byte[(int) file.length()];
        InputStream is = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int len = is.read(data, read, data.length - read);
                if (len < 0) {
                    break;
                }
                read += len;
            }
        } finally {
            is.close();
        }
        return data;
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void cleanFile(File file) {
        cleanFile(file, null);
    }

    /**
     * As cleanFile(File), and tells the media scanner of each file removed.
     */
    public static void cleanFile(File file, Context context) {
        // Children are removed first, since a folder can only be deleted once it is empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                cleanFile(child, context);
            }
        }
        // Only plain files (listFiles gave null) that were actually deleted are announced to the
        // media scanner, and only when a context is given.
        if (file.delete() && context != null && children == null) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that isn't installed, and
            // that becomes false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The display width over the layouts' design width.
     */
    public static float getCommonScale(Context context) {
        // e.g. a screen 1080 pixels wide gives 1080 / 640 = 1.6875.
        return context.getResources().getDisplayMetrics().widthPixels / DESIGN_WIDTH;
    }

    public static String hexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xff stops sign extension, so byte -1 prints as ff and not ffffffff.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static void setWaitScreen(Activity activity, boolean show) {
        // Any dialog still showing is dismissed first, so false only hides it and true replaces
        // it.
        if (sWaitDialog != null && sWaitDialog.isShowing()) {
            sWaitDialog.dismiss();
        }
        sWaitDialog = null;
        if (show) {
            sWaitDialog = new CustomProgressDialog(activity);
            sWaitDialog.show();
        }
    }

    public static View getAdStirBanner(Context context) {
        return new AdstirView(context, "YOUR_ADSTIR_MEDIA_ID", 1);
    }
}
