/*
 * Registers the device by POSTing a user_regist request with the device id from Common.getUUID, a
 * pf value and an empty bc field. The POST runs on a background thread, and the parsed reply is
 * delivered to the callback on the main thread. A null response, a non-200 status, an exception,
 * or a body that yields no key=value pairs all end as a result holding only status=ng. So a
 * non-null callback never gets null.
 */
package tv.calriza.kyawasta.api;

import android.content.Context;
import android.os.AsyncTask;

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

public class UserCheckApi extends CalrizaApi {
    @Override
    public void excecute(final Context context, final ApiCallback callback) {
        AsyncTask<Void,Void,ApiResult> task= new AsyncTask<Void,Void,ApiResult>(){
            @Override
            protected ApiResult doInBackground(Void... params) {
                ApiResult result = null;
                try {
                    // pf is "gp", or "gpg" when Common.isLocalJa() returns false.
                    String pf = "gp";
                    if (!Common.isLocalJa()) {
                        pf += "g";
                    }

                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(Common.API_URL_POST);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("scene", "api"));
                    nameValuePairs.add(new BasicNameValuePair("parts", "user_regist"));
                    nameValuePairs.add(new BasicNameValuePair("udid", Common.getUUID(context)));
                    nameValuePairs.add(new BasicNameValuePair("pf", pf));
                    nameValuePairs.add(new BasicNameValuePair("bc", ""));
                    // UnsupportedEncodingException from the entity constructor is caught below and
                    // leaves result null.
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    HttpResponse response = httpClient.execute(httpPost);
                    // The reply is parsed only on a 200 status. For example, "status=ok&ver=2"
                    // gives two keys, while a body with no key=value pair gives null.
                    if(response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String paramStr = EntityUtils.toString(response.getEntity(), "UTF-8");
                        result = createApiResult(paramStr);
                    }
                } catch (UnsupportedEncodingException e) {
                    // Exceptions are logged and swallowed, so the caller learns of a failure only
                    // through status=ng.
                    DebugUtils.printDebug("e",e.getMessage());
                } catch (ClientProtocolException e) {
                    DebugUtils.printDebug("e",e.getMessage());
                } catch (IOException e) {
                    DebugUtils.printDebug("e",e.getMessage());
                }
                return result;
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {
                // The callback is skipped when null, but the task still runs and its result is
                // dropped.
                if(apiResult==null){
                    apiResult = new ApiResult();
                    apiResult.put("status", STATUS_NG);
                }
                if(callback !=null){
                    callback.onResult(apiResult);
                }
            }
        };
        task.execute();
    }
}
