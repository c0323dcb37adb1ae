/*
 * Stand-in for Google Play in-app billing, which no registry serves: set-up, purchase and consume,
 * with no store behind them. It answers unpaid: every purchase finishes unpaid unless a test's own
 * call to answerPaid(true) says otherwise. It keeps what it was asked, for a test to read.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper {

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(boolean paid, String productId, String payload);
    }

    private static final String TAG = "BillingHelper(stand-in)";
    private static boolean sAnswerPaid = false;
    private static BillingHelper sLast;

    private boolean mSetUp;
    public String launchedProductId;
    public String launchedPayload;
    public final List<String> consumed = new ArrayList<String>();

    public BillingHelper(Context context) {
        sLast = this;
    }

    /** For a test only. */
    public static void answerPaid(boolean paid) {
        sAnswerPaid = paid;
    }

    /** The helper set up last, for a test to read. */
    public static BillingHelper last() {
        return sLast;
    }

    public void startSetup() {
        mSetUp = true;
        Log.i(TAG, "set up");
    }

    public void launchPurchaseFlow(Activity activity, String productId, String payload,
            PurchaseFinishedListener listener) {
        if (!mSetUp) {
            throw new IllegalStateException("billing is not set up");
        }
        launchedProductId = productId;
        launchedPayload = payload;
        Log.i(TAG, "purchase " + productId + " payload " + payload + " paid " + sAnswerPaid);
        listener.onPurchaseFinished(sAnswerPaid, productId, payload);
    }

    public void consume(String productId) {
        consumed.add(productId);
        Log.i(TAG, "consumed " + productId);
    }
}
