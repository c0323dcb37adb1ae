/*
 * Gives the native game facts about the installed app and the device: version code and name, the
 * manifest's channel value, IMEI, Wi-Fi MAC address, app label, APK path, and the external storage
 * folder and its free space. One shared instance holds the application Context, so init(Context)
 * has to run before any getter; until then context is null and a getter throws
 * NullPointerException.
 */
package com.quamevo.android.bean;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.quamevo.android.utils.AndroidUtil;
import com.quamevo.constants.Constant;

/**
 * The game's and device's facts that the native game asks for; set up once with init(Context).
 */
public class GameInfo {

	private static GameInfo instance = new GameInfo();

	private Context context;
	private String uid;
	private String token;

	public static GameInfo getInstance() {
		return instance;
	}

	public void init(Context context) {
		// Keeps the application Context rather than the caller's Activity, so this long-lived
		// instance does not hold on to an Activity after it is destroyed.
		this.context = context.getApplicationContext();
	}

	private PackageInfo getPackageInfo() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package is not found, the checked exception becomes an unchecked
			// one.
			throw new IllegalStateException(e);
		}
	}

	public String getVersionCode() {
		// versionCode as a decimal string, so 1 gives "1".
		return String.valueOf(getPackageInfo().versionCode);
	}

	public String getVersionName() {
		return getPackageInfo().versionName;
	}

	public String getGameChannel() {
		return AndroidUtil.getApplicationMetaDataFromAndroidManifestFile(context, "UMENG_CHANNEL");
	}

	public String getIMEI() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	public String getMacAddr() {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wm.getConnectionInfo().getMacAddress();
	}

	public String getGameName() {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public String getGameExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory().getPath() + "/" + Constant.GAME_NAME_SIMPLE;
	}

	/** bytes free on external storage */
	public long getFreeSpaceOnSd() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Both factors are longs, so large cards do not overflow, e.g. 868 blocks of 4096 bytes
		// give 3,555,328.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	public String getPackagePath() {
		return context.getPackageCodePath();
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
