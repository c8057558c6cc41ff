/*
 * Handles GCM callbacks for the app. On registration it POSTs the registration ID, a session value
 * read from preferences, and fixed "scene"/"parts" fields to Common.API_URL_POST, and it undoes
 * the GCM registration if the server does not answer HTTP 200. On unregistration it POSTs the same
 * form with a different "parts" value. An incoming message is split on a delimiter into title,
 * body and an optional URL, then shown as a status bar notification that opens either the splash
 * screen or that URL.
 */
package tv.calriza.kyawasta;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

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

import tv.calriza.kyawasta.util.Common;
import tv.calriza.kyawasta.util.DebugUtils;

/**
 * GCMからのメッセージ通知を処理するクラス
 */
public class GCMIntentService extends GCMBaseIntentService {

	/* (非 Javadoc)
	 * @see com.google.android.gcm.GCMBaseIntentService#onMessage(android.content.Context, android.content.Intent)
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		// The raw "message" extra is the whole payload that notifyStatusBar parses; its format
		// decides which notification is shown.
		String msg = intent.getStringExtra("message");
		DebugUtils.printDebug("v", "GCMIntentService onRegistered()" + msg);

		// ステータスバーに通知
		notifyStatusBar(msg);

	}

	/* (非 Javadoc)
	 * @see com.google.android.gcm.GCMBaseIntentService#onError(android.content.Context, java.lang.String)
	 */
	@Override
	protected void onError(Context context, String errorId) {
	}

	/* (非 Javadoc)
	 * @see com.google.android.gcm.GCMBaseIntentService#onRegistered(android.content.Context, java.lang.String)
	 */
	@Override
	protected void onRegistered(Context context, String regId) {
		DebugUtils.printDebug("v", "GCMIntentService onRegistered() regId=" + regId);
		// Registration and unregistration both post to this same endpoint; only the "parts" field
		// tells the server which operation is meant.
		String urlStr = Common.API_URL_POST;

		//通信処理
		try {
			// A new client is built on every callback, so no connection or cookie state is shared
			// between requests.
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urlStr);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("regId", regId));
			//PREFERENCEからセッション情報を取得
			params.add(new BasicNameValuePair("sess", Common.getPreferenceVal(context, "tv.calriza.kyawasta.PREFERENCE.sess", "")));
			params.add(new BasicNameValuePair("scene", "api"));
			// "gcm_regist" marks this as a registration; onUnregistered sends "gcm_unregist" with
			// otherwise identical fields.
			params.add(new BasicNameValuePair("parts", "gcm_regist"));
			// Form encoding can throw UnsupportedEncodingException, which is caught below along
			// with the network errors.
			httpPost.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse response = httpClient.execute(httpPost);
			// Only status 200 counts as success; any other status, such as 500, takes the failure
			// branch.
			if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(response.getEntity(), "UTF-8");
				//結果確認
				DebugUtils.printDebug("i", "[OK]GCMIntentService onRegistered() HttpStatus.SC_OK result=" + result);
			} else {
				DebugUtils.printDebug("e", "[NG]GCMIntentService onRegistered() regId=" + regId);
				// Dropping the GCM registration keeps the device from holding a registration ID
				// that the server never stored.
				GCMRegistrar.unregister(this);
			}
		} catch (UnsupportedEncodingException e) {
			// Exceptions are only logged and, unlike a non-200 reply, leave the GCM registration
			// in place.
			DebugUtils.printDebug("e", "[NG]GCMIntentService onRegistered() UnsupportedEncodingException");
		} catch (ClientProtocolException e) {
			DebugUtils.printDebug("e", "[NG]GCMIntentService onRegistered() ClientProtocolException");
		} catch (IOException e) {
			DebugUtils.printDebug("e", "[NG]GCMIntentService onRegistered() IOException");
		}
	}

	/* (非 Javadoc)
	 * @see com.google.android.gcm.GCMBaseIntentService#onUnregistered(android.content.Context, java.lang.String)
	 */
	@Override
	protected void onUnregistered(Context context, String regId) {
		DebugUtils.printDebug("v", "[OK]GCMIntentService onUnregistered() regId=" + regId);
		String urlStr = Common.API_URL_POST;

		//通信処理
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urlStr);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("regId", regId));
			//PREFERENCEからセッション情報を取得
			params.add(new BasicNameValuePair("sess", Common.getPreferenceVal(context, "tv.calriza.kyawasta.PREFERENCE.sess", "")));
			params.add(new BasicNameValuePair("scene", "api"));
			params.add(new BasicNameValuePair("parts", "gcm_unregist"));
			httpPost.setEntity(new UrlEncodedFormEntity(params));
			// The same rules as registration apply: only a 200 reply is read as success, and
			// exceptions are only logged.
			HttpResponse response = httpClient.execute(httpPost);
			// GCM has already dropped the ID here, so a non-200 reply is only logged.
			if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(response.getEntity(), "UTF-8");
				//結果確認
				DebugUtils.printDebug("i", "[OK]GCMIntentService onRegistered() HttpStatus.SC_OK result=" + result);
			} else {
				DebugUtils.printDebug("e", "[NG]GCMIntentService onRegistered() regId=" + regId);
			}
		} catch (UnsupportedEncodingException e) {
			DebugUtils.printDebug("e", "[NG]GCMIntentService onRegistered() UnsupportedEncodingException");
		} catch (ClientProtocolException e) {
			DebugUtils.printDebug("e", "[NG]GCMIntentService onRegistered() ClientProtocolException");
		} catch (IOException e) {
			DebugUtils.printDebug("e", "[NG]GCMIntentService onRegistered() IOException");
		}
	}


    private void notifyStatusBar(String msg) {
        PendingIntent contentIntent = null;

		// A payload of two parts gives a title and a body; a third part is taken as a URL to open.
		String[] msgAry = msg.split("#DELEMITER#");
		if (msgAry.length == 2) {
			// ステータスバー選択時に起動するActivityを設定
            Intent notificationIntent = new Intent(android.content.Intent.ACTION_VIEW);
            // With two parts, tapping the notification launches SplashActivity in this package.
            notificationIntent.setClassName("tv.calriza.kyawasta", "tv.calriza.kyawasta.SplashActivity");
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		} else if (msgAry.length == 3) {
			// ステータスバー選択時に開くURLを設定
            Intent notificationIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(msgAry[2]));
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		} else {
			// Any other part count, such as one part with no delimiter or four parts, shows no
			// notification at all.
			return;
		}

		// ティッカーに表示するアプリ名
		Resources res = getApplicationContext().getResources();
		// The ticker always shows the app name, while the title and body shown in the notification
		// come from the message.
		CharSequence contentTitle = res.getString(R.string.app_name);

		// NotificationManagerを取得
		NotificationManager nManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

		// Notificationのインスタンスを生成
		Notification notification = new Notification();

		// Notificationに各種情報を設定
		notification.flags = Notification.FLAG_AUTO_CANCEL;			// 選択時に自動的にキャンセル
		notification.icon = R.drawable.ic_launcher;					// ステータスバーに表示されるアイコン
		notification.tickerText = contentTitle;							// ステータスバーに表示されるテキスト
		// The first part becomes the title and the second the body. Because the notify id is
		// always 1, each new message replaces the previous notification instead of adding another.
		notification.setLatestEventInfo(getApplicationContext(), msgAry[0], msgAry[1], contentIntent);


		// NotificationManagerにNotificationを渡す
		nManager.notify(1, notification);
    }

}
