package jp.quatenex.line.freecoin.sdk;

import static org.junit.Assert.assertEquals;
import static standin.StandInServer.awaitRequest;
import static standin.StandInServer.until;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LineTrackerTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
    }

    @After
    public void reset() {
        LineTracker.getInstance();
        LineTracker.stopTracker();
        LineTracker.setDebugWatingTime(10000);
        StandInServer.conversionStatusCode = 200;
    }

    private void storeReferrer(String referrer) {
        // commit() writes at once, so the referrer is stored before startTracker reads it.
        app.getSharedPreferences(Constants.REFERRER_PREF_KEY, Context.MODE_PRIVATE).edit()
                .putString(Constants.REFERRER, referrer).commit();
    }

    @Test
    public void retryActionsAreSentAgainOnStart() throws Exception {
        storeReferrer("LINE_retry1");
        app.getSharedPreferences(Constants.PREF_KEY, Context.MODE_PRIVATE).edit()
                .putInt("level_10", LineTracker.RETRY).commit();

        LineTracker.startTracker(app);
        awaitRequest("digest=LINE_retry1&action=level_10");
        until("level_10 done", () -> LineTracker.getInstance().getStatus("level_10") == LineTracker.DONE);
    }

    @Test
    public void noReferrerInTimeCancelsTracking() throws Exception {
        // No referrer is stored, so after 100 ms the tracker gives up.
        LineTracker.setDebugWatingTime(100);
        LineTracker.startTracker(app);
        final LineTracker tracker = LineTracker.getInstance();
        tracker.sendInstallEvent();

        until("install done", () -> tracker.getStatus(LineTracker.ACTION_INSTALL) == LineTracker.DONE);
        // After giving up, the referrer is NO_REFERRER and later actions get no status at all
        // (-1).
        assertEquals(Constants.NO_REFERRER, tracker.getReferrer());
        tracker.sendActionEvent("level_2");
        assertEquals(-1, tracker.getStatus("level_2"));
    }

    @Test
    public void failedRequestStaysRetry() throws Exception {
        // The conversion URL now answers 503.
        StandInServer.conversionStatusCode = 503;
        storeReferrer("LINE_fail1");
        LineTracker.startTracker(app);
        LineTracker tracker = LineTracker.getInstance();
        tracker.sendActionEvent("level_3");

        awaitRequest("digest=LINE_fail1&action=level_3");
        // Waits for the log of the finished level_3 send, because the status is set on the
        // tracker's thread.
        until("level_3 sent", () -> ShadowLog.getLogsForTag("LineFreeCoinSDK").stream().anyMatch(
                log -> log.msg.startsWith("[event sent] action code=level_3, status code=0")));
        // The failed send stays RETRY, so it is sent again on the next start, as in the first
        // test.
        assertEquals(LineTracker.RETRY, tracker.getStatus("level_3"));
    }
}
