package cn.com.broadlink.blletasync;

import static org.junit.Assert.assertEquals;

import android.Manifest;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** What every job test starts from: the host has granted storage and the app has called sdkInit. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final BLLetAsync async = BLLetAsync.getInstance();

    @Before
    public void initSdk() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(0, new JSONObject(async.sdkInit(RuntimeEnvironment.getApplication(), "{\"license\":\"app-license\"}")).getInt("status"));
    }

    /** Makes the call with a callback that completes the future, and waits for the answer. */
    protected static JSONObject await(Consumer<CompletableFuture<String>> call) throws Exception {
        CompletableFuture<String> answer = new CompletableFuture<>();
        call.accept(answer);
        return new JSONObject(answer.get(60, TimeUnit.SECONDS));
    }

    protected static JSONObject json(String text) throws Exception {
        return new JSONObject(text.replace('\'', '"'));
    }
}
