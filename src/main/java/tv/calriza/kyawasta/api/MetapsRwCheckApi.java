/*
 * POSTs a check_metapsRW request with the stored session to the API URL on a background thread. It
 * parses the reply with createApiResult and hands the result to the callback on the main thread. A
 * null response, a non-200 status, any caught exception, or a body that yields no key=value pairs
 * all lead to a result holding only status=ng. So a non-null callback always receives a non-null
 * ApiResult.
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

public class MetapsRwCheckApi extends CalrizaApi {
    @Override
    public void excecute(final Context context, final ApiCallback callback) {
        AsyncTask<Void,Void,ApiResult> task= new AsyncTask<Void,Void,ApiResult>(){
            @Override
            protected ApiResult doInBackground(Void... params) {
                ApiResult result = null;
                try {
                    // When no session is stored, the empty default is sent as the sess field.
                    String sess = Common.getPreferenceVal(context, "tv.calriza.kyawasta.PREFERENCE.sess", "");

                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(Common.API_URL_POST);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("scene", "api"));
                    nameValuePairs.add(new BasicNameValuePair("parts", "check_metapsRW"));
                    nameValuePairs.add(new BasicNameValuePair("sess", sess));
                    // The entity constructor can throw UnsupportedEncodingException, which the
                    // first catch handles.
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    HttpResponse response = httpClient.execute(httpPost);
                    // The body is read only on a 200 status. Otherwise result stays null.
                    if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String paramStr = EntityUtils.toString(response.getEntity(), "UTF-8");
                        result = createApiResult(paramStr);
                    }
                } catch (UnsupportedEncodingException e) {
                    // Every caught exception is only logged, so result stays null and becomes
                    // status=ng below.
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
                // A new ApiResult is built here because the inner class needs this enclosing
                // instance.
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
