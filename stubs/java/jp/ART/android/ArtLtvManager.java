// Stand-in for the ART SDK (conversion reports).
package jp.ART.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the ART LTV reporter. It sends nothing: each report is logged under the tag "ART"
 * with the parameters that were added.
 */
public class ArtLtvManager {

    private final Map<String, String> mParams = new LinkedHashMap<String, String>();

    public ArtLtvManager(ArtAdManager manager) {
    }

    public void addParam(String key, String value) {
        mParams.put(key, value);
    }

    public void addParam(String key, int value) {
        mParams.put(key, String.valueOf(value));
    }

    public void sendLtvConversion(int cvPoint, String buid) {
        Log.i("ART", "ltv " + cvPoint + " " + buid + " " + mParams);
    }
}
