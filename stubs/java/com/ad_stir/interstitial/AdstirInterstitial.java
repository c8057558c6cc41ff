// Stand-in for the AdStir SDK (ads): its interstitial.
package com.ad_stir.interstitial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Stand-in for the AdStir interstitial: a plain dialog with no ad, a positive button and the
 * negative text that was set. It tells the listener which button was pressed, or of a cancel.
 */
public class AdstirInterstitial {

    public interface AdstirInterstitialDialogListener {
        void onPositiveButtonClick();

        void onNegativeButtonClick();

        void onCancel();
    }

    private String mNegativeText = "Close";
    private AdstirInterstitialDialogListener mListener;

    public AdstirInterstitial(String mediaId, int spotNo) {
    }

    public void load() {
    }

    public void setNegativeButtonText(String text) {
        mNegativeText = text;
    }

    public void setDialoglistener(AdstirInterstitialDialogListener listener) {
        mListener = listener;
    }

    public void showTypeA(Activity activity) {
        new AlertDialog.Builder(activity)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) mListener.onPositiveButtonClick();
                    }
                })
                .setNegativeButton(mNegativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) mListener.onNegativeButtonClick();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mListener != null) mListener.onCancel();
                    }
                })
                .show();
    }
}
