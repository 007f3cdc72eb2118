/*
 * Tests the reporting calls. setGameServer and reportGamePlay store the server and role and post
 * them to /api/play_init. eventUpload posts to /api/event. reportEvent tracks every event with
 * AppsFlyerLib, but only a consume event is also posted to /api/consume.
 */
package com.cytalor.platform;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.appsflyer.AppsFlyerLib;
import com.cytalor.platform.bean.AppflyerEvent;
import com.cytalor.platform.comm.Constants;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportTest extends SdkTestBase {
    private static CytalorGameSDK sdk() {
        return CytalorGameSDK.getInstance();
    }

    @Test
    public void gameServerAndPlayReportAreStoredAndPosted() throws Exception {
        sdk().setGameServer(app, "S 1");
        sdk().reportGamePlay(app, "s0", "r0");
        sdk().reportGamePlay(app, "s1", "r1");
        // The posts run in the background, so the test waits until both have arrived.
        await(() -> server.requests("/api/play_init").size() == 2);
        // each report carries its own server and role, in its values and in the common parameters;
        // the two posts run on a pool, so they may arrive in either order
        List<String> roles = new ArrayList<String>();
        for (Map<String, String> posted : server.requests("/api/play_init")) {
            assertEquals(posted.get("server_id"), posted.get("server"));
            assertEquals(posted.get("role_id"), posted.get("role"));
            roles.add(posted.get("role_id"));
        }
        assertTrue(roles.containsAll(asList("r0", "r1")));
        // After onDestory, a new instance reads back the last report: "S 1" is stored as "S+1",
        // and the second report's s1 and r1 win.
        sdk().onDestory(app);
        CytalorGameSDK fresh = CytalorGameSDK.getInstance();
        assertEquals("S+1", fresh.getGameServer(app));
        assertEquals("s1", fresh.getGameServerId(app));
        assertEquals("r1", fresh.getRoleId(app));
    }

    @Test
    public void eventUploadPostsTheEvent() throws Exception {
        sdk().eventUpload(app, "3", "S 1", "p1", "{\"lv\":9}");
        await(() -> server.last("/api/event") != null);
        Map<String, String> posted = server.last("/api/event");
        assertEquals("3", posted.get("number"));
        assertEquals("S 1", posted.get("server_name"));
        assertEquals("p1", posted.get("player_id"));
        assertEquals("{\"lv\":9}", posted.get("extend"));
    }

    @Test
    public void consumeEventIsPostedAndTrackedOtherEventsOnlyTracked() throws Exception {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put(Constants.Consume.CP_CONSUME_AMOUNT, "60");
        values.put(Constants.Consume.CP_ITEM_ID, "gem_60");
        // Setup does not reset AppsFlyerLib, so only events tracked after this count are compared.
        int tracked = AppsFlyerLib.getInstance().getTrackedEvents().size();
        sdk().reportEvent(AppflyerEvent.PURCHASE_EVENT, values);
        sdk().reportEvent(AppflyerEvent.CONSUME_EVENT, values);
        await(() -> server.last("/api/consume") != null);
        assertEquals(1, server.requests("/api/consume").size());
        assertEquals("60", server.last("/api/consume").get("amount"));
        assertEquals("gem_60", server.last("/api/consume").get("cp_item_id"));
        List<String> events = AppsFlyerLib.getInstance().getTrackedEvents();
        // The purchase is tracked as "af_purchase" and the consume event as "consume", but only
        // the consume event reaches the server.
        assertEquals(asList("af_purchase", "consume"), events.subList(tracked, events.size()));
        assertEquals(values, AppsFlyerLib.getInstance().getLastEventValues());
    }
}
