package com.google.analytics.tracking.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInServer.awaitRequest;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.net.URLEncoder;

import jp.quatenex.line.freecoin.sdk.LineTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsReceiverTest {

    /**
     * Broadcasts sent on this application reach the receivers that the manifest declares.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
    }

    @After
    public void stopTracker() {
        LineTracker.getInstance();
        LineTracker.stopTracker();
    }

    private void broadcastReferrer(String referrer) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        // With null the extra is left out, so receivers get null from getStringExtra: a missing
        // referrer, not an empty one.
        if (referrer != null) {
            intent.putExtra("referrer", referrer);
        }
        app.sendBroadcast(intent);
        // Runs the queued main-looper work, so every receiver's onReceive has finished before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lineReferrerWithGuidIsAttributedEverywhere() throws Exception {
        String referrer = "LINE_digest=ref1&guid=g42";
        broadcastReferrer(referrer);

        LineTracker.startTracker(app);
        assertEquals(referrer, LineTracker.getInstance().getReferrer());
        // The visit report carries the referrer URL-encoded in its xafrom field.
        awaitRequest("GET xa.xingcloud.com/v4/wushen@Android_tw_1/null?action=visit&update=ref,xafrom="
                + URLEncoder.encode(referrer, "UTF-8") + "&update1=language,US&update2=version,1");
        // The guid=g42 part of the referrer is what goes to the ad network's track URL.
        awaitRequest("POST api.airpush.com/track guid=g42&sdkVersion=1.0");
        assertTrue(ShadowLog.getLogsForTag("GATracker(stand-in)").stream().anyMatch(
                log -> log.msg.endsWith("event google_play/install/" + referrer + "/1")));
    }

    @Test
    public void referrerMissingStillReportsVisit() throws Exception {
        broadcastReferrer(null);
        // With no referrer, the visit report is still sent.
        awaitRequest("GET xa.xingcloud.com/v4/ram/null?action=visit&update=ref,xafrom=US;ram@android;1");
    }

    @Test
    public void firstLineReferrerWins() {
        broadcastReferrer("LINE_first");
        // A second LINE referrer arrives after the first one is kept.
        broadcastReferrer("LINE_second");
        LineTracker.startTracker(app);
        assertEquals("LINE_first", LineTracker.getInstance().getReferrer());
    }
}
