/*
 * Before each test, waits out any config thread left from earlier, grants storage permissions and
 * calls sdkInit on the singleton. Helpers turn the callback-style jobs into blocking calls, build
 * endpoint JSON and register users with fixed details.
 */
package cn.com.broadlink.blletasync;

import static org.junit.Assert.assertEquals;

import android.Manifest;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

/** What every job test starts from: the host has granted storage and the app has called sdkInit. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String PLUG = "00000000000000000000000010010001";
    static final String IR_BLASTER = "00000000000000000000000010020001";
    static final String HUB = "00000000000000000000000010030001";
    static final String WALL_SWITCH = "00000000000000000000000020020001";

    /**
     * One instance for all tests, so device and config state carries from one test to the next.
     */
    protected final BLLetAsync async = BLLetAsync.getInstance();

    @Before
    public void initSdk() throws Exception {
        // The config thread logs on every look; the tests read no log.
        ShadowLog.setCaptureLogsEnabled(false);
        // A config thread from the previous test would make the next deviceConfig answer -3008, so
        // it is waited for first.
        awaitConfigEnd();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // sdkInit answers synchronously; the license passed here is what timer jobs later receive
        // when they carry none.
        assertEquals(0, new JSONObject(async.sdkInit(RuntimeEnvironment.getApplication(), "{\"license\":\"app-license\"}")).getInt("status"));
    }

    /** Makes the call with a callback that completes the future, and waits for the answer. */
    protected static JSONObject await(Call call) throws Exception {
        CompletableFuture<String> answer = new CompletableFuture<>();
        call.make(answer);
        // Waits at most 60 seconds, then throws TimeoutException; the answer text must be a JSON
        // object.
        return new JSONObject(answer.get(60, TimeUnit.SECONDS));
    }

    protected interface Call {
        void make(CompletableFuture<String> answer) throws Exception;
    }

    /** Easy-configures devices until one of the pid joins, and answers its deviceInfo. */
    protected JSONObject configure(String pid) throws Exception {
        // Each EasyConfig may join a device of any pid, so up to eight rounds are tried before
        // failing.
        for (int i = 0; i < 8; i++) {
            JSONObject answer = await(f -> async.deviceConfig("EasyConfig", "{\"ssid\":\"HomeNet\",\"password\":\"pw\",\"timeout\":20}", f::complete));
            // Must come before the next round, or deviceConfig would refuse it while this thread
            // is still running.
            awaitConfigEnd();
            if (pid.equals(answer.getJSONObject("deviceInfo").getString("pid"))) {
                return answer.getJSONObject("deviceInfo");
            }
        }
        throw new AssertionError("no device of " + pid + " joined");
    }

    /** The config thread answers before it lets the next config in. */
    protected static void awaitConfigEnd() throws InterruptedException {
        // Polls every 10 ms with no time limit, so it hangs if configThread never clears.
        while (DeviceManager.getInstance().configThread != null) {
            Thread.sleep(10);
        }
    }

    protected static JSONObject endPoint(JSONObject deviceInfo, int type, String context) throws Exception {
        return new JSONObject().put("deviceInfo", deviceInfo).put("type", type).put("context", context);
    }

    protected static String newPhone() {
        // 11 digits: 139 plus a number from 10000000 to 99999999; nextInt returning 5 gives
        // 13910000005.
        return "139" + (10000000 + ThreadLocalRandom.current().nextInt(90000000));
    }

    protected JSONObject account(String action, String params) throws Exception {
        // Swaps every single quote for a double quote, so test JSON needs no escapes and no value
        // may hold an apostrophe.
        return await(f -> async.accountManagement(action, params.replace('\'', '"'), f::complete));
    }

    /** Registers a new user, who is then logged in, and answers the registration. */
    protected JSONObject regist(String phone) throws Exception {
        // The fixed password, nickname and icon are what later account tests expect back.
        return account("Regist", "{'phone':'" + phone + "','countryCode':'86','password':'pw1','nickname':'Ann',"
                + "'gender':'f','birthday':'2000-01-01','icon':'ann.png','vcode':'1234'}");
    }

    protected static JSONObject json(String text) throws Exception {
        return new JSONObject(text.replace('\'', '"'));
    }
}
