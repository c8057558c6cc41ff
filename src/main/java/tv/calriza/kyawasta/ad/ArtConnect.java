/*
 * Wraps the ART SDK managers in static calls. starter creates an ArtAdManager, calls its
 * sendConversion and returns it for reuse. Each sendConversion overload hands a manager to a new
 * ArtLtvManager, adds any extra key-value parameters, and sends an LTV conversion for the given
 * point and id. The Context overloads create a new ArtAdManager on every call and delegate to the
 * manager overloads.
 */
package tv.calriza.kyawasta.ad;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.ART.android.ArtAdManager;
import jp.ART.android.ArtLtvManager;

public class ArtConnect {

	private ArtConnect () {}
	
	
	public static ArtAdManager starter(Context context) {
		ArtAdManager artAd = new ArtAdManager(context);
	    artAd.sendConversion();
	    return artAd;
	 	}
	
	public static void sendConversion(ArtAdManager artAd,int cvPoint,String buid) {

	    ArtLtvManager artLtv = new ArtLtvManager(artAd);
	    artLtv.sendLtvConversion(cvPoint, buid);
	 	}
	
	public static void sendConversion(Context context,int cvPoint,String buid) {
		
ArtAdManager artAd = new ArtAdManager(context);
		
        sendConversion(artAd, cvPoint, buid);

	 	}
	
	
	public static void sendConversion(ArtAdManager artAd,int cvPoint,String buid,HashMap<String, String> args) {

	    ArtLtvManager artLtv = new ArtLtvManager(artAd);
	    // args must not be null; an empty map sends the conversion with no extra parameters.
	    for (Map.Entry<String, String> entry : args.entrySet()) {
	       
	    	artLtv.addParam(entry.getKey(), entry.getValue());
	    
	    
	    }
	    artLtv.sendLtvConversion(cvPoint, buid);
	 	}
	
	public static void sendConversion(Context context,int cvPoint,String buid,HashMap<String, String> args) {
		
		ArtAdManager artAd = new ArtAdManager(context);
				
		sendConversion(artAd, cvPoint, buid,args);
		 	}
	 	
}
