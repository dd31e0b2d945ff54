/*
 * Tests deviceConfig, deviceControl and subDeviceManagement, mostly against a device that
 * configure has just joined. A running config thread blocks other config actions, so the
 * concurrency tests start EasyConfig without waiting and use a pid filter that no device matches,
 * so the config ends with -4000 instead of answering a device. DeviceManager's devices map, filled
 * by the scan listener, is read directly to compare answers with what the probe saw.
 */
package cn.com.broadlink.blletasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DeviceJobsTest extends AppTest {
    /**
     * timeout 11 with a pid no device has, so EasyConfig never succeeds and answers -4000 when it
     * ends.
     */
    private static final String CONFIG = "{'ssid':'HomeNet','password':'pw','timeout':11,'pid':['ffffffffffffffffffffffffffffffff']}";

    private JSONObject config(String action, String params) throws Exception {
        // null params are passed through as null, as EasyConfigCancel uses.
        return await(f -> async.deviceConfig(action, params == null ? null : params.replace('\'', '"'), f::complete));
    }

    private JSONObject control(String action, JSONObject deviceInfo, int type, String params) throws Exception {
        return await(f -> async.deviceControl(action, endPoint(deviceInfo, type, "").toString(), null,
                params == null ? null : params.replace('\'', '"'), f::complete));
    }

    private JSONObject subDevice(String action, JSONObject gateway, String sub) throws Exception {
        // The gateway endpoint always uses type 1 and an empty context.
        return await(f -> async.subDeviceManagement(action, endPoint(gateway, 1, "").toString(), sub.replace('\'', '"'), f::complete));
    }

    @Test
    public void easyConfigAnswersTheNewDeviceWithItsCookie() throws Exception {
        JSONObject answer = config("EasyConfig", "{'ssid':'HomeNet','password':'pw','timeout':20}");
        assertEquals(0, answer.getInt("status"));
        JSONObject info = answer.getJSONObject("deviceInfo");
        // The answered device must match the one the probe stored under the same did.
        BLDNADevice probed = DeviceManager.getInstance().devices.get(info.getString("did"));
        assertEquals(probed.getPid(), info.getString("pid"));
        assertEquals(probed.getMac(), info.getString("mac"));
        // The cookie is encrypted; decrypted it holds the device's key and password as the probe
        // saw them.
        JSONObject cookie = new JSONObject(ResponseHelper.decryptString(info.getString("cookie")));
        assertEquals(probed.getKey(), cookie.getString("key"));
        assertEquals(probed.getPassword(), cookie.getLong("password"));
    }

    @Test
    public void easyConfigEndsIn4000WhenTheNewDeviceMissesThePidFilter() throws Exception {
        assertEquals(-4000, config("EasyConfig", CONFIG).getInt("status"));
    }

    @Test
    public void configIsRefusedWhileAnEasyConfigRunsUntilItIsCancelled() throws Exception {
        CompletableFuture<String> running = new CompletableFuture<>();
        // Started without waiting, so the checks below run while its thread is live.
        async.deviceConfig("EasyConfig", CONFIG.replace('\'', '"'), running::complete);
        assertEquals(-3008, config("APConfig", "{'ssid':'HomeNet','password':'pw'}").getInt("status"));
        assertEquals(-3008, config("ScanDevices", "{}").getInt("status"));
        // While it runs, APConfig, ScanDevices and a second EasyConfig all answer -3008.
        assertEquals(-3008, config("EasyConfig", CONFIG).getInt("status"));
        assertEquals(0, config("EasyConfigCancel", null).getInt("status"));
        // Cancel answers 0; the running config then answers -4000 through its own callback.
        assertEquals(-4000, new JSONObject(running.get()).getInt("status"));
        // The thread can still be finishing after answering, so ScanDevices is tried only once it
        // has cleared.
        awaitConfigEnd();
        assertEquals(0, config("ScanDevices", "{}").getInt("status"));
    }

    @Test
    public void aCancelledConfigEndingLateLeavesTheNextOneRunning() throws Exception {
        CompletableFuture<Thread> first = new CompletableFuture<>();
        CountDownLatch release = new CountDownLatch(1);
        // The callback blocks on release, so the first config thread is held inside its answer
        // after being cancelled.
        async.deviceConfig("EasyConfig", CONFIG.replace('\'', '"'), answer -> {
            first.complete(Thread.currentThread());
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        config("EasyConfigCancel", null);
        Thread cancelled = first.get();
        CompletableFuture<String> next = new CompletableFuture<>();
        // Started while the cancelled thread has not returned yet.
        async.deviceConfig("EasyConfig", CONFIG.replace('\'', '"'), next::complete);
        release.countDown();
        // Lets the cancelled thread finish; whatever it does on the way out must not free the slot
        // the next config holds.
        cancelled.join();
        // The next config still counts as running: a new one is refused and next has no answer
        // yet.
        assertEquals(-3008, config("EasyConfig", CONFIG).getInt("status"));
        assertFalse(next.isDone());
        config("EasyConfigCancel", null);
        // Cancelling next ends it with -4000 as well.
        assertEquals(-4000, new JSONObject(next.get()).getInt("status"));
    }

    @Test
    public void apConfigPutsTheNextDeviceOnTheLan() throws Exception {
        // A type 0 config to the network Guest answers the device's did and pid directly rather
        // than inside a deviceInfo.
        JSONObject answer = config("APConfig", "{'ssid':'Guest','password':'pw','type':0}");
        assertEquals(0, answer.getInt("status"));
        JSONObject scanned = config("ScanDevices", "{'did':'" + answer.getString("did") + "'}").getJSONArray("list").getJSONObject(0);
        assertEquals(answer.getString("pid"), scanned.getString("pid"));
        // The probe stored the device with a lanaddr ending in @Guest, the ssid it was sent.
        assertTrue(DeviceManager.getInstance().devices.get(answer.getString("did")).getLanaddr().endsWith("@Guest"));
        JSONObject refused = config("APConfig", "{'password':'pw'}");
        assertEquals(-1000, refused.getInt("status"));
        // A missing ssid answers -1000 with the message no ssid to send.
        assertEquals("no ssid to send", refused.getString("msg"));
    }

    @Test
    public void apListAnswersTheVisibleAccessPoints() throws Exception {
        // Two access points, HomeNet first; type is a number, 3 for HomeNet.
        JSONArray points = config("APList", "{'timeout':5}").getJSONArray("APList");
        assertEquals(2, points.length());
        assertEquals("HomeNet", points.getJSONObject(0).getString("ssid"));
        assertEquals(3, points.getJSONObject(0).getInt("type"));
        assertEquals("Guest", points.getJSONObject(1).getString("ssid"));
    }

    @Test
    public void scanDevicesListsAllOrOneByDid() throws Exception {
        String did = configure(PLUG).getString("did");
        JSONArray all = config("ScanDevices", "{}").getJSONArray("list");
        // The unfiltered list includes the configured device and may hold others joined in earlier
        // tests.
        assertTrue(all.toString().contains(did));
        JSONArray one = config("ScanDevices", "{'did':'" + did + "'}").getJSONArray("list");
        assertEquals(1, one.length());
        assertEquals(did, one.getJSONObject(0).getString("did"));
        // A did that no device has answers -3103 rather than an empty list.
        assertEquals(-3103, config("ScanDevices", "{'did':'00000000000000000000000000000000'}").getInt("status"));
    }

    @Test
    public void devControlGetAnswersWhatSetSet() throws Exception {
        JSONObject plug = configure(PLUG);
        JSONObject set = control("DevControl", plug, 1, "{'act':'set','params':['pwr'],'vals':[[{'val':1,'idx':1}]]}");
        assertEquals(0, set.getInt("status"));
        // The get uses type 3 while the set used type 1; both reach the same plug.
        JSONObject got = control("DevControl", plug, 3, "{'act':'get','params':['pwr'],'vals':[]}");
        assertEquals(0, got.getInt("status"));
        JSONObject data = got.getJSONObject("data");
        assertEquals("pwr", data.getJSONArray("params").getString(0));
        // The pwr value read back is the 1 just set.
        assertEquals(1, data.getJSONArray("vals").getJSONArray(0).getJSONObject(0).getInt("val"));
    }

    @Test
    public void queryProfileDownloadsTheScriptAndAsksAgain() throws Exception {
        // QueryProfile takes no params; the profile comes back as a JSON string.
        JSONObject answer = control("QueryProfile", configure(PLUG), 1, null);
        assertEquals(0, answer.getInt("status"));
        JSONObject profile = new JSONObject(answer.getString("profile"));
        assertEquals("Smart plug", profile.getString("name"));
        assertEquals("pwr", profile.getJSONArray("params").getString(0));
    }

    @Test
    public void devPassthroughAnswersTheDevicesBytes() throws Exception {
        // The base64 data sent is expected back unchanged.
        JSONObject answer = control("DevPassthough", configure(PLUG), 1, "{'data':'AQIDBA=='}");
        assertEquals(0, answer.getInt("status"));
        assertEquals("AQIDBA==", answer.getString("data"));
    }

    @Test
    public void devStateQueryTellsWhetherTheDeviceIsOnTheLan() throws Exception {
        JSONObject plug = configure(PLUG);
        assertEquals(1, control("DevStateQuery", plug, 1, null).getInt("state"));
        // Same deviceInfo with a did that no device has; state 0 means not on the LAN.
        JSONObject absent = new JSONObject(plug.toString()).put("did", "0000000000000000000000000000abcd");
        assertEquals(0, control("DevStateQuery", absent, 1, null).getInt("state"));
    }

    @Test
    public void getDeviceHistoryAnswersTheDataSetInsideTheWindow() throws Exception {
        JSONObject plug = configure(PLUG);
        control("DevControl", plug, 1, "{'act':'set','params':['pwr'],'vals':[[{'val':0,'idx':1}]]}");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        long now = System.currentTimeMillis();
        // A window of one minute either side of now.
        String window = "{'startTime':'" + format.format(new Date(now - 60000)) + "','endTime':'" + format.format(new Date(now + 60000)) + "'}";
        JSONObject answer = control("GetDeviceHistory", plug, 1, window);
        JSONArray table = new JSONObject(answer.getString("data")).getJSONArray("table");
        // Only the set just made lies in the window, giving one row with pwr 0.
        assertEquals(1, table.length());
        assertEquals(0, table.getJSONObject(0).getJSONArray("pwr").getInt(0));
        String before = "{'endTime':'" + format.format(new Date(now - 60000)) + "'}";
        // With only endTime, before the set, no rows come back.
        assertEquals(0, new JSONObject(control("GetDeviceHistory", plug, 1, before).getString("data")).getJSONArray("table").length());
    }

    @Test
    public void subDevicesAreAddedListedByPagesAndDeleted() throws Exception {
        JSONObject hub = configure(HUB);
        JSONObject wallSwitch = subDevice("AddSubDevice", hub, "{'pid':'" + WALL_SWITCH + "'}");
        // The first sub-device gets the pid asked for.
        assertEquals(WALL_SWITCH, wallSwitch.getJSONObject("subDeviceInfo").getString("pid"));
        for (int i = 0; i < 5; i++) {
            // Five more with no pid are also accepted.
            assertEquals(0, subDevice("AddSubDevice", hub, "{}").getInt("status"));
        }
        JSONArray list = subDevice("QuerySubDevice", hub, "{}").getJSONArray("list");
        // The hub reports all six in one list.
        assertEquals(6, list.length());
        String sDid = wallSwitch.getJSONObject("subDeviceInfo").getString("did");
        assertTrue(list.toString().contains(sDid));
        assertEquals(0, subDevice("DelSubDevice", hub, "{'sDid':'" + sDid + "'}").getInt("status"));
        list = subDevice("QuerySubDevice", hub, "{}").getJSONArray("list");
        // After deleting by sDid five remain and the deleted did is gone.
        assertEquals(5, list.length());
        assertFalse(list.toString().contains(sDid));
    }

    @Test
    public void theProbeListenerPrunesAStaleDevice() throws Exception {
        BLDNADevice stale = new BLDNADevice();
        stale.setDid("00000000000000000000000000005a1e");
        // A freshStateTime 20 s in the past is expected to count as stale.
        stale.setFreshStateTime(System.currentTimeMillis() - 20000);
        DeviceManager.getInstance().devices.put(stale.getDid(), stale);
        long end = System.currentTimeMillis() + 5000;
        // Polls every 50 ms for up to 5 s, waiting for a probe round to call the listener that
        // prunes it.
        while (DeviceManager.getInstance().devices.containsKey(stale.getDid()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(DeviceManager.getInstance().devices.containsKey(stale.getDid()));
    }

    @Test
    public void controlOfADeviceWithoutItsCookieAnswers3001() throws Exception {
        JSONObject unknown = json("{'did':'0000000000000000000000000000beef','pid':'" + PLUG + "'}");
        // A deviceInfo without cookie, for a did no config answered, answers -3001.
        assertEquals(-3001, control("DevControl", unknown, 1, "{'act':'get','params':['pwr'],'vals':[]}").getInt("status"));
    }
}
