package com.quamevo.android.hjsg;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.BillingHelper;
import com.quamevo.android.bean.GameInfo;
import com.quamevo.android.jni.ZCJniHelper;

import jp.quatenex.line.freecoin.sdk.LineTracker;

/**
 * The start activity: sets up the game's facts and the native bridge, runs the LINE tracker while
 * it lives, and does Google Play purchases for the native game.
 */
public class HJSG extends Activity {

	private static final String TAG = "HJSG";

	private BillingHelper mBillingHelper;
	private String mUid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before anything reads GameInfo, since all its getters go through the
		// context set here.
		GameInfo.getInstance().init(this);
		ZCJniHelper.setContext(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, but the tracker is stopped only in onDestroy.
		LineTracker.startTracker(this);
		LineTracker.getInstance().sendInstallEvent();
	}

	@Override
	protected void onDestroy() {
		LineTracker.stopTracker();
		super.onDestroy();
	}

	/**
	 * This must be called before googlePay, since mBillingHelper stays null until then.
	 */
	public void setupGooglePlay(String uid) {
		mUid = uid;
		mBillingHelper = new BillingHelper(this);
		mBillingHelper.startSetup();
	}

	/** The purchase is made on the UI thread, with the logged-in uid as its payload. */
	public void googlePay(final String productId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The uid given to setupGooglePlay goes to the purchase as its payload.
				mBillingHelper.launchPurchaseFlow(HJSG.this, productId, mUid, mPurchaseFinishedListener);
			}
		});
	}

	/** A paid purchase is consumed so that it can be bought again. */
	private final BillingHelper.PurchaseFinishedListener mPurchaseFinishedListener =
			new BillingHelper.PurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(boolean paid, String productId, String payload) {
			if (paid) {
				mBillingHelper.consume(productId);
			} else {
				// A failed purchase is only logged; nothing is consumed and nothing else is told.
				Log.e(TAG, "purchase failed: " + productId);
			}
		}
	};
}
