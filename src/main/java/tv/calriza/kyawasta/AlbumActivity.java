/*
 * Runs the album screen: a grid of saved image files that can be opened one at a time or checked
 * and deleted in bulk, plus in-app purchase of a "waku" feature and a stamp pack through Google
 * Play billing. Setup builds the grid, then starts the IabHelper, whose inventory query checks
 * owned items against the app server, stores flags in preferences and redraws the grid. A purchase
 * registers a fresh payload with the server first, launches the Play flow with that payload, and
 * on return verifies it again before granting the item. The isDeleteMode and isBilling fields,
 * plus preference flags, are the state that ties the handlers together.
 */
package tv.calriza.kyawasta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import jp.ART.android.ArtAdManager;
import jp.ART.android.ArtLtvManager;

import net.metaps.sdk.Factory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import tv.calriza.kyawasta.adapter.AlbumImageAdapter;
import tv.calriza.kyawasta.api.ItemDownloder;
import tv.calriza.kyawasta.billing.IabHelper;
import tv.calriza.kyawasta.billing.IabResult;
import tv.calriza.kyawasta.billing.Inventory;
import tv.calriza.kyawasta.billing.Purchase;
import tv.calriza.kyawasta.item.AlbumItem;
import tv.calriza.kyawasta.item.SaleItem;
import tv.calriza.kyawasta.util.Common;
import tv.calriza.kyawasta.util.CustomProgressDialog;
import tv.calriza.kyawasta.util.DebugUtils;
import tv.calriza.kyawasta.util.TutorialDialog;

/**
 * Holds all screen state; the dialog classes below are inner (non-static) so their buttons can
 * call startBilling, startBillingForStamp and deleteExc directly.
 */
public class AlbumActivity extends Activity {

    public static final String INTENT_SHOWFILE = "showfile";
    /**
     * Sent as the "status" field to the server: INIT after a purchase has just completed, COMP
     * when an owned item is found while checking the inventory.
     */
    public static int PAYSTATUS_INIT = 1;
    public static int PAYSTATUS_COMP = 2;

    private TextView mDelModeCancel;
    private ImageButton mDelModeBtn;
    private ImageButton mAllDelBtn;
    private GridView mGridView;
    /**
     * Files shown in the grid, replaced on every updateView; the item click handler indexes it by
     * grid position, so it must stay in the same order as the adapter built from it.
     */
    private File[] mFiles;
    /**
     * Chooses what a grid tap does: toggles a check mark when true, opens the file when false;
     * flipped by the delete button and reset to false after a deletion.
     */
    private boolean isDeleteMode = false;
    private WakuBuyConfirmDialog mPaymentDialog;
    private StampBuyConfirmDialog mStampPaymentDialog;
    private CustomProgressDialog mProgressDialog;
    private AlbumImageAdapter mAdapter;

    /**
     * Created by setupIAB and, after an already-owned purchase error, disposed and recreated;
     * onActivityResult hands results to it first.
     */
    private IabHelper mHelper = null;
    /**
     * Set when a purchase attempt starts and cleared on every early exit and in the purchase
     * listener, so a second tap cannot start a second flow at the same time.
     */
    private boolean isBilling = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        // init must run before setupIAB, because the inventory listener ends by calling
        // updateView, which needs the grid and buttons already looked up.
        init();
        setupIAB();

        // The tutorial shows at most once: the flag is written before the dialog opens, and it is
        // skipped entirely when Common.isFaceCreate is true.
        if ( !Common.isFaceCreate(this) && !Common.getPreferenceVal(this, "tv.calriza.kyawasta.PREFERENCE.tutorial_3", false)) {
            Common.savePreferenceVal(this, "tv.calriza.kyawasta.PREFERENCE.tutorial_3", true);
            new TutorialDialog(this, getString(R.string.tutolial_title_3), new int[]{R.drawable.tutorial_3}).show();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on create, so the offer wall used from the purchase
        // dialog has been set up whenever the screen is visible.
        Factory.initialize(
                this,
                null,
                "METAPS_USER_ID",
                "METAPS_APP_ID",
                "METAPS_APP_KEY",
                0);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugUtils.printDebug("v","onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Results from the purchase flow go to the helper first; only request codes it does not
        // handle fall through to the default behavior.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            DebugUtils.printDebug("v","onActivityResult handled by IABUtil.");
        }
    }

    /***************************************
     * 初期化 　　　　　　　　　　　　　　　　　　
     ***************************************/
    private void init() {
        // Cancel and execute appear only in delete mode, the delete-mode button only outside it;
        // changeVisible switches between these sets.
        mDelModeCancel = (TextView)findViewById(R.id.btn_delete_mode_cancel);
        mDelModeBtn = (ImageButton)findViewById(R.id.btn_delete_mode);
        mAllDelBtn = (ImageButton)findViewById(R.id.btn_delete_exec);
        mGridView =(GridView)findViewById(R.id.gridview);
        mGridView.setOnItemClickListener(new GridView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
                AlbumItem dto = (AlbumItem) parent.getItemAtPosition(position);
                // In delete mode a tap flips the item's check mark, redraws the grid and
                // re-evaluates whether the delete button may be enabled.
                if(isDeleteMode){
                    dto.isCheck = !dto.isCheck;
                    mAdapter.notifyDataSetChanged();
                    changeCheckState();
                }else{
                    Intent intent = new Intent(AlbumActivity.this,LibraryActivity.class);
                    // Opens the tapped file in LibraryActivity by path; position maps to mFiles
                    // because the adapter was built from that same array.
                    intent.putExtra("show_file_name", mFiles[position].getPath());
                    startActivity(intent);
                }
            }
        });

        // AdStir バナー
        LinearLayout adStirBannerLayout = (LinearLayout)findViewById(R.id.adstir_banner_layout);
        adStirBannerLayout.addView(Common.getAdStirBanner(this));

        // Builds the grid once here; later calls come from the inventory, consume, purchase and
        // deletion paths.
        updateView();
    }

    /***************************************
     * 画面表示更新　　　　
     ***************************************/
    private void updateView(){

        // 有料機能
        if(Common.getPreferenceVal(this,"tv.calriza.kyawasta.PREFERENCE.waku",false)){
            findViewById(R.id.bunner_waku).setVisibility(View.GONE);
        }

        // A new adapter is built on every call, so any check marks and the adapter's isDelete flag
        // from before are discarded; callers that need delete mode must set isDelete after this.
        mFiles = Common.getFaceItemList();
        mAdapter = new AlbumImageAdapter(this, mFiles);
        mAdapter.setOnItemCheckListener(new AlbumImageAdapter.OnItemCheckListener() {
            @Override
            public void onCheck() {
                changeCheckState();
            }
        });
        mGridView.setAdapter(mAdapter);

        // Re-applies button visibility for the current isDeleteMode on the new adapter.
        changeVisible();
    }

    /***************************************
     *  Google 端末 IABセットアップ
     ***************************************/
    private void setupIAB() {
        DebugUtils.printDebug("v","setupIAB() Creating IAB helper");
        // The helper is checked with the key from Common.getPublicKey; setup is asynchronous and
        // reports back through the listener.
        mHelper = new IabHelper(this, Common.getPublicKey());
        mHelper.enableDebugLogging(false);
        DebugUtils.printDebug("v","setupIAB() Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                DebugUtils.printDebug("v","setupIAB() Setup finished.");

                // On a failed setup the user is alerted and no inventory query runs, so preference
                // flags keep whatever values they had.
                if (!result.isSuccess()) {
                    DebugUtils.printDebug("v","setupIAB() Setup isSuccess()==false " + result);
                    alert(AlbumActivity.this, getString(R.string.iab_init_failed_msg));
                    return;
                }

                DebugUtils.printDebug("v","Querying inventory.");
                // Only after a successful setup may the inventory be queried; the result comes
                // back in mGotInventoryListener.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    /***************************************
     *  Payload作成
     ***************************************/
    private String createPayload(){
        // Mixes the nanosecond clock with the device UUID so two calls in a row yield different
        // input; the MD5 digest of that string, turned into text by Common.hexString, becomes the
        // payload.
        long now = System.nanoTime();
        String now_uuid = String.valueOf(now) + Common.getUUID(this);
        String createPayloadStr = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            md.update(now_uuid.getBytes());
            byte[] digest = md.digest();
            createPayloadStr = Common.hexString(digest);
        } catch (NoSuchAlgorithmException e) {
            DebugUtils.printDebug("e","Error createPayload() NoSuchAlgorithmException ");
        }
        return createPayloadStr;
    }

    /***************************************
     *  Payload検証処理(サーバ側)
     ***************************************/
    private boolean verifyDeveloperPayload(Purchase p, int status)  {
        // Stays false unless every step succeeds, so a network error, a null response, a non-200
        // status or any other body all count as a failed check.
        boolean result = false;
        try {
            HttpClient httpNetwork = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(Common.API_URL_POST);
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair("scene", "api"));
            list.add(new BasicNameValuePair("parts", "verify_payload"));
            // Sends the payload and order id the Play purchase carries back, so the server can
            // match them against what regist_payload stored before the flow started.
            list.add(new BasicNameValuePair("payload", p.getDeveloperPayload()));
            list.add(new BasicNameValuePair("payment_id", p.getOrderId()));
            list.add(new BasicNameValuePair("status",String.valueOf(status)));
            // The session id is read from preferences with an empty default, so the request is
            // still sent when no session has been saved.
            list.add(new BasicNameValuePair("sess", Common.getPreferenceVal(this, "tv.calriza.kyawasta.PREFERENCE.sess", "")));
            httpPost.setEntity(new UrlEncodedFormEntity(list));

            HttpResponse response = httpNetwork.execute(httpPost);
            if(response == null){
                DebugUtils.printDebug("e","Error verifyDeveloperPayload() response == null ");
            }else{
                int status_code = response.getStatusLine().getStatusCode();
                if(status_code != HttpStatus.SC_OK){
                    DebugUtils.printDebug("e","Error verifyDeveloperPayload() status == " + status_code);
                }else{
                    String replyString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    // Only the exact body "status=OK" passes; "status=OK\n" or "status=NG" both
                    // return false.
                    if (replyString != null && replyString.equals("status=OK")) {
                        DebugUtils.printDebug("v","OK verifyDeveloperPayload() result == " + replyString);
                        result = true;
                    }else{
                        DebugUtils.printDebug("e","OK verifyDeveloperPayload() result == NG");
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            DebugUtils.printDebug("e","Error verifyDeveloperPayload() UnsupportedEncodingException");
        } catch (ClientProtocolException e) {
            DebugUtils.printDebug("e","Error verifyDeveloperPayload() ClientProtocolException");
        } catch (IOException e) {
            DebugUtils.printDebug("e","Error verifyDeveloperPayload() IOException");
        }
        return result;
    }

    // 購入情報取得リスナー
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            DebugUtils.printDebug("v","Query inventory finished.");

            // On failure the user is alerted and the wait screen and grid are left as they are.
            if (result.isFailure()) {
                alert(AlbumActivity.this, "Failed to query inventory: " + result);
                return;
            } else {
                DebugUtils.printDebug("v","Query inventory was successful.");

                // 枠
                Purchase createWakuPurchase = inventory.getPurchase(Common.SALE_ITEM.id);
                DebugUtils.printDebug("i", "課金アイテムの状態確認:" + Common.SALE_ITEM.id + " : " + createWakuPurchase);
                // The server call is last in the condition, so it only runs when an owned purchase
                // with state 0 was actually found.
                if (createWakuPurchase != null && createWakuPurchase.getPurchaseState() == 0 && verifyDeveloperPayload(createWakuPurchase,PAYSTATUS_COMP)) {
                    DebugUtils.printDebug("i", Common.SALE_ITEM.id + " 管理状態にする");
                    // Flags are only ever set to true here; a missing purchase leaves any earlier
                    // true value in place.
                    Common.savePreferenceVal(AlbumActivity.this, "tv.calriza.kyawasta.PREFERENCE.waku", true);
                } else {
                    DebugUtils.printDebug("i", Common.SALE_ITEM.id + " 枠購入履歴はない");
                }

                // スタンプ
                Purchase createStampPurchase = inventory.getPurchase(Common.SALE_STAMP_001.id);
                DebugUtils.printDebug("i", "課金アイテムの状態確認:" + Common.SALE_STAMP_001.id + " : " + createStampPurchase);
                if (createStampPurchase != null && createStampPurchase.getPurchaseState() == 0 && verifyDeveloperPayload(createStampPurchase,PAYSTATUS_COMP)) {
                    DebugUtils.printDebug("i", Common.SALE_STAMP_001.id + " 管理状態にする");
                    Common.savePreferenceVal(AlbumActivity.this, "tv.calriza.kyawasta.PREFERENCE.stamp_001", true);
                    // Owning the stamp pack also starts the stamp download, so a reinstall fetches
                    // the stamps again on the first inventory check.
                    ItemDownloder.getInstance(AlbumActivity.this).excecute(6);
                } else {
                    DebugUtils.printDebug("i", Common.SALE_ITEM.id + " 課金スタンプ001購入履歴はない");
                }

                // Clears the wait screen and redraws the grid so the banner reflects the flag just
                // saved.
                Common.setWaitScreen(AlbumActivity.this, false);
                updateView();

                DebugUtils.printDebug("v", "Initial inventory query finished; enabling main UI.");
            }
        }
    };

    // シングル消費
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // On success the grid is redrawn; on failure the user is alerted; in both cases the wait
        // screen is cleared.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            DebugUtils.printDebug("v","Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                DebugUtils.printDebug("v","Consumption successful. Provisioning.");
                updateView();
            } else {
                alert(AlbumActivity.this, "Error while consuming: " + result);
            }
            Common.setWaitScreen(AlbumActivity.this, false);
            DebugUtils.printDebug("v","End consumption flow.");
        }
    };

    // 購入時処理リスナー
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Cleared first so every outcome below, including errors, allows a new purchase
            // attempt.
            isBilling = false;
            DebugUtils.printDebug("v","Purchase finished: " + result + ", purchase: " + purchase);

            // 購入要求のエラ-処理
            if (result.isFailure()) {
                // Per its comment, 7 means the item is already owned: the helper is torn down and
                // set up again, and the new inventory query grants the flag after server checking.
                if(result.getResponse() == 7){ // 購入済み
                    DebugUtils.printDebug("e","Error purchasing: " + result);
                    if (mHelper != null) mHelper.dispose();
                    mHelper = null;
                    setupIAB();
                    Common.setWaitScreen(AlbumActivity.this, false);
                }else if(result.getResponse() == 2){
                    alert(AlbumActivity.this, getString(R.string.iab_error_msg));
                    DebugUtils.printDebug("e","Error purchasing: " + result);
                    Common.setWaitScreen(AlbumActivity.this, false);
                }else{  // CANCEL等
                    alert(AlbumActivity.this, getString(R.string.iab_cancel_msg));
                    DebugUtils.printDebug("i","purchasing: " + result);
                    Common.setWaitScreen(AlbumActivity.this, false);
                }
            }else{
                // Payload正当性確認+課金情報をサーバ保管
                if ( !verifyDeveloperPayload(purchase,PAYSTATUS_INIT)) {
                    alert(AlbumActivity.this, getString(R.string.iab_invalid_msg));
                    DebugUtils.printDebug("e","Error purchasing. Authenticity verification failed.");
                    Common.setWaitScreen(AlbumActivity.this, false);
                } else {
                    DebugUtils.printDebug("v","Purchase successful.");
                    DebugUtils.printDebug("i","Purchase is " + purchase.getSku());
                    Common.setWaitScreen(AlbumActivity.this, false);

                    // The SKU picks the item: the stamp pack ID grants the stamp flag and starts
                    // the download, any other SKU grants the "waku" flag.
                    if(purchase.getSku().equals(Common.SALE_STAMP_001.id)){
                        // スタンプ
                        Common.savePreferenceVal(AlbumActivity.this, "tv.calriza.kyawasta.PREFERENCE.stamp_001", true);
                        ItemDownloder.getInstance(AlbumActivity.this).excecute(6);

                        // ART広告 LTV
                        ArtAdManager manager = new ArtAdManager(AlbumActivity.this);
                        ArtLtvManager ltv = new ArtLtvManager(manager);
                        ltv.addParam("sale_item_id", Common.SALE_STAMP_001.id);
                        ltv.addParam("_price", Common.SALE_STAMP_001.price);
                        ltv.addParam("get_point", Common.SALE_STAMP_001.point);
                        // Sends a conversion event with the item's id, price and point values
                        // under the given numeric code and the session preference key.
                        ltv.sendLtvConversion(1107, "tv.calriza.kyawasta.PREFERENCE.sess");

                    }else{
                        // 枠
                        Common.savePreferenceVal(AlbumActivity.this, "tv.calriza.kyawasta.PREFERENCE.waku", true);

                        // ART広告 LTV
                        ArtAdManager manager = new ArtAdManager(AlbumActivity.this);
                        ArtLtvManager ltv = new ArtLtvManager(manager);
                        ltv.addParam("sale_item_id", Common.SALE_ITEM.id);
                        ltv.addParam("_price", Common.SALE_ITEM.price);
                        ltv.addParam("get_point", Common.SALE_ITEM.point);
                        ltv.sendLtvConversion(744, "tv.calriza.kyawasta.PREFERENCE.sess");
                    }
                    // Redraws so the "waku" banner disappears once its flag is set.
                    updateView();
                }
            }
        }
    };

    // 課金要求処理
    private void startBilling() {
        // Closes the confirm dialog before anything else, so it is gone even when a purchase is
        // already running and the method returns.
        if (mPaymentDialog != null && mPaymentDialog.isShowing()) mPaymentDialog.dismiss();
        if(isBilling) return;
        isBilling = true;

        SaleItem item = Common.SALE_ITEM;

        // Common.SALE_ITEM may be null; then the user is told the item does not exist and the
        // guard is released.
        if(item == null){
            alert(this, getString(R.string.iab_not_exist_item_msg));
            DebugUtils.printDebug("e", "存在しない商品の購入");
            isBilling = false;
            return;
        }

        DebugUtils.printDebug("v", "Launching purchase flow for [" + item.id + "]");

        // The same payload is registered with the server here and passed to launchPurchaseFlow
        // below, so verifyDeveloperPayload can later match the two.
        String newPayload = createPayload();

        // サーバに購入情報を送信
        try {
            HttpClient httpNetwork = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(Common.API_URL_POST);
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair("scene", "api"));
            list.add(new BasicNameValuePair("parts", "regist_payload"));
            list.add(new BasicNameValuePair("payload", newPayload));
            list.add(new BasicNameValuePair("pay", String.valueOf(item.price)));
            list.add(new BasicNameValuePair("item_id", item.id));
            list.add(new BasicNameValuePair("sess", Common.getPreferenceVal(this, "tv.calriza.kyawasta.PREFERENCE.sess", "")));
            httpPost.setEntity(new UrlEncodedFormEntity(list));

            HttpResponse response = httpNetwork.execute(httpPost);
            if(response == null){
                alert(this, getString(R.string.iab_pay_failed_msg));
                DebugUtils.printDebug("e", "応答なし");
                isBilling = false;
                return;
            }
            int status_code = response.getStatusLine().getStatusCode();
            if(status_code != HttpStatus.SC_OK){
                alert(this, getString(R.string.iab_pay_failed_msg));
                DebugUtils.printDebug("e", "ステータスコード異常 [" + response.getStatusLine().getStatusCode() + "]");
                isBilling = false;
                return;
            }

            String ret = EntityUtils.toString(response.getEntity(), "UTF-8");
            // An empty body or one starting with "<!DOCTYPE" (an HTML page instead of an API
            // reply) is treated as no result; any other body except "status=NG" is accepted, e.g.
            // "status=OK" continues to the Play flow.
            if (ret==null || ret.equals("") || ret.startsWith("<!DOCTYPE")) {
                alert(this, getString(R.string.iab_pay_failed_msg));
                DebugUtils.printDebug("e", "結果が取得できない");
                isBilling = false;
                return;
            }
            if(ret.equals("status=NG")){
                alert(this, getString(R.string.iab_pay_failed_msg));
                DebugUtils.printDebug("e", "エラー処理でNG判定");
                isBilling = false;
                return;
            }
            DebugUtils.printDebug("e", "startBilling() result="+ret);

        } catch (UnsupportedEncodingException e) {
            DebugUtils.printDebug("e", "startBilling() UnsupportedEncodingException");
            isBilling = false;
            return;
        } catch (ClientProtocolException e) {
            DebugUtils.printDebug("e", "startBilling() ClientProtocolException");
            isBilling = false;
            return;
        } catch (IOException e) {
            DebugUtils.printDebug("e", "startBilling() IOException");
            isBilling = false;
            return;
        }

        // 課金ページへ遷移
        DebugUtils.printDebug("v", "課金ページへの遷移開始");
        // 10001 is the request code for the flow; its result returns through onActivityResult to
        // mHelper.handleActivityResult.
        if(mHelper != null){
            mHelper.launchPurchaseFlow(this, item.id, 10001, mPurchaseFinishedListener, newPayload);
        }
    }

    /**
     * Same steps as startBilling, but the item id and price come from the caller instead of
     * Common.SALE_ITEM, and the confirm dialog closed first is the stamp one.
     */
    private void startBillingForStamp(String itemId, int price) {
        if (mStampPaymentDialog != null && mStampPaymentDialog.isShowing()) mStampPaymentDialog.dismiss();
        if(isBilling) return;
        isBilling = true;

        DebugUtils.printDebug("v", "Launching purchase flow for [" + itemId + "]");

        String newPayload = createPayload();

        // サーバに購入情報を送信
        try {
            HttpClient httpNetwork = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(Common.API_URL_POST);
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair("scene", "api"));
            list.add(new BasicNameValuePair("parts", "regist_payload"));
            list.add(new BasicNameValuePair("payload", newPayload));
            // The price is sent as given, so the server records what the caller passed, not a
            // value looked up here.
            list.add(new BasicNameValuePair("pay", String.valueOf(price)));
            list.add(new BasicNameValuePair("item_id", itemId));
            list.add(new BasicNameValuePair("sess", Common.getPreferenceVal(this, "tv.calriza.kyawasta.PREFERENCE.sess", "")));
            httpPost.setEntity(new UrlEncodedFormEntity(list));

            HttpResponse response = httpNetwork.execute(httpPost);
            if(response == null){
                alert(this, getString(R.string.iab_pay_failed_msg));
                DebugUtils.printDebug("e", "応答なし");
                isBilling = false;
                return;
            }
            int status_code = response.getStatusLine().getStatusCode();
            if(status_code != HttpStatus.SC_OK){
                alert(this, getString(R.string.iab_pay_failed_msg));
                DebugUtils.printDebug("e", "ステータスコード異常 [" + response.getStatusLine().getStatusCode() + "]");
                isBilling = false;
                return;
            }

            String ret = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (ret==null || ret.equals("") || ret.startsWith("<!DOCTYPE")) {
                alert(this, getString(R.string.iab_pay_failed_msg));
                DebugUtils.printDebug("e", "結果が取得できない");
                isBilling = false;
                return;
            }
            if(ret.equals("status=NG")){
                alert(this, getString(R.string.iab_pay_failed_msg));
                DebugUtils.printDebug("e", "エラー処理でNG判定");
                isBilling = false;
                return;
            }
            DebugUtils.printDebug("e", "startBilling() result="+ret);

        } catch (UnsupportedEncodingException e) {
            DebugUtils.printDebug("e", "startBilling() UnsupportedEncodingException");
            isBilling = false;
            return;
        } catch (ClientProtocolException e) {
            DebugUtils.printDebug("e", "startBilling() ClientProtocolException");
            isBilling = false;
            return;
        } catch (IOException e) {
            DebugUtils.printDebug("e", "startBilling() IOException");
            isBilling = false;
            return;
        }

        // 課金ページへ遷移
        DebugUtils.printDebug("v", "課金ページへの遷移開始");
        if(mHelper != null){
            mHelper.launchPurchaseFlow(this, itemId, 10001, mPurchaseFinishedListener, newPayload);

            // ART広告 LTV
            ArtAdManager manager = new ArtAdManager(this);
            ArtLtvManager ltv = new ArtLtvManager(manager);
            ltv.addParam("sale_item_id", Common.SALE_STAMP_001.id);
            ltv.addParam("_price", Common.SALE_STAMP_001.price);
            ltv.addParam("get_point", Common.SALE_STAMP_001.point);
            ltv.sendLtvConversion(1108, "tv.calriza.kyawasta.PREFERENCE.sess");
        }
    }

    /***************************************
     * 表示ステータスの変化　　　　　　　　　　　　
     ***************************************/
    private void changeVisible() {
        DebugUtils.printDebug("i","changeVisible() " + isDeleteMode);
        // Entering delete mode shows cancel and execute, hides the delete-mode button, disables
        // execute and clears every check mark, so each session starts with nothing selected.
        if (isDeleteMode) {
            mDelModeCancel.setVisibility(View.VISIBLE);
            mAllDelBtn.setVisibility(View.VISIBLE);
            mDelModeBtn.setVisibility(View.GONE);
            mAllDelBtn.setEnabled(false);
            int count = mAdapter.getCount();
            for(int i=0;i < count;i++){
                AlbumItem aImage = mAdapter.getItem(i);
                aImage.isCheck = false;
            }
        } else {
            mDelModeCancel.setVisibility(View.GONE);
            mAllDelBtn.setVisibility(View.GONE);
            mDelModeBtn.setVisibility(View.VISIBLE);
        }
    }

    // 選択状態の変化
    private void changeCheckState(){
        // Enables the delete button as soon as one checked item is found; it is disabled only when
        // the last item is reached unchecked. With zero items the loop never runs and the button
        // keeps its state.
        int count = mAdapter.getCount();
        for(int i=0;i < count;i++){
            AlbumItem item = mAdapter.getItem(i);
            DebugUtils.printDebug("v","item.isCheck i=" + i + " item.isCheck=" + item.isCheck);
            if(item.isCheck){
                mAllDelBtn.setEnabled(true);
                break;
            }else{
                // Reached only if no earlier item was checked, since a checked item breaks out of
                // the loop first.
                if(i == count-1){
                    mAllDelBtn.setEnabled(false);
                }
            }
        }
    }

    /*************************************************
     * 削除処理
     *************************************************/
    private void deleteExc(){
        // The progress dialog is created once and reused, and cannot be cancelled, so the user
        // cannot leave mid-deletion.
        if(mProgressDialog == null){
            mProgressDialog = new CustomProgressDialog(this, getString(R.string.progress_msg_delete));
            mProgressDialog.setCancelable(false); // 処理中にキャンセル出来なくする
        }
        mProgressDialog.show();

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // 削除するファイル
                ArrayList<File> delFiles = new ArrayList<File>();
                // Collects the checked files first, then deletes them, so deleting does not change
                // what is read from the adapter during the scan.
                for(int i=0;i<mAdapter.getCount();i++){
                    AlbumItem item = mAdapter.getItem(i);
                    if(item.isCheck){
                        delFiles.add(item.file);
                        DebugUtils.printDebug("v","onDeleteExecBtnCliked() add " + item.file.getPath());
                    }
                }

                // 削除処理
                for(int i=0;i < delFiles.size();i++){
                    String filename = delFiles.get(i).getName();
                    // The related folder name is the app name plus the file name from index 1 up
                    // to the first dot at index 2 or later; e.g. "a1234.jpg" gives app name +
                    // "1234". A name with no dot at index 2 or later makes substring throw.
                    String dirname = getResources().getString(R.string.app_name) + filename.substring(1, filename.indexOf(".", 2));
                    DebugUtils.printDebug("v","onDeleteExecBtnCliked() dirname " + dirname);
                    File deleteDir = new File(Common.getAppDir(), dirname);
                    // The related folder under Common.getAppDir is cleaned before the image itself
                    // is removed.
                    Common.cleanFile(deleteDir, AlbumActivity.this);
                    boolean deleteCheck = delFiles.get(i).delete();
                    DebugUtils.printDebug("v","deleteCheck " + deleteCheck + filename);
                    // Scanning the now-deleted path lets the media index drop its entry for the
                    // file.
                    MediaScannerConnection.scanFile(AlbumActivity.this, new String[] {delFiles.get(i).getPath()}, null, null);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if(mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
                // Deletion always leaves delete mode; updateView then makes a new adapter, so
                // isDelete is set on that new adapter afterwards and would be lost if set before.
                isDeleteMode = false;
                updateView();
                mAdapter.isDelete = isDeleteMode;
                mAdapter.notifyDataSetChanged();
            }
        };
        task.execute();
    }

    /***********************************
     * アラートメッセージ
     ***********************************/
    private void alert(Context context ,String _message) {
        // Shows a one-button message; a touch outside does not close it, so the user must press
        // OK.
        AlertDialog.Builder bld = new AlertDialog.Builder(context);
        bld.setMessage(_message);
        bld.setNeutralButton("OK", null);
        DebugUtils.printDebug("d","Showing alert dialog: " + _message);
        AlertDialog dialog = bld.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /*************************************************
     * 　　　　　クリックリスナー
     *************************************************/
    //　戻るボタン
    public void onBackBtnCliked(View v){
        finish();
    }
    // 枠購入ボタン
    public void onWakuBuyClicked(View v){
        // A new dialog is made on each click and kept in the field so startBilling can dismiss it.
        mPaymentDialog = new WakuBuyConfirmDialog(this);
        mPaymentDialog.show();
    }
    // スタンプ購入ボタン
    public void onStamp001BuyClicked(View v){
        mStampPaymentDialog = new StampBuyConfirmDialog(this);
        mStampPaymentDialog.show();
    }
    // 削除実行ボタン
    public void onDeleteExecBtnCliked(View v){
        DebugUtils.printDebug("v","onDeleteExecBtnCliked()");
        new DeleteConfirmDialog(this).show();
    }
    // 削除ボタン
    public void onDeleteBtnCliked(View v){
        // Toggles delete mode and copies it into the adapter before changeVisible clears the
        // checks and the grid is redrawn.
        isDeleteMode = !isDeleteMode;
        DebugUtils.printDebug("v", "onDeleteBtnCliked() isDeleteMode=" + isDeleteMode);
        mAdapter.isDelete = isDeleteMode;
        changeVisible();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Asks for confirmation before deleting; its layout has a delete button that runs deleteExc
     * and a close button that only dismisses.
     */
    public class DeleteConfirmDialog extends Dialog  {

        public DeleteConfirmDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_delete_confirm);

            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            ImageButton delete = (ImageButton)findViewById(R.id.delete_btn);
            delete.setOnClickListener(onDeleteClickListener);

            Button btn = (Button)findViewById(R.id.close_btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }

        /**
         * Field initializers run during construction, so this listener exists by the time onCreate
         * attaches it.
         */
        private View.OnClickListener onDeleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the background deletion, which shows its own progress dialog, then closes
                // this one.
                deleteExc();
                dismiss();
            }
        };
    }

    /**
     * Offers two ways to get the "waku" feature: a paid purchase through startBilling or the offer
     * wall.
     */
    public class WakuBuyConfirmDialog extends Dialog  {

        public WakuBuyConfirmDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_waku_confirm);

            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            // 購入 / オファーウォール
            ImageButton buybtn= (ImageButton)findViewById(R.id.btn_buy);
            buybtn.setOnClickListener(onBuyClickListener);
            ImageButton rewardbtn = (ImageButton)findViewById(R.id.btn_reward);
            rewardbtn.setOnClickListener(onRewardClickListener);

            Button btn = (Button)findViewById(R.id.close_btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }

        private View.OnClickListener onBuyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startBilling();
                dismiss();
            }
        };
        private View.OnClickListener onRewardClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the offer wall with the session id from preferences, empty if none is
                // saved.
                Factory.launchOfferWall(
                        AlbumActivity.this,
                        Common.getPreferenceVal(AlbumActivity.this, "tv.calriza.kyawasta.PREFERENCE.sess", ""),
                        "");
                dismiss();
            }
        };
    }

    /**
     * Shows either a buy button or a download button for the stamp pack, depending on whether the
     * stamp_001 flag is already true.
     */
    public class StampBuyConfirmDialog extends Dialog  {

        public StampBuyConfirmDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_stamp_confirm);

            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            ImageButton buybtn= (ImageButton)findViewById(R.id.btn_buy);
            buybtn.setOnClickListener(onBuyClickListener);
            ImageButton dlbtn = (ImageButton)findViewById(R.id.dl_buy);
            dlbtn.setOnClickListener(onDlClickListener);

            TextView stampt = (TextView)findViewById(R.id.stamp_buy_text);
            // Once owned, the text switches to the download wording and the buy button is hidden,
            // so the pack cannot be bought twice from here.
            if(Common.getPreferenceVal(AlbumActivity.this,"tv.calriza.kyawasta.PREFERENCE.stamp_001",false)){
                stampt.setText(R.string.stamp_dl_text);
                findViewById(R.id.btn_buy).setVisibility(View.GONE);
            }else{
                stampt.setText(R.string.stamp_buy_text);
                findViewById(R.id.dl_buy).setVisibility(View.GONE);
            }

            Button btn = (Button)findViewById(R.id.close_btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

        }

        private View.OnClickListener onBuyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Buys the stamp pack with the id and price from Common.SALE_STAMP_001.
                startBillingForStamp(Common.SALE_STAMP_001.id, Common.SALE_STAMP_001.price);
                dismiss();
            }
        };
        private View.OnClickListener onDlClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // Re-runs the stamp download for a pack that is already owned, without contacting
                // billing.
                ItemDownloder.getInstance(AlbumActivity.this).excecute(6);
            }
        };
    }
}
