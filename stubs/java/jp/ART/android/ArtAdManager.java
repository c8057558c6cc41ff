// Stand-in for the ART SDK (conversion reports).
package jp.ART.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ART conversion reporter. It sends nothing: each report is only logged under the
 * tag "ART".
 */
public class ArtAdManager {

    public ArtAdManager(Context context) {
    }

    public void sendConversion() {
        Log.i("ART", "conversion");
    }
}
