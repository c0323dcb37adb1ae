package jp.quatenex.line.freecoin.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the install referrer and hands a LINE one (starting with Constants.PREFIX) to the
 * tracker.
 */
public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra(Constants.REFERRER);
        CLog.d("ReferrerReceiver referrer:" + referrer);
        // A missing extra gives null and is skipped. Referrers without the LINE prefix never reach
        // the tracker.
        if (referrer != null && referrer.startsWith(Constants.PREFIX)) {
            LineTracker.getInstance().setReferrer(referrer, context);
        }
    }
}
