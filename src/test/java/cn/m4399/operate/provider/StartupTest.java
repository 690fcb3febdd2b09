/*
 * Checks the SDK's start-up against the local API server: the config request reaches conf.html
 * carrying the device body, the user request body stays basic until the consent flag is cleared,
 * and the device id is stored, checked and replaced when altered. The activity, the api handle and
 * await all come from SdkTestBase.
 */
package cn.m4399.operate.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.NoticeData;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.SdkTestBase;
import cn.m4399.operate.util.Result;
import standin.ApiServer;
import standin.StartupEndpoints;

public class StartupTest extends SdkTestBase {

    @Test
    public void configRequestGoesThroughTheQueue() {
        // Posts a message on the server first and keeps its id, so the reply can be matched to
        // this exact message.
        String id = StartupEndpoints.current().postMessage(null, "维护", "今晚维护");
        AtomicReference<Result<NoticeData>> reply = new AtomicReference<>();
        // requestData answers through the callback on its own schedule, so the test waits until
        // the reference is filled.
        new ConfigRequester().requestData(reply::set);
        await(() -> reply.get() != null);

        // The result itself is the assertion message, so a failure shows what came back.
        assertTrue(reply.get().toString(), reply.get().isSuccess());
        assertEquals(id, reply.get().getData().getJson().optString("id"));
        // The server logs every call, and lastRequest takes the newest one whose path ends in
        // conf.html, so other start-up calls don't interfere.
        ApiServer.Request sent = api.lastRequest("conf.html");
        assertEquals("message", sent.param("func"));
        assertEquals("test-game-key", sent.device().optString("GAME_KEY"));
        // The identifier is expected to be 62 characters long, the same length UdidManager
        // produces below.
        assertEquals(62, sent.device().optString("DEVICE_IDENTIFIER").length());
    }

    @Test
    public void basicBodyUntilConsentThenFull() throws Exception {
        // This is read while key_need_agree has not been set to false, so only the basic fields
        // may appear.
        JSONObject basic = new JSONObject(SdkContext.getInstance().getUserRequestBody());
        assertEquals("test-game-key", basic.getString("GAME_KEY"));
        assertEquals(false, basic.get("DEBUG"));
        assertFalse(basic.has("DEVICE_MODEL") || basic.has("NETWORK_TYPE") || basic.has("DEVICE_IDENTIFIER_SM"));

        // Clearing the consent flag makes the next body include the device details. The identifier
        // must stay the same across both bodies.
        Preferences.putBoolean("key_need_agree", false);
        JSONObject full = new JSONObject(SdkContext.getInstance().getUserRequestBody());
        assertEquals(basic.getString("DEVICE_IDENTIFIER"), full.getString("DEVICE_IDENTIFIER"));
        for (String key : new String[]{"DEVICE_MODEL", "SCREEN_RESOLUTION", "NETWORK_TYPE", "DEVICE_IDENTIFIER_SM"}) {
            assertFalse(key, full.optString(key).isEmpty());
        }
    }

    @Test
    public void udidIsPersistedAndForgedOnesReplaced() {
        String udid = new UdidManager().getUdid();
        assertEquals(62, udid.length());
        // A later run reads the stored id back: it passes the checksum.
        assertEquals(udid, new UdidManager().getUdid());

        // Only the final character changes, so the stored id keeps its length but no longer passes
        // the check.
        String forged = udid.substring(0, 61) + (udid.endsWith("0") ? "1" : "0");
        Preferences.putString("local_udid", forged);
        // A stored id that fails the check is discarded and a new one is generated, and later
        // reads return that new one.
        String fresh = new UdidManager().getUdid();
        assertNotEquals(forged, fresh);
        assertEquals(62, fresh.length());
        assertEquals(fresh, new UdidManager().getUdid());

        // With storage permission the id also survives the app's own data being cleared.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // This id is read after the grant, and it must come back unchanged even after local_udid
        // is removed from the preferences.
        String kept = new UdidManager().getUdid();
        Preferences.remove("local_udid");
        assertEquals(kept, new UdidManager().getUdid());
    }
}
