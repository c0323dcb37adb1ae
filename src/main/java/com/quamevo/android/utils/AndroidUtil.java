/*
 * Reads one value from the application's manifest meta-data and returns it as a string, or null.
 */
package com.quamevo.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AndroidUtil {

	/**
	 * @return the application's meta-data value for key, null when absent
	 */
	public static String getApplicationMetaDataFromAndroidManifestFile(Context context, String key) {
		try {
			// Without GET_META_DATA, metaData comes back null.
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			Object value = metaData == null ? null : metaData.get(key);
			// toString also covers numeric values, so 123 gives "123".
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
