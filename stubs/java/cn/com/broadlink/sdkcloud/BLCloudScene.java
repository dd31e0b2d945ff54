// Stand-in for the outside device SDK: the cloud scene service, in-memory scenes and activations per family.
package cn.com.broadlink.sdkcloud;

import cn.com.broadlink.sdkcloud.Result.BLSceneBaseResult;
import cn.com.broadlink.sdkcloud.Result.BLSceneControlResult;
import cn.com.broadlink.sdkcloud.Result.BLSceneData;
import cn.com.broadlink.sdkcloud.Result.BLSceneHistroyResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class BLCloudScene {
    /** familyId, then sceneId, then the scene's name. */
    private static final Map<String, Map<String, String>> scenes = new HashMap<>();
    private static final Map<String, List<BLSceneData>> history = new HashMap<>();
    private static String appKey;

    private BLCloudScene() {
    }

    public static synchronized void init(String key, String secret) {
        appKey = key;
    }

    private static Map<String, String> family(String familyId) {
        return scenes.computeIfAbsent(String.valueOf(familyId), k -> new HashMap<>());
    }

    private static BLSceneBaseResult refused(String familyId, String sceneId) {
        if (appKey == null) {
            return new BLSceneBaseResult(sceneId).fail(-1003, "scene service not initialised");
        }
        if (familyId == null) {
            return new BLSceneBaseResult(sceneId).fail(-1000, "no family");
        }
        if (sceneId != null && !family(familyId).containsKey(sceneId)) {
            return new BLSceneBaseResult(sceneId).fail(-1001, "no scene " + sceneId);
        }
        return null;
    }

    public static synchronized BLSceneBaseResult addScene(JSONObject scene, String iconPath, String extend, String familyId, String version) {
        BLSceneBaseResult refused = refused(familyId, null);
        if (refused != null) {
            return refused;
        }
        String sceneId = UUID.randomUUID().toString().replace("-", "");
        family(familyId).put(sceneId, scene.optString("name"));
        return new BLSceneBaseResult(sceneId);
    }

    public static synchronized BLSceneBaseResult delScene(String sceneId, String familyId, String version) {
        BLSceneBaseResult refused = refused(familyId, sceneId);
        if (refused != null) {
            return refused;
        }
        family(familyId).remove(sceneId);
        history.remove(sceneId);
        return new BLSceneBaseResult(sceneId);
    }

    /** Records the activation with its time (yyyy-MM-dd'T'HH:mm:ss) and result. */
    public static synchronized BLSceneControlResult controlScene(String sceneId, String familyId) {
        // Activating a scene here only appends an entry to this in-memory history. No device
        // action is sent, unlike the cloud scene service, which runs the scene's actions when a
        // scene is activated.
        BLSceneBaseResult refused = refused(familyId, sceneId);
        if (refused != null) {
            return new BLSceneControlResult().fail(refused.getStatus(), refused.getMsg());
        }
        String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        history.computeIfAbsent(sceneId, k -> new ArrayList<>()).add(new BLSceneData(
                UUID.randomUUID().toString().replace("-", ""), time, family(familyId).get(sceneId), 0, 0));
        return new BLSceneControlResult();
    }

    /** The activations from offset flag on, at most count of them, with the total. */
    public static synchronized BLSceneHistroyResult querySceneHistory(String sceneId, int flag, int count, String familyId) {
        BLSceneBaseResult refused = refused(familyId, sceneId);
        if (refused != null) {
            return new BLSceneHistroyResult(null, 0).fail(refused.getStatus(), refused.getMsg());
        }
        List<BLSceneData> all = history.getOrDefault(sceneId, new ArrayList<>());
        List<BLSceneData> page = new ArrayList<>(all.subList(Math.min(flag, all.size()), Math.min(flag + count, all.size())));
        return new BLSceneHistroyResult(page, all.size());
    }
}
