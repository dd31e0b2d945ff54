/*
 * Turns scene command names plus JSON arguments into cloud scene calls and returns each outcome as
 * a response string built by ResponseHelper. Every scene call reads the current family id from the
 * FamilyRequestHandler singleton, and most also read the family version from it, so that family
 * must be set before scenes can be created, deleted, activated or queried; otherwise -3002 comes
 * back. handleCommand dispatches by name, addScene first reshapes the caller's scene through
 * buildScenePayload, and querySceneHistory pages through the cloud history and filters it by a
 * time window. A null SDK result is passed up as a null response rather than as a status.
 */
package cn.com.broadlink.blletasync;

import cn.com.broadlink.sdkcloud.BLCloudScene;
import cn.com.broadlink.sdkcloud.Result.BLSceneBaseResult;
import cn.com.broadlink.sdkcloud.Result.BLSceneControlResult;
import cn.com.broadlink.sdkcloud.Result.BLSceneData;
import cn.com.broadlink.sdkcloud.Result.BLSceneHistroyResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SceneHandler {
    String appKey;
    String appSecret;

    private static SceneHandler instance = null;

    private SceneHandler() {

    }

    /**
     * Creates the single instance on the first call while holding the class lock; every later call
     * gets the same object back.
     */
    public static SceneHandler getInstance() {
        synchronized (SceneHandler.class) {
            if (instance == null) {
                instance = new SceneHandler();
            }
        }

        return instance;
    }

    /**
     * Initialises the cloud scene SDK with the key pair and keeps both values on the instance.
     */
    private void init(String appKey, String appSecret) {
        BLCloudScene.init(appKey, appSecret);
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    /**
     * Maps a command name to its handler. For createScene, this method checks for a scene object,
     * a family id and a version, and addScene then repeats the same checks. queryScene returns
     * null without any cloud call, and an unknown name yields -3007.
     */
    private static String handleCommand(String cmd, JSONObject data) throws Exception {
        if (cmd.equals("createScene")) {

            String familyId = FamilyRequestHandler.getInstance().familyId;
            String version = FamilyRequestHandler.getInstance().familyVersion;

            JSONObject sceneJson = data.optJSONObject("scene");
            if (sceneJson != null && familyId != null&&version!=null) {
                return addScene(data);
            } else {
                return ResponseHelper.buildStatusResponse(-3002);
            }
        } else if (cmd.equals("deleteScene")) {
            return deleteScene(data);
        } else if (cmd.equals("queryScene")) {
            return null;
        } else if (cmd.equals("activateScene")) {
            return activateScene(data);
        } else if (cmd.equals("querySceneHistory")) {
            return querySceneHistory(data);
        } else {
            return ResponseHelper.buildStatusResponse(-3007); // api not exist
        }
    }

    /**
     * On success, returns the new sceneId and the message; on failure, returns only the SDK
     * status. A scene that buildScenePayload rejects because it has no name gives -3002, the same
     * code as a missing scene, family id or version.
     */
    private static String addScene(JSONObject data) throws Exception {
        String familyId = FamilyRequestHandler.getInstance().familyId;
        String version = FamilyRequestHandler.getInstance().familyVersion;

        JSONObject sceneJson = data.optJSONObject("scene");
        if (sceneJson != null && familyId != null && version != null) {

            JSONObject payload = buildScenePayload(sceneJson);

            if (payload == null) {
                return ResponseHelper.buildStatusResponse(-3002);
            }

            BLSceneBaseResult result = BLCloudScene.addScene(payload, null, null, familyId,version);
            if (result != null) {
                if (result.succeed()) {
                    HashMap<String, Object> resultMap = new HashMap<String, Object>();
                    resultMap.put("msg", result.getMsg());
                    resultMap.put("sceneId", result.getSceneId());
                    return ResponseHelper.buildResponse(result.getStatus(), resultMap);
                } else {
                    return ResponseHelper.buildStatusResponse(result.getStatus());
                }
            } else {
                return null;
            }
        } else {
            return ResponseHelper.buildStatusResponse(-3002);
        }
    }

    /**
     * Deletes the scene named by sceneId in the current family and version. A missing sceneId,
     * family id or version gives -3002, and a successful response carries only msg.
     */
    static String deleteScene(JSONObject data) throws Exception {
        String familyId = FamilyRequestHandler.getInstance().familyId;
        String version = FamilyRequestHandler.getInstance().familyVersion;

        String sceneId = data.optString("sceneId", null);
        if (sceneId != null && familyId != null && version!=null) {
            BLSceneBaseResult result = BLCloudScene.delScene(sceneId, familyId,version);
            if (result != null) {
                if (result.succeed()) {
                    HashMap<String, Object> resultMap = new HashMap<String, Object>();
                    resultMap.put("msg", result.getMsg());
                    return ResponseHelper.buildResponse(result.getStatus(), resultMap);
                } else {
                    return ResponseHelper.buildStatusResponse(result.getStatus());
                }
            } else {
                return null;
            }
        } else {
            return ResponseHelper.buildStatusResponse(-3002);
        }
    }

    /**
     * The family version must be set for the call to go ahead, although controlScene is given only
     * the scene id and the family id.
     */
    static String activateScene(JSONObject data) throws Exception {
        String familyId = FamilyRequestHandler.getInstance().familyId;
        String version = FamilyRequestHandler.getInstance().familyVersion;
        String sceneId = data.optString("sceneId", null);
        if (sceneId != null && familyId != null && version!=null) {
            BLSceneControlResult result = BLCloudScene.controlScene(sceneId, familyId);
            if (result != null) {
                if (result.succeed()) {
                    HashMap<String, Object> resultMap = new HashMap<String, Object>();
                    resultMap.put("msg", result.getMsg());
                    return ResponseHelper.buildResponse(result.getStatus(), resultMap);
                } else {
                    return ResponseHelper.buildStatusResponse(result.getStatus());
                }
            } else {
                return null;
            }
        } else {
            return ResponseHelper.buildStatusResponse(-3002);
        }
    }

    /**
     * Collects history records whose taskTime lies strictly between startTime and endTime, so a
     * record exactly at either bound is left out. All three times must match
     * yyyy-MM-dd'T'HH:mm:ss, and a string that does not parse throws ParseException out of the
     * method. Unlike the other scene calls, no family version is needed here.
     */
    static String querySceneHistory(JSONObject data) throws Exception {
        String familyId = FamilyRequestHandler.getInstance().familyId;

        String sceneId = data.optString("sceneId", null);
        String startTime = data.optString("startTime", null);
        String endTime = data.optString("endTime", null);

        if (sceneId != null && startTime != null && endTime != null && familyId != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date startDate = sdf.parse(startTime);
            Date endDate = sdf.parse(endTime);

            List<BLSceneData> sceneList = new ArrayList<>();

            // The cloud query takes an offset and a page size, so the first request reads from
            // offset 0 with at most 5 records.
            int queryFlag = 0;
            int queryCount = 5;
            BLSceneHistroyResult result = BLCloudScene.querySceneHistory(sceneId, queryFlag, queryCount, familyId);
            // The first page decides everything: if it is null or failed, no further pages are
            // read.
            if (result != null && result.succeed()) {
                if (!result.getSceneList().isEmpty()) {
                    for (BLSceneData record : result.getSceneList()) {
                        String taskTime = record.getTaskTime();
                        Date taskDate = sdf.parse(taskTime);
                        if (taskDate.after(startDate) && taskDate.before(endDate)) {
                            sceneList.add(record);
                        }
                    }
                }

                // total is the record count the cloud reports for the scene, and it is used only
                // to decide how many more pages to request.
                int total = result.getTotal();
                // Further pages are fetched only when the total exceeds 5. For a total of 23,
                // page is 4 and offsets 5, 10, 15 and 20 are requested. For a total of 20, page is
                // 3 and offsets 5, 10 and 15 are requested.
                if (total > queryCount) {
                    int page = total % queryCount == 0 ? total / queryCount - 1 : total / queryCount;
                    for (int i = 0; i < page; i++) {
                        queryFlag = queryCount + i * queryCount;
                        BLSceneHistroyResult pageResult = BLCloudScene.querySceneHistory(sceneId, queryFlag, queryCount, familyId);
                        // A page that comes back null or failed is skipped, so its records are
                        // missing from the output, but the loop goes on and the overall status is
                        // unchanged.
                        if (pageResult != null && pageResult.succeed()) {
                            if (!pageResult.getSceneList().isEmpty()) {
                                for (BLSceneData record : pageResult.getSceneList()) {
                                    String taskTime = record.getTaskTime();
                                    Date taskDate = sdf.parse(taskTime);
                                    if (taskDate.after(startDate) && taskDate.before(endDate)) {
                                        sceneList.add(record);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The status and msg in the response always come from the first request, even when
            // later pages failed.
            if (result != null) {
                if (result.succeed()) {
                    HashMap<String, Object> resultMap = new HashMap<String, Object>();
                    resultMap.put("msg", result.getMsg());

                    // The data key is added only when at least one record fell inside the window,
                    // so a request with no matches returns just msg.
                    if (!sceneList.isEmpty()) {
                        JSONArray sceneArray = new JSONArray();
                        for (BLSceneData record : sceneList) {
                            JSONObject obj = new JSONObject();
                            obj.put("taskId", record.getTaskId());
                            obj.put("taskTime", record.getTaskTime());
                            obj.put("name", record.getName());
                            obj.put("result", record.getResult());
                            obj.put("nextDelay", record.getNextDelay());
                            sceneArray.put(obj);
                        }
                        resultMap.put("data", sceneArray);
                    }

                    return ResponseHelper.buildResponse(result.getStatus(), resultMap);
                } else {
                    return ResponseHelper.buildStatusResponse(result.getStatus());
                }
            } else {
                return null;
            }
        } else {
            return ResponseHelper.buildStatusResponse(-3002);
        }
    }

    /**
     * Reshapes the caller's scene into the cloud's module format, or returns null when the name is
     * absent. getJSONArray throws if actions is missing or is not an array, so that case ends in
     * an exception rather than a null return. The family id is read from FamilyRequestHandler
     * again here. flag, followdev, moduletype and order are always sent as fixed values.
     */
    static JSONObject buildScenePayload(JSONObject sceneJson) throws Exception {
        String name = sceneJson.optString("name", null);
        String icon = sceneJson.optString("icon", null);
        String sceneId = sceneJson.optString("sceneId", null);
        JSONArray actions = sceneJson.getJSONArray("actions");
        if (name != null && actions != null) {
            JSONObject payload = new JSONObject();
            if (icon != null) {
                payload.put("icon", icon);
            }
            // A supplied sceneId is sent under the key moduleid.
            if (sceneId != null) {
                payload.put("moduleid", sceneId);
            }
            String familyId = FamilyRequestHandler.getInstance().familyId;
            if (familyId != null) {
                payload.put("familyid", familyId);
            }
            payload.put("name", name);
            payload.put("flag", 2);
            payload.put("followdev", 0);
            payload.put("moduletype", 5);
            payload.put("order", 0);
            JSONArray moduleDevs = new JSONArray();
            // Each action becomes one moduledev entry, whose content holds a cmdParamList with
            // that whole action as its only element. Each action must have a cmd object to read
            // did and sdid from, and either id is copied only when present. For example, two
            // actions give two moduledev entries, each with order 0.
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);
                String did = action.optJSONObject("cmd").optString("did", null);
                String sdid = action.optJSONObject("cmd").optString("sdid", null);
                JSONArray cmdParamList = new JSONArray();
                cmdParamList.put(action);
                JSONObject content = new JSONObject();
                content.put("cmdParamList", cmdParamList);
                JSONObject moduleDev = new JSONObject();
                if (did != null) {
                    moduleDev.put("did", did);
                }
                if (sdid != null) {
                    moduleDev.put("sdid", sdid);
                }
                moduleDev.put("content", content);
                moduleDev.put("order", 0);
                moduleDevs.put(moduleDev);
            }
            payload.put("moduledev", moduleDevs);
            return payload;
        } else {
            return null;
        }
    }
}
