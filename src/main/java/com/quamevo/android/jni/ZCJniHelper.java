/*
 * Static entry points that read device and game details from the GameInfo singleton and store the
 * user's uid and token there. They also use the HJSG activity to open the store listing, post a
 * notification or start purchases. nativeApplayPatch is implemented in native code. setContext
 * must be called before any method that uses mActivity, because those methods dereference it
 * without a null check.
 */
package com.quamevo.android.jni;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.quamevo.android.bean.GameInfo;
import com.quamevo.android.hjsg.HJSG;

import sannkoku.kurassyu.R;

public class ZCJniHelper {

	/**
	 * The one activity used as Context and as UI-thread runner; it stays null until setContext
	 * runs and is replaced by each later call.
	 */
	private static HJSG mActivity = null;
	public static void setContext(HJSG context) {
		mActivity = context;
	}
	
	public static String getMacAddr() {
		return GameInfo.getInstance().getMacAddr();
	}
	
	public static String getGameChannel() {
		return GameInfo.getInstance().getGameChannel();
	}
	
	public static String getGameVersionCode() {
		return GameInfo.getInstance().getVersionCode();
	}
	
	public static String getGameVersionName() {
		return GameInfo.getInstance().getVersionName();
		
	}

	public static String getIMEI() {
		Log.i(ZCJniHelper.class.getSimpleName(),"IMEI="+GameInfo.getInstance().getIMEI());
		return GameInfo.getInstance().getIMEI();
	}
	
	public static void setUserUid(String uid) {
		GameInfo.getInstance().setUid(uid);
	}
	
	public static void setUserToken(String token) {
		GameInfo.getInstance().setToken(token);
	}
	
	public static String getGameName() {
		Log.i(ZCJniHelper.class.getSimpleName(),"getGameName="+GameInfo.getInstance().getGameName());
		return GameInfo.getInstance().getGameName();
		
	}
	
	public static void gotoGooglePlay() {
		// The intent is started later on the activity's UI thread, so this method returns before
		// the store opens.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String url = "market://details?id="+mActivity.getPackageName();
				Log.i(ZCJniHelper.class.getSimpleName(), "url=" + url);
				Uri uri = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				mActivity.startActivity(it);
			}
		});
	}
	
	
	public static String getGameExternalStorageDirectory() {
		return GameInfo.getInstance().getGameExternalStorageDirectory();
	}
	
	public static int getFreeSpaceOnSd() {
		// Divides by 1024 twice before the int cast, so 3,145,728 becomes 3; the existing comment
		// gives the unit as megabytes.
		return (int)(GameInfo.getInstance().getFreeSpaceOnSd()/1024/1024); //单位：M
		
	}
	
	public static String getPackagePath() {
		return GameInfo.getInstance().getPackagePath();
	}

	@SuppressLint("SimpleDateFormat")
	public static void showNotification(String title) {
		NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(mActivity);
		// Notification channels exist from Android O onward; on older versions the builder gets no
		// channel and the game name is not used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel("game", GameInfo.getInstance().getGameName(),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId("game");
		}
		// Tapping the notification opens HJSG; FLAG_IMMUTABLE is required for PendingIntents when
		// targeting Android 12 or later.
		PendingIntent pi = PendingIntent.getActivity(mActivity, 0, new Intent(mActivity, HJSG.class),
				PendingIntent.FLAG_IMMUTABLE);
		// The id is always 0, so each call replaces the notification still shown instead of adding
		// another.
		nm.notify(0, builder.setSmallIcon(R.drawable.icon).setContentTitle(title).setContentIntent(pi)
				.setAutoCancel(true).build());
	}	
	
	
	public static void googlePay(String productId) {
		mActivity.googlePay(productId);
	}
	
	/**
	* 
	* @param vold: 原文件路径
	* @param vnew：合并后的目的路径
	* @param path:patch文件存放路径
	*/
	public static native int nativeApplayPatch(String vold, String vnew, String path);
	
	public static void setupGooglePayAfterUserLoginedGame(String uid) {
		mActivity.setupGooglePlay(uid);
	}
	
	
}
