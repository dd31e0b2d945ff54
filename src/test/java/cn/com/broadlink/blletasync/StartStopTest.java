/*
 * Checks that sdkInit refuses to start without write-storage permission or without a license, and
 * succeeds when both are present. It checks that sdkDestroy stops the periodic device probe and
 * that sdkInit starts it again, judging whether the probe runs by whether a configured device's
 * fresh-state time keeps moving. It also checks that a device cookie seals into different text and
 * opens back to the same text.
 */
package cn.com.broadlink.blletasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.Manifest;
import android.app.Application;

import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class StartStopTest extends AppTest {

    private static int status(String answer) throws Exception {
        return new JSONObject(answer).getInt("status");
    }

    @Test
    public void sdkInitNeedsBothStoragePermissionsThenALicense() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission denied, sdkInit answers -3009 even though a license is given, so the
        // permission is checked before anything else.
        assertEquals(-3009, status(async.sdkInit(app, "{\"license\":\"app-license\"}")));
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission granted, params without a license and null params both answer -3002.
        assertEquals(-3002, status(async.sdkInit(app, "{\"channel\":\"c1\"}")));
        assertEquals(-3002, status(async.sdkInit(app, null)));
        assertEquals(0, status(async.sdkInit(app, "{\"license\":\"app-license\",\"loglevel\":2}")));
    }

    @Test
    public void sdkDestroyStopsTheProbeAndSdkInitStartsItAgain() throws Exception {
        // AP configuration puts a device on the simulated LAN, giving the probe a device whose
        // fresh-state time it refreshes on each tick.
        JSONObject config = await(f -> async.deviceConfig("APConfig", "{'ssid':'HomeNet','password':'pw','type':3}".replace('\'', '"'), f::complete));
        String did = config.getString("did");
        DeviceManager devices = DeviceManager.getInstance();
        async.sdkDestroy();
        // Both waits are longer than one probe tick. The first lets a tick that was already
        // running finish; during the second, a probe that was still running would have refreshed
        // the device's fresh-state time.
        Thread.sleep(2500);
        BLDNADevice stopped = devices.devices.get(did);
        Thread.sleep(1500);
        assertEquals(stopped.getFreshStateTime(), devices.devices.get(did).getFreshStateTime());
        initSdk();
        Thread.sleep(1500);
        assertNotEquals(stopped.getFreshStateTime(), devices.devices.get(did).getFreshStateTime());
    }

    @Test
    public void theDeviceCookieOpensToItsText() {
        // The password 4294967295 is the largest unsigned 32-bit value, and extend is empty; both
        // must survive the seal-and-open round trip exactly.
        String cookie = "{\"lock\":false,\"type\":1001,\"password\":4294967295,\"id\":7,\"key\":\"00ff\",\"extend\":\"\"}";
        String sealed = ResponseHelper.encryptString(cookie);
        assertNotEquals(cookie, sealed);
        assertEquals(0, sealed.length() % 32);
        assertEquals(cookie, ResponseHelper.decryptString(sealed));
    }
}
