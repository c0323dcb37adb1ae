package com.quamevo.android.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInServer.until;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;

import com.android.vending.billing.BillingHelper;
import com.quamevo.android.hjsg.HJSG;
import com.quamevo.constants.Constant;

import java.util.Arrays;
import java.util.List;

import jp.quatenex.line.freecoin.sdk.LineTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/** Through ZCJniHelper as the native game calls it, once HJSG has started. */
@RunWith(RobolectricTestRunner.class)
public class ZCJniHelperTest {

    private ActivityController<HJSG> controller;
    private HJSG activity;

    @Before
    public void start() throws Exception {
        // No referrer comes: the tracker gives up at once instead of waiting.
        LineTracker.setDebugWatingTime(0);
        // setup() runs onCreate and onResume, and onResume starts the tracker.
        controller = Robolectric.buildActivity(HJSG.class).setup();
        activity = controller.get();
        // Waits until the tracker's thread has finished with install, so no send is still running
        // while a test works.
        until("install given up", () -> LineTracker.getInstance().getStatus(LineTracker.ACTION_INSTALL) == LineTracker.DONE);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        LineTracker.setDebugWatingTime(10000);
        BillingHelper.answerPaid(false);
    }

    @Test
    public void factsComeFromManifestAndDevice() {
        // The channel is the manifest's meta-data value.
        assertEquals("google_play", ZCJniHelper.getGameChannel());
        assertEquals("1", ZCJniHelper.getGameVersionCode());
        assertEquals("1.0", ZCJniHelper.getGameVersionName());
        assertEquals("HJSG", ZCJniHelper.getGameName());
        assertTrue(ZCJniHelper.getGameExternalStorageDirectory().endsWith("/" + Constant.GAME_NAME_SIMPLE));
        assertEquals(activity.getApplicationInfo().sourceDir, ZCJniHelper.getPackagePath());

        String sd = Environment.getExternalStorageDirectory().getPath();
        // 868 available blocks of 4096 bytes in ShadowStatFs make 3,555,328 bytes, which is 3
        // whole MiB.
        ShadowStatFs.registerStats(sd, 10000, 1000, 3 * 256 + 100);
        assertEquals(3, ZCJniHelper.getFreeSpaceOnSd());
        // 255 blocks make 1,044,480 bytes, just under 1 MiB, so the answer is 0.
        ShadowStatFs.registerStats(sd, 10000, 1000, 255);
        assertEquals(0, ZCJniHelper.getFreeSpaceOnSd());
    }

    @Test
    public void gotoGooglePlayOpensStorePage() {
        ZCJniHelper.gotoGooglePlay();
        // The shadow records the started intent instead of leaving the app.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=sannkoku.kurassyu", started.getDataString());
    }

    @Test
    public void showNotificationPostsTitle() {
        ZCJniHelper.showNotification("Energy is full");
        // Exactly one notification, with the given text as its title.
        List<Notification> posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Energy is full", shadowOf(posted.get(0)).getContentTitle());
    }

    @Test
    public void googlePayConsumesOnlyPaidPurchases() {
        ZCJniHelper.setupGooglePayAfterUserLoginedGame("uid7");
        ZCJniHelper.googlePay("gem_100");
        // HJSG posts the purchase with runOnUiThread; the test runs on the main thread, so the
        // purchase has already run.
        BillingHelper billing = BillingHelper.last();
        assertEquals("gem_100", billing.launchedProductId);
        assertEquals("uid7", billing.launchedPayload);
        assertTrue(billing.consumed.isEmpty());

        BillingHelper.answerPaid(true);
        ZCJniHelper.googlePay("gem_100");
        // The same helper consumed the product once, for the paid purchase only.
        assertEquals(Arrays.asList("gem_100"), billing.consumed);
    }
}
