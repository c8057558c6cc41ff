// Stand-in for the AdStir SDK (ads): its icon strip.
package com.ad_stir.icon;

import android.content.Context;

import com.ad_stir.AdstirView;

/**
 * Stand-in for the AdStir icon strip: a grey strip where the icons would show. It loads no ad.
 */
public class IconView extends AdstirView {

    public IconView(Context context, String mediaId, int spotNo, int iconNum) {
        super(context, mediaId, spotNo);
    }

    public void setInterval(long seconds) {
    }

    public void setCenter(boolean center) {
    }
}
