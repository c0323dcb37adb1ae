package com.quamevo.android.hjsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInServer.awaitRequest;
import static standin.StandInServer.until;

import android.content.Intent;
import android.os.Looper;

import com.quamevo.android.jni.ZCJniHelper;

import jp.quatenex.line.freecoin.sdk.LineTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HJSGTest {

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
    }

    /** Installed from a LINE link, then started from the launcher. */
    @Test
    public void startSetsUpGameAndConvertsLineEvents() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "LINE_digest=start1"));
        // Idles until the receivers have run, so the referrer is kept before the first launch, as
        // after an install from a store link.
        shadowOf(Looper.getMainLooper()).idle();

        // setup() runs onCreate, which sets up GameInfo and ZCJniHelper, and onResume, which
        // starts the tracker and asks for the install event.
        ActivityController<HJSG> controller = Robolectric.buildActivity(HJSG.class).setup();
        assertEquals("1", ZCJniHelper.getGameVersionCode());
        final LineTracker tracker = LineTracker.getInstance();
        // -1 is the status of an action that was never asked for, so install is already pending
        // here.
        assertNotEquals(-1, tracker.getStatus(LineTracker.ACTION_INSTALL));

        // The stored referrer goes as the digest in the conversion post.
        awaitRequest("POST api.freecoin.line.quatenex.jp/v1/cv digest=LINE_digest=start1&action=install");
        // Sending runs on the tracker's own thread, so the test polls for DONE instead of
        // asserting at once.
        until("install done", () -> tracker.getStatus(LineTracker.ACTION_INSTALL) == LineTracker.DONE);
        tracker.sendActionEvent("tutorial");
        awaitRequest("digest=LINE_digest=start1&action=tutorial");
        until("tutorial done", () -> tracker.getStatus("tutorial") == LineTracker.DONE);
        // destroy runs onDestroy, which stops the tracker.
        controller.pause().stop().destroy();
    }
}
