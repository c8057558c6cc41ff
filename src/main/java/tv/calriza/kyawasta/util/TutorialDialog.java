/*
 * Shows a title and a series of drawable images one page at a time, with prev and next image
 * buttons and a close button. now indexes the current page and is changed only by the two arrow
 * listeners, each checking bounds before calling updateViews. updateViews shows that page's image
 * and hides any arrow that can't move further. resIds must hold at least one id, because the first
 * page is shown in onCreate.
 */
package tv.calriza.kyawasta.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import tv.calriza.kyawasta.R;

public class TutorialDialog extends Dialog {

    private ImageView mPrevBtn;
    private ImageView mNextBtn;
    private ImageView mImageView;

    private String mTitle;

    private int[] mResIds;

    /**
     * Current page index, kept between 0 and mResIds.length - 1 by the listeners.
     */
    private int now;

    public TutorialDialog(Context context, String title, int[] resIds) {
        super(context);
        now = 0;
        mTitle = title;
        mResIds = resIds;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_tutorial);
        // A transparent window background leaves only the layout's own background visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView titleView = (TextView) findViewById(R.id.help_title);
        titleView.setText(mTitle);
        mImageView = (ImageView) findViewById(R.id.help_image);
        mPrevBtn = (ImageView) findViewById(R.id.prev_btn);
        mNextBtn = (ImageView) findViewById(R.id.next_btn);
        mPrevBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (now > 0) {
                    now--;
                    updateViews();
                }
            }
        });
        mNextBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (now < mResIds.length - 1) {
                    now++;
                    updateViews();
                }
            }
        });
        updateViews();
        Button closeBtn = (Button) findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TutorialDialog.this.dismiss();
            }
        });
    }

    private void updateViews() {
        // With a single page both arrows stay hidden. Otherwise each arrow shows only when there
        // is a page in its direction: with three pages, page 0 shows only next and page 2 shows
        // only prev.
        if (mResIds.length == 1) {
            mPrevBtn.setVisibility(View.INVISIBLE);
            mNextBtn.setVisibility(View.INVISIBLE);
        } else {
            if (now > 0) {
                mPrevBtn.setVisibility(View.VISIBLE);
            } else {
                mPrevBtn.setVisibility(View.INVISIBLE);
            }
            if (now < mResIds.length - 1) {
                mNextBtn.setVisibility(View.VISIBLE);
            } else {
                mNextBtn.setVisibility(View.INVISIBLE);
            }
        }
        mImageView.setImageResource(mResIds[now]);
    }
}
