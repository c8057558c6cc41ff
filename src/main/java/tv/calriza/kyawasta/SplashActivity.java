/*
 * Runs the launch sequence that leads to the main screen. It first rejects devices whose
 * Common.getUUID value is unusable, then picks a path from two stored preferences, the session id
 * and the init flag. Without a session it calls UserCheckApi to get and store one, then runs
 * InitApi unless series "1" items already exist. With a session but no init flag it goes straight
 * to that init step, and with both it runs VersionCheckApi instead. The init paths meet in
 * mCompListener, which saves the outcome in the init flag and, on success, registers GCM and calls
 * startTask. startTask's animation end opens TopActivity and finishes this activity, while
 * mProgressDialog is shared across these callbacks.
 */
package tv.calriza.kyawasta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;

import tv.calriza.kyawasta.api.InitApi;
import tv.calriza.kyawasta.api.UserCheckApi;
import tv.calriza.kyawasta.api.VersionCheckApi;
import tv.calriza.kyawasta.api.CalrizaApi;
import tv.calriza.kyawasta.db.ItemDao;
import tv.calriza.kyawasta.util.Common;
import tv.calriza.kyawasta.util.CustomProgressDialog;
import tv.calriza.kyawasta.util.DebugUtils;
import tv.calriza.kyawasta.util.GCMRegistUtils;

public class SplashActivity extends Activity {

    /**
     * Created in onCreate only when the device passes the identifier check, so it stays null on
     * the not-supported path; every dismissal site null-checks it for that reason.
     */
    CustomProgressDialog mProgressDialog;

    /**
     * 初期化処理完了時の処理
     */
    private InitApi.InitCompListener mCompListener = new InitApi.InitCompListener() {

        // Reached either from InitApi when it finishes or called directly with true when series
        // "1" items are already stored. Saving the flag on both outcomes sets the next launch's
        // path: true with a stored session leads to the version check, and false repeats the init
        // step. GCM registration happens only here, so a launch that takes the version-check path
        // does not register again.
        @Override
        public void onComp(boolean success) {

            // プログレスダイアログを閉じる
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            if (success) {
                // 成功の場合は、初期化完了フラグON
                Common.savePreferenceVal(SplashActivity.this, "tv.calriza.kyawasta.PREFERENCE.init", true);

                // GCMの登録を行う
                GCMRegistUtils.registGCM(SplashActivity.this);

                // 起動時処理の開始
                startTask();
            } else {
                // 失敗の場合は、初期化済みフラグOFF
                Common.savePreferenceVal(SplashActivity.this, "tv.calriza.kyawasta.PREFERENCE.init", false);

                // アラートを表示
                showAleartDialog();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // スクリーンオン保持設定
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_splash);

        // UUIDが取れない場合は、アプリを利用できない
        if (Common.getUUID(this) == null || Common.getUUID(this).equals("") || Common.getUUID(this).equals("000000000000000")) {
            // Any of the three rejected identifier values stops the launch here: no progress
            // dialog is created and no API is called, so the dialog's finish button is the only
            // way out.
            showNotSupportDialog();
        } else {
            // プログレスダイアログを表示する
            boolean initFlg = Common.getPreferenceVal(this, "tv.calriza.kyawasta.PREFERENCE.init", false);
            // The flag only changes the progress message here: the boot text once an init has
            // succeeded before, and the init text otherwise.
            if (initFlg) {
                mProgressDialog = new CustomProgressDialog(this, getString(R.string.progress_msg_boot));
            } else {
                mProgressDialog = new CustomProgressDialog(this, getString(R.string.progress_msg_init));
            }
            mProgressDialog.show();

            // セッションIDの指定がない場合は、ユーザー情報取得API通信を行う
            String sess = Common.getPreferenceVal(SplashActivity.this, "tv.calriza.kyawasta.PREFERENCE.sess", "");
            // An empty stored session means no user check has succeeded yet, for example on the
            // first launch, because the session is saved only when a server result carries a sess
            // value.
            if ( sess.equals("")) {
                DebugUtils.printDebug("v", "sess=" + sess);

                UserCheckApi userCheck = new UserCheckApi();
                userCheck.excecute(SplashActivity.this, new CalrizaApi.ApiCallback() {
                    
                    @Override
                    public void onResult(CalrizaApi.ApiResult result) {
                        DebugUtils.printDebug("v", String.valueOf(result));
                        
                        if (result != null) {
                            String sess = result.getValue("sess");
                            
                            // A result without sess is handled like an init failure: the progress
                            // dialog is closed and the error dialog offers only finishing.
                            if ( sess != null ) {
                                // The session is stored before the init step, so a later launch
                                // skips UserCheckApi even if the init below fails and goes to the
                                // init retry branch instead.
                                Common.savePreferenceVal(SplashActivity.this, "tv.calriza.kyawasta.PREFERENCE.sess", sess);
                                
                                // DB情報を見て画像登録が存在しない場合のみ登録を行う。
                                ItemDao dao = new ItemDao(SplashActivity.this);
                                // Initialisation runs only when no items of series "1" are stored
                                // yet; stored items count as a finished one.
                                if ( dao.findBySeries("1").size() == 0 ) {
                                    // 初期化処理APIを実行する
                                    InitApi init = InitApi.getInstance(SplashActivity.this, mCompListener);
                                    init.excecute();
                                } else {
                                    // Calling the listener directly reuses its success handling,
                                    // so the init flag is still set and GCM is still registered
                                    // when no download is needed.
                                    mCompListener.onComp(true);
                                }
                            } else {
                                // プログレスダイアログを閉じる
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                                
                                // アラートを表示
                                showAleartDialog();
                            }
                            
                        }
                    }
                });
            } else {
                // A session exists but no init has succeeded, so the user check is skipped and
                // only the init step is retried; this path never runs the version check.
                if (!initFlg) {
                    // 初期化が完了していない場合は、初期化API処理を行う。
                    DebugUtils.printDebug("v", "sess=" + sess + " initFlg=" + initFlg);
                    ItemDao dao = new ItemDao(this);
                    if ( dao.findBySeries("1").size() == 0 ) {
                        DebugUtils.printDebug("v", "InitApi excecute()");
                        
                        // 初期化処理APIを実行する
                        InitApi init = InitApi.getInstance(this, mCompListener);
                        init.excecute();
                    } else {
                        mCompListener.onComp(true);
                    }
                } else {
                    // アプリのバージョンチェック
                    VersionCheckApi version = new VersionCheckApi();
                    // Runs only when both the session and the init flag are stored. An update
                    // value of "need" shows the store dialog, and any other value, including a
                    // missing one, continues to startTask.
                    version.excecute(this, new CalrizaApi.ApiCallback() {

                        @Override
                        public void onResult(CalrizaApi.ApiResult result) {
                            DebugUtils.printDebug("v", String.valueOf(result));

                            if (result != null) {
                                String update = result.getValue("update");
                                if (update != null && update.equals("need")) {
                                    // アップデート必要あり
                                    UpdateConfirmDialog dialog = new UpdateConfirmDialog(SplashActivity.this);
                                    // The dialog cannot be cancelled, so the launch goes no
                                    // further than the store link.
                                    dialog.show();
                                } else {
                                    // アプリのバージョンは問題ないので、起動時処理を開始する
                                    startTask();
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the visible period of the activity to Google Analytics, and onStop closes it
        // with activityStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * 初期化処理完了後の起動処理
     */
    private void startTask() {

        // ダイアログが残っている場合は、閉じる
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // startTask is reached from mCompListener, which has already dismissed the dialog, or
            // from the version check, which has not, so the dialog is closed only if it is still
            // showing.
            mProgressDialog.dismiss();
        }

        // 終了時に画像を非表示にするためにfinal
        final ImageView splashImg = (ImageView) findViewById(R.id.splash_img);

        // スプラッシュアニメーション
        final Animation splashAnim = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.splash_anim);
        // The next screen opens only when the splash animation ends, so the length of
        // R.anim.splash_anim sets how long the splash stays on screen.
        splashAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                splashImg.setVisibility(View.GONE);

                Intent intent = new Intent(SplashActivity.this, TopActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_in_anim, R.anim.activity_out_anim);

                // Finishing removes the splash from the back stack, so pressing back on
                // TopActivity does not return here.
                SplashActivity.this.finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        splashImg.startAnimation(splashAnim);
    }

    /**
     * 初期化処理エラーダイアログを表示
     */
    private void showAleartDialog() {
        // Shown for an init failure or a user-check result without a session. Its only exit is the
        // OK button, which finishes without retrying, so the next launch retries from the saved
        // preferences.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(getString(R.string.dialog_init_error_title));
        alertDialog.setMessage(getString(R.string.dialog_init_error_msg));
        alertDialog.setPositiveButton(getString(R.string.dialog_ok_msg), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SplashActivity.this.finish();
            }
        });

        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean ret;
                switch (keyCode) {
                // 戻るキーが押された時
                case KeyEvent.KEYCODE_BACK:
                    // Returning true consumes the back key so it cannot close the dialog; every
                    // other key gets the default handling.
                    ret = true;
                    break;
                default:
                    ret = false;
                    break;
                }
                return ret;
            }
        });
        alertDialog.show();
    }

    /**
     * アプリ未対応通知ダイアログ
     */
    private void showNotSupportDialog() {
        // Used when the device identifier is rejected. Like the init error dialog, it consumes the
        // back key, and its button finishes the activity.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(getString(R.string.dialog_boot_error_title));
        alertDialog.setMessage(getString(R.string.dialog_boot_error_msg));
        alertDialog.setPositiveButton(getString(R.string.dialog_finish_msg), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SplashActivity.this.finish();
            }
        });

        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean ret;
                switch (keyCode) {
                // 戻るキーが押された時
                case KeyEvent.KEYCODE_BACK:
                    ret = true;
                    break;
                default:
                    ret = false;
                    break;
                }
                return ret;
            }
        });
        alertDialog.show();
    }

    /**
     * アップデート確認ダイアログ
     */
    public class UpdateConfirmDialog extends Dialog {
        /**
         * Declared as an inner, non-static class so its button can call the activity's
         * startActivity and finish.
         */
        public UpdateConfirmDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_gostore);

            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            // With cancelling turned off, back and outside taps leave the dialog open, so the
            // market button is the only way on.
            setCancelable(false);

            ImageButton update = (ImageButton) findViewById(R.id.btn_market);
            update.setOnClickListener(onMarketClickListener);
        }

        private View.OnClickListener onMarketClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UpdateConfirmDialog.this.dismiss();
                // Opens Common.URL_MARKET with ACTION_VIEW and lets the system choose the handler,
                // then finishes the splash so that coming back from the store does not return to
                // this screen.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Common.URL_MARKET));
                startActivity(intent);
                SplashActivity.this.finish();
            }
        };
    }

}
