/*
 * Handles an install broadcast by passing the intent to three other referrer receivers, then
 * reporting the install in three ways. It sends a background GET to a tracking URL built from the
 * device ID, the decoded referrer, the country and the app version. It records an install event on
 * a Google Analytics tracker. For install-referrer intents whose referrer carries a guid, it also
 * sends a background form POST of that guid. onReceive drives all of this: getUrlString and
 * encodeQueryValue prepare the referrer, and sendData uses isConnected to decide whether to post.
 */
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.quamevo.android.bean.GameInfo;
import com.quamevo.android.utils.AndroidUtil;
import com.quamevo.http.HttpUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.quatenex.line.freecoin.sdk.ReferrerReceiver;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import sannkoku.kurassyu.R;

public class AnalyticsReceiver extends BroadcastReceiver {
	
	private static String TAG = "AnalyticsReceiver";
	private static final String REFERRER_KEY = "referrer";
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "AnalyticsReceiver onReceive");
		// GameInfo is initialised first because its version code is read while the tracking URL is
		// built below; the three receivers that follow each get the same unchanged intent before
		// this class does its own work.
		GameInfo.getInstance().init(context);
		//LINE 渠道
		new ReferrerReceiver().onReceive(context, intent);
		new it.partytrack.sdk.ReferrerReceiver().onReceive(context, intent);
		//Google Analytics
		new CampaignTrackingReceiver().onReceive(context, intent);

		// This value is kept only if reading the ga_trackingId string resource throws; the failure
		// is logged and the tracker is still created with it.
		String GA_APP_ID="UA-00000000-0";
		
		try{
			GA_APP_ID = context.getString(R.string.ga_trackingId);
			Log.i(TAG,"GA_APP_ID:"+GA_APP_ID);
		}catch(Exception e){
			Log.e(TAG,"Ex--GA_APP_ID:"+GA_APP_ID ,e);
		}
		
		String refStr=intent.getStringExtra(REFERRER_KEY);
		 // The referrer is null when the extra is absent or decoding fails, and both the URL
		 // choice and the tracker referrer treat null the same as an empty string.
		 String referrer = getUrlString(refStr);
		 
		 Log.d(TAG, "decode referrer=" + referrer);

	     TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	     String phoneid = tm.getDeviceId();//设备唯一号
	     final String urlForThread ;        //项目名字/设备唯一号/？;
	     // With no referrer, country, platform tag and version are joined by semicolons into one
	     // xafrom value. Otherwise the decoded referrer is URL-encoded again into xafrom, and
	     // country and version go in separate update1 and update2 parameters.
	     if (referrer == null || referrer.equals("")) {
			 urlForThread="http://xa.xingcloud.com/v4/ram/"+phoneid+""+"?action=visit&update=ref,xafrom="+Locale.getDefault().getCountry()+";ram@android;"+GameInfo.getInstance().getVersionCode();
		}else {
			 urlForThread="http://xa.xingcloud.com/v4/wushen@Android_tw_1/"+phoneid+"?action=visit&update=ref,xafrom="+encodeQueryValue(referrer)+ "&update1=language,"+Locale.getDefault().getCountry()+ "&update2=version,"+GameInfo.getInstance().getVersionCode();
		}
			 
	   
           // The request runs on its own thread because network access on the main thread is not
           // allowed; an IOException is only printed, and the receiver does not wait for the
           // result.
           Thread thread=new Thread(new Runnable() {
	               @Override    
	               public void run() {
	            	    try {  
	            	    	Log.i(TAG,"行云url="+urlForThread);
	            		 HttpUtils.doGetReturnString(urlForThread);
						 } catch (IOException e) {
					e.printStackTrace();
				  }
	               }
	        }) ;
           
           thread.start();
		// Starts a new session on the tracker for this install and sets its referrer only when one
		// was found.
		Tracker myNewTracker = GoogleAnalytics.getInstance(context.getApplicationContext()).getTracker(GA_APP_ID);
		myNewTracker.setStartSession(true);
		
		if(referrer != null && !referrer.equals(""))
		{
			myNewTracker.setReferrer(referrer);
		}

		// The event category is the UMENG_CHANNEL manifest meta-data value, the label is the
		// decoded referrer (possibly null), and the value is 1.
		String UMENG_CHANNEL=AndroidUtil.getApplicationMetaDataFromAndroidManifestFile(context, "UMENG_CHANNEL");
		myNewTracker.sendEvent(UMENG_CHANNEL,"install",referrer,1L);

		try {
            // A null action or missing extras throws here and lands in the catch below, which only
            // logs the message.
            String action = intent.getAction();
            if (action.equals("com.android.vending.INSTALL_REFERRER"))
            {
                Bundle extras = intent.getExtras();
                String referrerdata = extras.getString(REFERRER_KEY);
               
                
                if ((referrerdata != null) && (!referrerdata.equals("")) && referrerdata.contains("guid")) {
                                Map<String, String> referralParams = new HashMap<String, String>();
                                // The raw extra is decoded here on its own, apart from the earlier
                                // referrer, and only text containing guid reaches this point.
                                referrerdata = URLDecoder.decode(referrerdata, "UTF-8");
                                String[] params = referrerdata.split("&");
                                // Each &-separated pair splits on '=': guid=ab12&utm_source=x
                                // gives {guid=ab12, utm_source=x}, a bare flag maps to an empty
                                // string, a=b=c keeps only b, and a repeated name keeps its last
                                // value.
                                for (String param : params)
                                {
                                       String name = param.split("=")[0];
                                       String value = param.contains("=") ? param.split("=", -1)[1] : "";
                                       referralParams.put(name, value);
                                }                             
                                String guid = referralParams.get("guid");
                                if ((guid != null) && (!guid.equals("")))
                                {                         
                                       sendData(context, guid);
                                }
                                // Returns whether or not a guid was sent, so the log below runs
                                // only for referrers that are empty or lack guid.
                                return;
                }
                Log.i("TrackingReceiver","Referrer is null.");
            }
     } catch (Exception e) {
           Log.e("TrackingReceiver","Error: " + e.getMessage());
     }
	}
	/**
	 * Returns true only when an active network exists and is connected; with no active network the
	 * null result throws, and the catch logs and leaves false.
	 */
	private static boolean isConnected(Context context)
	{
		boolean isConnected = false;
		try {
           final ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
           if (connMgr != null) {
        	   NetworkInfo netWorkInfo = connMgr.getActiveNetworkInfo();
        	   if (netWorkInfo.isConnected()) 
	        	   isConnected = true;
           }
		} catch (Exception e) {
			Log.e("TrackingReceiver","Internet connection not available");
		}
        return isConnected;

	}
	/**
	 * Posts guid and a fixed sdkVersion of 1.0 as a form body, but only if isConnected is true at
	 * call time; otherwise nothing is sent or queued.
	 */
	private static void sendData(final Context context, String guid)
	{
		 final List<NameValuePair> list = new ArrayList<NameValuePair>();
         list.add(new BasicNameValuePair("guid", guid));
	     list.add(new BasicNameValuePair("sdkVersion", "1.0"));     
	     Log.i("TrackingReceiver","Response: ".concat(list.toString()));
	     if (isConnected(context)) {
	    	 
	    	 Thread thread = new Thread(new Runnable() {

		    		public void run() {
		    			HttpResponse response;
		    			try 
		    			{
		    		        HttpClient httpclient = new DefaultHttpClient();
		    		        HttpPost httppost = new HttpPost("https://api.airpush.com/track");
		    				httppost.setEntity(new UrlEncodedFormEntity(list));
		    				HttpParams httpParameters = new BasicHttpParams();
		    				httppost.setParams(httpParameters);
		    				// Connection setup may wait up to 15000 ms and each read up to 10000
		    				// ms.
		    				HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
		    				HttpConnectionParams.setSoTimeout(httpParameters, 10000);
						
		    				response = httpclient.execute(httppost);
		    				// A missing response counts as status 0; only a 200 response has its
		    				// body read and logged.
		    				int statuscode = response == null ? 0 : response.getStatusLine().getStatusCode();
		    				Log.i("TrackingReceiver","Status code: "+statuscode);
		    				if (statuscode == 200)
		    				{
		    					String data = EntityUtils.toString(response.getEntity());
		    					Log.i("TrackingReceiver","Data: " + data);
		    				}
		    			}
		    			catch (UnsupportedEncodingException e) 
		    			{
		    				Log.e("TrackingReceiver","UnsupportedEncodingException: "+e.getMessage());
		    			}
		    			catch (Exception e) 
		    			{
		    				Log.e("TrackingReceiver","Exception: "+e.getMessage());
		    			}				    
		    		}
	    	  });
	    	  thread.start();
	     }
	}
	/**
	 * Returns the UTF-8 form encoding, for example a b&c becomes a+b%26c, or an empty string if
	 * UTF-8 is unsupported.
	 */
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
	/**
	 * Percent-decodes the referrer extra, for example utm_source%3Dplay becomes utm_source=play;
	 * null input or an unsupported charset yields null.
	 */
	private String getUrlString( String dataString) {
		 String ret=null;
		 if (dataString == null) {
			 return null;
		 }
		 try {
			ret = URLDecoder.decode(dataString, "utf-8");
		}  catch (UnsupportedEncodingException e) {
			ret = null;
		}
		return ret;
	}
}
