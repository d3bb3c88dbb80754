package com.selrobex.starrtcsdk;

import static org.junit.Assert.assertTrue;

import com.selrobex.starrtcsdk.apiInterface.IXHResultCallback;
import com.selrobex.starrtcsdk.core.SelroBexCore;
import com.selrobex.starrtcsdk.socket.LoopbackScheduleServer;
import com.selrobex.starrtcsdk.socket.ShadowStarSocket;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts this client on the stand-ins and waits for results. */
public final class TestClient {
    /**
     * Shared by every test in the process; it is started once and never stopped here.
     */
    private static LoopbackScheduleServer servers;

    /**
     * Synchronized so that tests on several threads start only one server.
     */
    public static synchronized LoopbackScheduleServer servers() throws IOException {
        if (servers == null) {
            servers = new LoopbackScheduleServer().start();
        }
        return servers;
    }

    /** Resets the engine stand-in and starts the core as userId, as an app does. */
    public static Result start(String userId) throws Exception {
        return begin(userId).await();
    }

    /** As start, without waiting for the result. */
    public static Result begin(String userId) throws Exception {
        // Reset before each start, so no engine state from an earlier test leaks into this one.
        ShadowStarSocket.reset();
        LoopbackScheduleServer s = servers();
        Result result = new Result();
        // Every host points at the loopback server, so no outside service is contacted.
        SelroBexCore.getInstance().start(RuntimeEnvironment.getApplication(), "agent", userId, "key",
                s.loginHost(), s.scheduleHost(), s.liveSrcHost(), s.liveVdnHost(), s.chatroomHost(), result);
        return result;
    }

    /** Polls until the condition holds, for up to 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked only after a failed poll, so a condition that already holds
        // passes at once. Polls every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** An IXHResultCallback that can be waited on. */
    public static class Result implements IXHResultCallback {
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile because the engine thread writes these fields and the test thread reads them.
         */
        public volatile boolean ok;
        public volatile Object data;
        public volatile String error;

        @Override
        public void success(Object data) {
            // data is set before ok and countDown, so a caller that returns from await sees both.
            this.data = data;
            ok = true;
            done.countDown();
        }

        @Override
        public void failed(String errMsg) {
            // ok stays false, and await returns after a failure too.
            error = errMsg;
            done.countDown();
        }

        public Result await() throws InterruptedException {
            // Fails the test if neither callback comes within 10 s.
            assertTrue("no result", done.await(10, TimeUnit.SECONDS));
            // the engine thread that called back may still be finishing the call (removing it from a map)
            ShadowStarSocket.awaitIdle(5000);
            return this;
        }
    }
}
