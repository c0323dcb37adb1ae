package jp.quatenex.line.freecoin.sdk;

import android.util.Log;

/**
 * The SDK's log: d() only while showLog(true) is in force; ld() and le() always.
 */
class CLog {

    private static final String TAG = "LineFreeCoinSDK";
    /**
     * Off by default, so d() writes nothing until showLog(true).
     */
    private static boolean isShow = false;

    static void showLog(boolean mode) {
        isShow = mode;
    }

    static void d(String msg) {
        if (isShow) {
            Log.d(TAG, msg);
        }
    }

    /** sending progress */
    static void ld(String msg) {
        // Info level, and not gated by isShow.
        Log.i(TAG, msg);
    }

    static void le(String msg) {
        // Not gated by isShow either.
        Log.e(TAG, msg);
    }
}
