package tv.calriza.kyawasta.api;

import android.content.Context;

import java.util.HashMap;

/**
 * CalrizaApi
 * YunETのapiを呼び出す抽象クラス
 */
public abstract class CalrizaApi {
    /**
     * Subclasses use these values to fill the status key of the results they build on failure.
     */
    public static String STATUS_OK = "ok";
    public static String STATUS_NG = "ng";

    public abstract void excecute(Context context, ApiCallback callback);
    /**
     * The body is parsed as &-separated key=value pairs with no decoding. For example,
     * "status=ok&ver=2" gives status=ok and ver=2.
     */
    protected ApiResult createApiResult(String paramStr) {

        if(paramStr == null || paramStr.equals("")) {
            return null;
        }

        String[] paramList = paramStr.split("&");
        ApiResult apiResult = new ApiResult();
        for(String param : paramList) {
            // Only pairs that split into exactly two parts are kept. "a=b=c" is dropped, and so is
            // "a=", because split discards trailing empty strings. For a repeated key, the later
            // value wins.
            String[] values = param.split("=");
            if(values != null && values.length == 2) {
                apiResult.put(values[0], values[1]);
            }
        }

        // Returns null when nothing was parsed, so callers treat the body as a failure.
        if(apiResult.getSize() == 0) {
            apiResult = null;
        }

        return apiResult;
    }
    public interface ApiCallback{
        public void onResult(ApiResult apiResult);
    }

    /**
     * This is an inner class, so it is created only through a CalrizaApi instance, as the subclasses
     * do. getValue returns null for an absent key.
     */
    public class ApiResult {
        private HashMap<String,String> result = new HashMap<String,String>();

        public void put(String key,String val){
            result.put(key, val);
        }

        public String getValue(String key) {
            if(result.containsKey(key)) {
                return result.get(key);
            } else {
                return null;
            }
        }

        public int getSize() {
            return result.size();
        }

        @Override
        public String toString() {
            // The output starts with the default object text, followed by key=value pairs, each
            // ending in a comma.
            StringBuilder builder = new StringBuilder(super.toString()+"\n");
            for(String key : result.keySet()){
                builder.append(key +"="+result.get(key)+",");
            }
            return builder.toString();
        }
    }
}
