// Stand-in for the AdStir SDK (ads): its banner view.
package com.ad_stir;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for the AdStir banner view: a grey strip of a banner's height where the banner would
 * show. It loads no ad.
 */
public class AdstirView extends View {

    /**
     * mediaId and spotNo go unused here, while the AdStir view requests its ad with them.
     */
    public AdstirView(Context context, String mediaId, int spotNo) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (50 * getResources().getDisplayMetrics().density));
    }
}
