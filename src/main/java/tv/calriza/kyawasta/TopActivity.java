/*
 * Shows the main menu reached after the splash. onCreate calls init, which fills the icon and
 * banner ad areas, sends ART conversions and preloads an AdStir interstitial. Each onResume sets
 * up Metaps again and checks the reward record, storing the waku preference when the server
 * answers OK. The back key is redirected to the interstitial, whose negative button finishes this
 * activity, and the click handlers open the settings, trimming or album screens.
 */
package tv.calriza.kyawasta;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ad_stir.icon.IconView;
import com.ad_stir.interstitial.AdstirInterstitial;
import com.google.analytics.tracking.android.EasyTracker;

import jp.ART.android.ArtAdManager;
import jp.ART.android.ArtLtvManager;

import net.metaps.sdk.Factory;

import tv.calriza.kyawasta.api.MetapsRwCheckApi;
import tv.calriza.kyawasta.api.CalrizaApi;
import tv.calriza.kyawasta.util.Common;
import tv.calriza.kyawasta.util.DebugUtils;

public class TopActivity extends Activity {

    /**
     * Created in init during onCreate and used by onKeyDown, so it is set before any key event
     * arrives.
     */
    private AdstirInterstitial mAdStirInterstitial;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top);
        init();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // メタップス計測
        Factory.initialize(TopActivity.this, null, "YOUR_METAPS_APP_ID", "YOUR_METAPS_USER_ID", "YOUR_METAPS_APP_KEY", 0);
        // Runs on every resume, so the Metaps setup, the install report and the reward check below
        // repeat each time the screen comes to the front.
        Factory.runInstallReport();

        // リワード実績チェック
        MetapsRwCheckApi rwCheck = new MetapsRwCheckApi();
        rwCheck.excecute(TopActivity.this, new CalrizaApi.ApiCallback() {
            
            @Override
            public void onResult(CalrizaApi.ApiResult result) {
                if (result != null) {
                    String status = result.getValue("status");
                    
                    // Only an OK status sets the waku preference to true; any other status just
                    // logs, and nothing in this class sets the preference back to false.
                    if ( status.equals(CalrizaApi.STATUS_OK) ) {
                        DebugUtils.printDebug("i", Common.SALE_ITEM.id + " 管理状態にする(リワード履歴あり)");
                        Common.savePreferenceVal(TopActivity.this, "tv.calriza.kyawasta.PREFERENCE.waku", true);
                        
                        // ART成果連係 ltv 
                        ArtAdManager tracker = new ArtAdManager(TopActivity.this);
                        ArtLtvManager ltvManager = new ArtLtvManager(tracker);
                        ltvManager.addParam("sale_item_id", Common.SALE_ITEM.id);
                        // Sent on each resume where the status is OK, tagged with the sale item id
                        // added just above.
                        ltvManager.sendLtvConversion(
                            757, 
                            "tv.calriza.kyawasta.PREFERENCE.sess"
                            );
                    } else {
                        DebugUtils.printDebug("i", Common.SALE_ITEM.id + " リワード履歴なし");
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);    
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);    
    }

    @Override
    protected void onPause() {
        
        super.onPause();
    }

    /**
     * 初期化
     */
    @SuppressWarnings("deprecation")
    private void init() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();

        int dispWidth = disp.getWidth();
        int dispHeight = disp.getHeight();
        // ディスプレイ解像度が限られている場合は、表示するアイコンを3つにする
        int iconNum = 4;
        // Both dimensions must be within the limits: 480x800 gives 3 icons, while 720x1280 or
        // 540x1280 gives 4. The deprecated Display getters return sizes for the current
        // orientation.
        if ( dispWidth <= 540 && dispHeight <= 960 ) {
            iconNum = 3;
        }
        IconView adv = new IconView(TopActivity.this, "YOUR_ADSTIR_MEDIA_ID", 2, iconNum);
        // アイコン(または広告)の表示切り替え間隔を30秒に設定
        adv.setInterval(30L);
        // アイコン(または広告)を中央配置にしない
        adv.setCenter(false);
        // レイアウトにアイコンを追加
        LinearLayout adStirIconLayout = (LinearLayout) findViewById(R.id.adstir_icon);
        adStirIconLayout.addView(adv);

        // アドステバナー表示
        LinearLayout adStirBannerLayout = (LinearLayout) findViewById(R.id.adstir_banner_layout);
        adStirBannerLayout.addView(Common.getAdStirBanner(TopActivity.this));

        // ART成果連係
        ArtAdManager tracker = new ArtAdManager(this);
        // Sent from init, so the plain conversion and the 741 LTV conversion go out once per
        // creation of this activity, unlike the reward-linked one sent on resume.
        tracker.sendConversion();
        ArtLtvManager ltvManager = new ArtLtvManager(tracker);
        ltvManager.sendLtvConversion(
            741, 
            "tv.calriza.kyawasta.PREFERENCE.sess"
            );
        
        // アドステ　インタースティシャル初期化
        mAdStirInterstitial = new AdstirInterstitial("YOUR_ADSTIR_MEDIA_ID", 3);
        // Loaded ahead of time so it is ready when showTypeA in onKeyDown displays it on back.
        mAdStirInterstitial.load();
        // 終了ボタンを否定ボタンに設定
        mAdStirInterstitial.setNegativeButtonText(getString(R.string.adstir_exit));
        // Only the negative button finishes the activity; the positive button and outside taps
        // leave the user on this screen.
        mAdStirInterstitial.setDialoglistener(new AdstirInterstitial.AdstirInterstitialDialogListener() {

            @Override
            public void onPositiveButtonClick() {
                // 肯定ボタンが選択された時は何もしない
            }

            @Override
            public void onNegativeButtonClick() {
                // 否定ボタンが選択された時は終了する
                TopActivity.this.finish();
            }

            @Override
            public void onCancel() {
                // 広告ウィンドウの外側が選択された時は何もしない
            }
        });

    }

    /**
     * 設定ボタンを押した時
     * @param v
     */
    public void onGoSettingCliked(View v) {
        Intent intent = new Intent(TopActivity.this, SettingActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_in_anim, R.anim.activity_out_anim);
    }

    /**
     * デコボタンを押した時
     * @param v
     */
    public void onGoDecoClicked(View v) {
        // 顔画像が登録済みかチェック
        if (Common.isFaceCreate(this)) {
            // The trimming screen opens only when Common.isFaceCreate reports a stored face image;
            // otherwise the confirm dialog offers the album instead.
            Intent intent = new Intent(TopActivity.this, ImageTrimActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_in_anim, R.anim.activity_out_anim);
        } else {
            SeiriConfirmDialog dialog = new SeiriConfirmDialog(TopActivity.this);
            dialog.show();
        }

    }

    /**
     * 整理ボタンを押した時
     * @param v
     */
    public void onGoAlbumClicked(View v) {
        Intent intent = new Intent(TopActivity.this, AlbumActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_in_anim, R.anim.activity_out_anim);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Back is consumed, with ret left true, and shows the interstitial instead of closing;
            // leaving happens through its negative button.
            mAdStirInterstitial.showTypeA(this);
            break;
        default:
            // Other keys get the default handling and its return value.
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    
    /**
     * 顔画像未登録の場合にアルバムを開くダイアログ
     */
    public class SeiriConfirmDialog extends Dialog {
        /**
         * Declared as an inner class so its listeners can start AlbumActivity and apply the
         * transition through the enclosing activity.
         */
        public SeiriConfirmDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_seiri_confirm);

            // The transparent window background drops the default dialog frame, so only the custom
            // layout's own drawing shows.
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            ImageButton seiri = (ImageButton) findViewById(R.id.btn_seiri);
            seiri.setOnClickListener(onSeiriClickListener);

            Button btn = (Button) findViewById(R.id.close_btn);
            // Closing only dismisses the dialog and leaves the user on the top screen.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SeiriConfirmDialog.this.dismiss();
                }
            });
        }

        /** 整理クリックリスナー */
        private View.OnClickListener onSeiriClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SeiriConfirmDialog.this.dismiss();
                // Opens the same album screen as onGoAlbumClicked, after dismissing the dialog so
                // it does not remain over TopActivity.
                Intent intent = new Intent(TopActivity.this, AlbumActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_in_anim, R.anim.activity_out_anim);
            }
        };
    }

}
