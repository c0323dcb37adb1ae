/*
 * Stand-in for the Partytrack SDK's referrer receiver, which no registry serves: logs the referrer.
 */
package it.partytrack.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Partytrack(stand-in)", "referrer " + intent.getStringExtra("referrer"));
    }
}
