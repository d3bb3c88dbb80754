package com.selrobex.starrtcsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrobex.starrtcsdk.TestClient;
import com.selrobex.starrtcsdk.socket.LoopbackScheduleServer;
import com.selrobex.starrtcsdk.socket.ShadowStarSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelroBexCoreStartTest {
    @After
    public void allowAll() throws Exception {
        TestClient.servers().allowUser("refused");
        TestClient.servers().setRoleDown(LoopbackScheduleServer.ROLE_SCHEDULE, false);
    }

    @Test
    public void loginReachesOnline() throws Exception {
        TestClient.Result result = TestClient.start("alice");
        assertTrue(result.ok);
        assertEquals("alice", result.data);
        assertEquals("alice", SelroBexCore.getInstance().getUserId());
        assertTrue(ShadowStarSocket.isOnline());
    }

    @Test
    public void refusedLoginIsReported() throws Exception {
        TestClient.servers().refuseUser("refused");
        TestClient.Result result = TestClient.start("refused");
        assertFalse(result.ok);
        assertEquals("LOGIN_REFUSED", result.error);
        assertFalse(ShadowStarSocket.isOnline());
    }

    @Test
    public void logoutStopsScheduleRetries() throws Exception {
        LoopbackScheduleServer servers = TestClient.servers();
        servers.setRoleDown(LoopbackScheduleServer.ROLE_SCHEDULE, true);
        int before = servers.requests().size();
        TestClient.begin("leaver");
        TestClient.waitFor("a refused schedule request",
                () -> servers.requests().stream().skip(before).anyMatch(r -> r.startsWith("schedule ")));
        SelroBexCore.getInstance().socket.logoutAndStop();
        servers.setRoleDown(LoopbackScheduleServer.ROLE_SCHEDULE, false);
        Thread.sleep(4000); // past the 3 s retry interval
        assertFalse(ShadowStarSocket.isOnline());
    }
}
