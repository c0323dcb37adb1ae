/*
 * Package-private strings for the tracker: the conversion endpoint and SDK version, the two
 * preference file names, request keys, and the marker saved when no referrer arrives.
 */
package jp.quatenex.line.freecoin.sdk;

public class Constants {

	final static String REQUEST_URL = "https://api.freecoin.line.quatenex.jp/v1/cv";
	final static String SDK_VERSION = "0.0.5";

	final static String PREF_KEY = "sdk_pref";
	final static String REFERRER_PREF_KEY = "referrer_pref";
	final static String PREFIX = "LINE";

	final static String ACTION = "action";
	final static String REFERRER = "referrer";
	final static String STATUS = "status";

	final static String NO_REFERRER = "no_referrer";
}
