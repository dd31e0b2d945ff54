/*
 * Maps named family actions onto BLLet.Family SDK calls and turns each SDK result into a JSON
 * response string through ResponseHelper. handleAction picks the handler by action name, and each
 * handler reads its fields from the param object, answers status -3002 when required ones are
 * missing, calls the SDK, and on success passes a data map of family, room or endpoint JSON to
 * buildResponse; on failure only the SDK status is sent, and null is returned when the SDK gives
 * no result. Handlers that run on the singleton record the last family id and version in shared
 * fields, and every successful endpoint or room change puts the new version from the SDK into the
 * returned familyInfo so the next change request can pass it in. Device credentials travel from
 * getFamilyDetail to addEndpoint as an encrypted cookie string.
 */
package cn.com.broadlink.blletasync;

import android.text.TextUtils;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.constants.family.BLModuleType;
import cn.com.broadlink.sdk.param.family.BLFamilyAllInfo;
import cn.com.broadlink.sdk.param.family.BLFamilyBaseInfo;
import cn.com.broadlink.sdk.param.family.BLFamilyDeviceInfo;
import cn.com.broadlink.sdk.param.family.BLFamilyInfo;
import cn.com.broadlink.sdk.param.family.BLFamilyModuleInfo;
import cn.com.broadlink.sdk.param.family.BLFamilyRoomInfo;
import cn.com.broadlink.sdk.result.family.BLAllFamilyInfoResult;
import cn.com.broadlink.sdk.result.family.BLFamilyBaseInfoListResult;
import cn.com.broadlink.sdk.result.family.BLFamilyInfoResult;
import cn.com.broadlink.sdk.result.family.BLManageRoomResult;
import cn.com.broadlink.sdk.result.family.BLModuleControlResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single shared handler; the family handlers that read or write familyId and familyVersion run on
 * this one object, so that state is shared across all callers.
 */
final class FamilyRequestHandler {

    /**
     * Created lazily by getInstance and dereferenced by handleAction for the instance-method
     * actions, so getInstance must have run before those actions are dispatched.
     */
    private static FamilyRequestHandler instance;

    /**
     * Id of the family last asked for through getFamilyDetail, stored before the SDK query runs,
     * so a failed query still leaves it set.
     */
    String familyId;
    /**
     * Last family version seen: set by getFamilyDetail when the family loads, and replaced by each
     * endpoint or room change that succeeds.
     */
    String familyVersion;

    private FamilyRequestHandler() {
    }

    public static FamilyRequestHandler getInstance() {
        // Checking and creating inside the class lock means concurrent first calls build only one
        // handler; the read after the block needs no lock because the field is never reset.
        synchronized (FamilyRequestHandler.class) {
            if (instance == null) {
                instance = new FamilyRequestHandler();
            }
        }
        return instance;
    }

    /**
     * Matches action by exact, case-sensitive string comparison, so action must not be null;
     * static handlers need no state, while endpoint, room and detail handlers go through the
     * singleton to update the cached family version.
     */
    public static String handleAction(String action, JSONObject param) throws Exception {
        if (action.equals("CreateFamily")) {
            return createFamily(param);
        } else if (action.equals("GetFamilyList")) {
            return getFamilyList();
        } else if (action.equals("GetFamilyDetailInfo")) {
            return instance.getFamilyDetail(param);
        } else if (action.equals("ModifyFamilyInfo")) {
            return modifyFamily(param);
        } else if (action.equals("DelFamily")) {
            return deleteFamily(param);
        } else if (action.equals("AddEndpoint")) {
            return instance.addEndpoint(param);
        } else if (action.equals("DeleteEndpoint")) {
            return instance.deleteEndpoint(param);
        } else if (action.equals("UpdateEndpoint")) {
            return instance.updateEndpoint(param);
        } else if (action.equals("UpdateEndpointLocation")) {
            return instance.updateEndpointLocation(param);
        } else if (action.equals("ManageRoom")) {
            return instance.manageRoom(param);
        } else if (action.equals("FamilyCommonHttpRequest")) {
            return familyCommonHttpRequest(param);
        } else {
            // Any action name not listed above gets a status-only response with code -3007 and no
            // data.
            return ResponseHelper.buildStatusResponse(-3007);
        }
    }


    private static String createFamily(JSONObject param) throws Exception {
        // The null default means an absent field reaches createDefaultFamily as null rather than
        // as an empty string.
        String familyName = param.optString("name", null);
        String country = param.optString("country", null);
        String province = param.optString("province", null);
        String city = param.optString("city", null);

        BLFamilyInfoResult result = BLLet.Family.createDefaultFamily(familyName, country, province, city);
        if (result != null) {
            if (result.succeed()) {
                JSONObject familyJson = new JSONObject();
                JSONArray roomsArray = new JSONArray();
                BLFamilyInfo info = result.getFamilyInfo();
                familyJson.put("familyId", info.getFamilyId());
                familyJson.put("name", info.getFamilyName());
                familyJson.put("icon", info.getFamilyIconPath());
                familyJson.put("version", info.getFamilyVersion());
                familyJson.put("country", info.getFamilyCountry());
                familyJson.put("province", info.getFamilyProvince());
                familyJson.put("city", info.getFamilyCity());

                // Rooms the SDK created along with the family; each becomes an object with roomId,
                // name and type.
                List<BLFamilyRoomInfo> roomInfos = result.getRoomInfos();

                if (!roomInfos.isEmpty()) {
                    for (BLFamilyRoomInfo roomInfo : roomInfos) {
                        JSONObject roomJson = new JSONObject();
                        roomJson.put("roomId", roomInfo.getRoomId());
                        roomJson.put("name", roomInfo.getName());
                        roomJson.put("type", roomInfo.getType());

                        roomsArray.put(roomJson);
                    }
                }

                // Response data always has both keys: familyInfo with the new family's id, name,
                // icon, version and location, and roomList, which is an empty array when the SDK
                // returned no rooms.
                Map data = new HashMap();
                data.put("familyInfo", familyJson);
                data.put("roomList", roomsArray);
                return ResponseHelper.buildResponse(result.getStatus(), data);
            } else {
                return ResponseHelper.buildStatusResponse(result.getStatus());
            }
        }
        // Reached only when the SDK call itself returned null; the caller then receives null
        // instead of a JSON string.
        return null;
    }

    /**
     * Lists the logged-in user's families with only id, name and icon each; familyList is an empty
     * array when the user has none.
     */
    private static String getFamilyList() throws Exception {
        BLFamilyBaseInfoListResult result = BLLet.Family.queryLoginUserFamilyBaseInfoList();
        if (result != null) {
            if (result.succeed()) {
                JSONArray familyArray = new JSONArray();

                List<BLFamilyBaseInfo> baseInfos = result.getInfoList();
                if (!baseInfos.isEmpty()) {
                    for (BLFamilyBaseInfo baseInfo : baseInfos) {

                        JSONObject familyJson = new JSONObject();
                        familyJson.put("familyId", baseInfo.getFamilyInfo().getFamilyId());
                        familyJson.put("name", baseInfo.getFamilyInfo().getFamilyName());
                        familyJson.put("icon", baseInfo.getFamilyInfo().getFamilyIconPath());
                        familyArray.put(familyJson);
                    }
                }

                Map data = new HashMap();
                data.put("familyList", familyArray);
                return ResponseHelper.buildResponse(result.getStatus(), data);

            } else {
                return ResponseHelper.buildStatusResponse(result.getStatus());
            }
        }
        return null;
    }

    /**
     * Loads one family's full details, caches its id and version, and returns family info plus,
     * when present, rooms and device-bound endpoints with an encrypted device cookie each.
     */
    private String getFamilyDetail(JSONObject param) throws Exception {
        String familyId = param.optString("familyId");
        if (familyId == null || familyId.equals("")) {
            return ResponseHelper.buildStatusResponse(-3002);
        }
        // Saved before the query so the singleton remembers the requested family even if the
        // lookup fails.
        this.familyId = familyId;
        // Only one id is sent, so only the first entry of the result is read.
        BLAllFamilyInfoResult result = BLLet.Family.queryAllFamilyInfos(new String[]{familyId});

        if (result != null) {
            if (result.succeed()) {
                // If the SDK succeeds but returns no entry, the map stays empty and the response
                // carries just the status.
                Map data = new HashMap();
                List<BLFamilyAllInfo> allInfos = result.getAllInfos();
                if (!allInfos.isEmpty()) {
                    BLFamilyAllInfo allInfo = allInfos.get(0);

                    JSONObject familyJson = new JSONObject();
                    familyJson.put("familyId", allInfo.getFamilyInfo().getFamilyId());
                    familyJson.put("name", allInfo.getFamilyInfo().getFamilyName());
                    familyJson.put("icon", allInfo.getFamilyInfo().getFamilyIconPath());
                    familyJson.put("version", allInfo.getFamilyInfo().getFamilyVersion());
                    familyJson.put("country", allInfo.getFamilyInfo().getFamilyCountry());
                    familyJson.put("province", allInfo.getFamilyInfo().getFamilyProvince());
                    familyJson.put("city", allInfo.getFamilyInfo().getFamilyCity());

                    data.put("familyInfo", familyJson);

                    // Caches the version so the singleton holds the version that later changes
                    // must be made against.
                    this.familyVersion = familyJson.optString("version");

                    List<BLFamilyRoomInfo> roomInfos = allInfo.getRoomInfos();

                    // Unlike createFamily, roomList is left out entirely when the family has no
                    // rooms.
                    if (!roomInfos.isEmpty()) {
                        JSONArray roomsArray = new JSONArray();
                        for (BLFamilyRoomInfo roomInfo : roomInfos) {
                            JSONObject roomJson = new JSONObject();
                            roomJson.put("roomId", roomInfo.getRoomId());
                            roomJson.put("name", roomInfo.getName());
                            roomJson.put("type", roomInfo.getType());

                            roomsArray.put(roomJson);
                        }

                        data.put("roomList", roomsArray);
                    }

                    List<BLFamilyModuleInfo> moduleInfos = allInfo.getModuleInfos();
                    List<BLFamilyDeviceInfo> deviceInfos = allInfo.getDeviceInfos();
                    List<BLFamilyDeviceInfo> subDeviceInfos = allInfo.getSubDeviceInfos();

                    // endPointList is added whenever modules exist, so it can be an empty array
                    // when none of them passes the filters below.
                    if (!moduleInfos.isEmpty()) {
                        JSONArray moduleArray = new JSONArray();
                        for (BLFamilyModuleInfo moduleInfo : moduleInfos) {
                            JSONObject endpointJson = new JSONObject();

                            int type = moduleInfo.getModuleType();
                            // Only device modules become endpoints; every other module type is
                            // skipped.
                            if (BLModuleType.isDeviceModule(type)) {
                                List<BLFamilyModuleInfo.ModuleDeviceInfo> moduleDeviceInfos = moduleInfo.getModuleDevs();
                                if (!moduleDeviceInfos.isEmpty()) {
                                    // A module may list several devices, but only the first one is
                                    // used to build the endpoint.
                                    BLFamilyModuleInfo.ModuleDeviceInfo moduleDeviceInfo = moduleDeviceInfos.get(0);
                                    String did = moduleDeviceInfo.getDid();
                                    String sdid = moduleDeviceInfo.getSdid();
                                    String context = moduleDeviceInfo.getContent();
                                    // A blank sdid means a directly attached device, searched in
                                    // deviceInfos by did; otherwise it is a sub-device, searched
                                    // in subDeviceInfos by both ids.
                                    BLFamilyDeviceInfo deviceInfo = findDeviceInfo(did, sdid, sdid == null || sdid.equals("") ? deviceInfos : subDeviceInfos);
                                    // Modules whose device cannot be found in the family lists are
                                    // dropped from the response.
                                    if (deviceInfo != null) {
                                        // Collects the device's lock flag, type, password,
                                        // terminal id, AES key and extend; addEndpoint reads these
                                        // same keys back after decrypting the cookie.
                                        JSONObject cookieJson = new JSONObject();
                                        cookieJson.put("lock", deviceInfo.isLock());
                                        cookieJson.put("type", deviceInfo.getType());
                                        cookieJson.put("password", deviceInfo.getPassword());
                                        cookieJson.put("id", deviceInfo.getTerminalId());
                                        cookieJson.put("key", deviceInfo.getAeskey());
                                        cookieJson.put("extend", deviceInfo.getExtend());


                                        JSONObject deviceJson = new JSONObject();
                                        // The client sees the sub-device as the device and the
                                        // SDK's did as its gateway: did "G", sdid "S" gives did
                                        // "S", gatewayId "G"; with no sdid it gives did "G" and a
                                        // null gatewayId, which JSONObject.put drops so the key is
                                        // absent.
                                        deviceJson.put("did", sdid == null || sdid.equals("") ? did : sdid);
                                        deviceJson.put("gatewayId", sdid == null || sdid.equals("") ? null : did);
                                        deviceJson.put("pid", deviceInfo.getPid());
                                        deviceJson.put("mac", deviceInfo.getMac());
                                        deviceJson.put("name", deviceInfo.getName());
                                        // The credentials are sent only in the string
                                        // ResponseHelper.encryptString returns, never as plain
                                        // fields.
                                        deviceJson.put("cookie", ResponseHelper.encryptString(cookieJson.toString()));

                                        endpointJson.put("endPointId", moduleInfo.getModuleId());
                                        endpointJson.put("roomId", moduleInfo.getRoomId());
                                        endpointJson.put("icon", moduleInfo.getIconPath());
                                        endpointJson.put("name", moduleInfo.getName());
                                        endpointJson.put("order", moduleInfo.getOrder());
                                        endpointJson.put("type", type);

                                        // For type 10 the context lives in the module's extend;
                                        // for other types it is the device link's content, the
                                        // same split addEndpoint and updateEndpoint use when
                                        // storing.
                                        if (type == 10) {
                                            endpointJson.put("context", moduleInfo.getExtend());
                                        } else {
                                            endpointJson.put("context", context);
                                        }
                                        endpointJson.put("deviceInfo", deviceJson);

                                        moduleArray.put(endpointJson);
                                    }
                                }
                            }
                        }

                        data.put("endPointList", moduleArray);
                    }
                }
                return ResponseHelper.buildResponse(result.getStatus(), data);
            } else {
                return ResponseHelper.buildStatusResponse(result.getStatus());
            }
        }
        return null;
    }

    /**
     * Builds the family info from the whole param object, then sets the id explicitly so the
     * checked familyId is the one sent to modifyFamilyInfo.
     */
    private static String modifyFamily(JSONObject param) throws Exception {
        String familyId = param.optString("familyId");
        if (familyId == null || familyId.equals("")) {
            return ResponseHelper.buildStatusResponse(-3002);
        }
        BLFamilyInfo familyInfo = new BLFamilyInfo(param);
        familyInfo.setFamilyId(familyId);

        BLFamilyInfoResult result = BLLet.Family.modifyFamilyInfo(familyInfo);
        if (result != null) {
            if (result.succeed()) {
                JSONObject familyJson = new JSONObject();
                BLFamilyInfo info = result.getFamilyInfo();
                familyJson.put("familyId", info.getFamilyId());
                familyJson.put("name", info.getFamilyName());
                familyJson.put("icon", info.getFamilyIconPath());
                familyJson.put("version", info.getFamilyVersion());
                familyJson.put("country", info.getFamilyCountry());
                familyJson.put("province", info.getFamilyProvince());
                familyJson.put("city", info.getFamilyCity());

                Map data = new HashMap();
                data.put("familyInfo", familyJson);

                return ResponseHelper.buildResponse(result.getStatus(), data);
            } else {
                return ResponseHelper.buildStatusResponse(result.getStatus());
            }
        }
        return null;
    }

    private static String deleteFamily(JSONObject param) throws Exception {
        String familyId = param.optString("familyId");
        String version = param.optString("version");
        // Only familyId must be non-empty; a missing version becomes an empty string from
        // optString and is sent as is.
        if (familyId == null || version == null || familyId.equals("")) {
            return ResponseHelper.buildStatusResponse(-3002);
        }

        BLBaseResult result = BLLet.Family.delFamily(familyId, version);
        if (result != null) {
            // The SDK message is returned with its status for both success and failure, unlike the
            // other handlers, which drop data on failure.
            Map data = new HashMap();
            data.put("msg", result.getMsg());
            return ResponseHelper.buildResponse(result.getStatus(), data);
        }

        return null;
    }

    /**
     * Returns the first device matching the ids, or null when none matches or the list is empty.
     * With a blank sdid only did must match (did "A" matches any entry whose did is "A"); with
     * sdid "S" both did and sDid must equal the given values.
     */
    private static BLFamilyDeviceInfo findDeviceInfo(String did, String sdid, List<BLFamilyDeviceInfo> deviceInfos) {
        if (!deviceInfos.isEmpty()) {
            for (BLFamilyDeviceInfo info : deviceInfos) {
                String deviceId = info.getDid();
                String subDeviceId = info.getsDid();
                if ((sdid == null || sdid.equals("")) && deviceId.equals(did)) {
                    return info;
                } else if ((sdid != null && !sdid.equals("")) && deviceId.equals(did) && subDeviceId.equals(sdid)) {
                    return info;
                }
            }
        }
        return null;
    }

    private String getFamilyId() {
        return this.familyId;
    }

    private String getFamilyVersion() {
        return this.familyVersion;
    }

    /**
     * Adds a device endpoint to a family: needs familyInfo with id and version, endPointInfo with
     * a deviceInfo, and roomInfo; the optional cookie restores device credentials that
     * getFamilyDetail encrypted.
     */
    private String addEndpoint(JSONObject param) throws Exception {
        JSONObject familyJson = param.optJSONObject("familyInfo");
        JSONObject endpointJson = param.optJSONObject("endPointInfo");
        JSONObject roomJson = param.optJSONObject("roomInfo");

        // All three objects are required; roomId itself may still be empty, as it is not checked.
        if (familyJson == null || endpointJson == null || roomJson == null) {
            return ResponseHelper.buildStatusResponse(-3002);
        }
        String familyId = familyJson.optString("familyId");
        String familyVersion = familyJson.optString("version");

        if (TextUtils.isEmpty(familyId) || TextUtils.isEmpty(familyVersion)) {
            return ResponseHelper.buildStatusResponse(-3002);
        }

        BLFamilyInfo familyInfo = new BLFamilyInfo();
        familyInfo.setFamilyId(familyId);
        familyInfo.setFamilyVersion(familyVersion);

        String roomId = roomJson.optString("roomId");

        // A missing type reads as 0, which then decides the follow-device flag and where context
        // is stored.
        int type = endpointJson.optInt("type");
        String name = endpointJson.optString("name");
        String icon = endpointJson.optString("icon");
        String context = endpointJson.optString("context");

        JSONObject deviceJson = endpointJson.optJSONObject("deviceInfo");
        if (deviceJson == null) {
            return ResponseHelper.buildStatusResponse(-3002);
        }
        String did = deviceJson.optString("did");
        String pid = deviceJson.optString("pid");
        String gatewayId = deviceJson.optString("gatewayId");
        String mac = deviceJson.optString("mac");
        String deviceName = deviceJson.optString("name");
        // The null default lets an absent cookie skip decryption, leaving the credential values at
        // 0, null and false below.
        String cookie = deviceJson.optString("cookie", null);

        int id = 0;
        int password = 0;
        String key = null;
        String extend = null;
        int deviceType = 0;
        boolean lock = false;
        if (cookie != null) {
            // ResponseHelper.decryptString must yield JSON text; if it does not, the JSONObject
            // constructor throws and the exception leaves this method.
            JSONObject cookieJson = new JSONObject(ResponseHelper.decryptString(cookie));
            id = cookieJson.optInt("id");
            key = cookieJson.optString("key");
            // Read as long and narrowed to int, so a value outside int range keeps its low 32
            // bits, e.g. 4294967295 becomes -1.
            password = (int) cookieJson.optLong("password");
            lock = cookieJson.optBoolean("lock");
            deviceType = cookieJson.optInt("type");
            extend = cookieJson.optString("extend");
        }

        BLFamilyModuleInfo moduleInfo = new BLFamilyModuleInfo();
        moduleInfo.setFamilyId(familyId);
        moduleInfo.setRoomId(roomId);
        moduleInfo.setIconPath(icon);
        moduleInfo.setName(name);
        moduleInfo.setFlag(0);
        moduleInfo.setModuleType(type);
        // Device modules follow their device (flag 1); other types get 0, and that flag decides
        // below whether device details are filled in.
        moduleInfo.setFollowDev(BLModuleType.isDeviceModule(type) ? 1 : 0);
        // Type 10 keeps context in the module's extend; other types keep it in the device link's
        // content.
        if (type == 10) {
            moduleInfo.setExtend(context);
        }

        List<BLFamilyModuleInfo.ModuleDeviceInfo> moduleDeviceInfos = new ArrayList<>();
        BLFamilyModuleInfo.ModuleDeviceInfo moduleDeviceInfo = new BLFamilyModuleInfo.ModuleDeviceInfo();
        // Reverses getFamilyDetail's mapping: with a gateway, the gateway id becomes the SDK did
        // and the client's did becomes sdid; without one, did is used alone and sdid is null.
        moduleDeviceInfo.setDid(TextUtils.isEmpty(gatewayId) ? did : gatewayId);
        moduleDeviceInfo.setSdid(TextUtils.isEmpty(gatewayId) ? null : did);

        if (type != 10) {
            moduleDeviceInfo.setContent(context);
        }
        moduleDeviceInfos.add(moduleDeviceInfo);
        moduleInfo.setModuleDevs(moduleDeviceInfos);

        // Left blank unless the module follows its device and is not an RM device module, so in
        // that case only an empty device record is passed on.
        BLFamilyDeviceInfo deviceInfo = new BLFamilyDeviceInfo();

        if (moduleInfo.getFollowDev() == 1 && !BLModuleType.isRMDeviceModule(type)) {
            deviceInfo.setFamilyId(familyId);
            deviceInfo.setRoomId(roomId);
            deviceInfo.setDid(TextUtils.isEmpty(gatewayId) ? did : gatewayId);
            deviceInfo.setsDid(TextUtils.isEmpty(gatewayId) ? null : did);
            deviceInfo.setMac(mac);
            deviceInfo.setPassword(password);
            deviceInfo.setPid(pid);
            deviceInfo.setName(deviceName);
            deviceInfo.setType(deviceType);
            deviceInfo.setLock(lock);
            deviceInfo.setAeskey(key);
            deviceInfo.setTerminalId(id);
            deviceInfo.setExtend(extend);
        }

        // With no gatewayId the device record is passed as the main device; with one it is passed
        // as the sub-device and the main slot is null.
        BLModuleControlResult result = BLLet.Family.addModuleToFamily(moduleInfo, familyInfo, TextUtils.isEmpty(gatewayId) ? deviceInfo : null, TextUtils.isEmpty(gatewayId) ? null : deviceInfo);

        if (result != null) {
            if (result.succeed()) {
                // Returns the request's own JSON objects updated with the SDK's new family version
                // and module id, and caches that version on the singleton.
                familyJson.put("version", result.getVersion());
                endpointJson.put("endPointId", result.getModuleId());
                this.familyVersion = familyJson.optString("version");
                Map data = new HashMap();
                data.put("familyInfo", familyJson);
                data.put("endPointInfo", endpointJson);
                return ResponseHelper.buildResponse(result.getStatus(), data);
            } else {
                return ResponseHelper.buildStatusResponse(result.getStatus());
            }
        }
        return null;
    }

    /**
     * Removes one endpoint; family id, version and endpoint id must all be non-empty before the
     * SDK is called.
     */
    private String deleteEndpoint(JSONObject param) throws Exception {
        JSONObject familyJson = param.optJSONObject("familyInfo");
        JSONObject endpointJson = param.optJSONObject("endPointInfo");

        if (familyJson == null || endpointJson == null) {
            return ResponseHelper.buildStatusResponse(-3002);
        }

        String familyId = familyJson.optString("familyId");
        String familyVersion = familyJson.optString("version");
        String endpointId = endpointJson.optString("endPointId");

        if (TextUtils.isEmpty(familyId) || TextUtils.isEmpty(familyVersion) || TextUtils.isEmpty(endpointId)) {
            return ResponseHelper.buildStatusResponse(-3002);
        }

        BLModuleControlResult result = BLLet.Family.delModuleFromFamily(endpointId, familyId, familyVersion);

        if (result != null) {
            if (result.succeed()) {
                // The new family version from the SDK replaces the one sent in and is cached for
                // later changes.
                familyJson.put("version", result.getVersion());
                endpointJson.put("endPointId", result.getModuleId());
                this.familyVersion = familyJson.optString("version");
                Map data = new HashMap();
                data.put("familyInfo", familyJson);
                data.put("endPointInfo", endpointJson);
                return ResponseHelper.buildResponse(result.getStatus(), data);
            } else {
                return ResponseHelper.buildStatusResponse(result.getStatus());
            }
        }
        return null;
    }

    /**
     * Replaces an endpoint's settings; the room comes from endPointInfo rather than a separate
     * roomInfo, and only the device link is sent, not device credentials.
     */
    private String updateEndpoint(JSONObject param) throws Exception {
        JSONObject familyJson = param.optJSONObject("familyInfo");
        JSONObject endpointJson = param.optJSONObject("endPointInfo");

        if (familyJson == null || endpointJson == null) {
            return ResponseHelper.buildStatusResponse(-3002);
        }

        String familyId = familyJson.optString("familyId");
        String familyVersion = familyJson.optString("version");
        String endpointId = endpointJson.optString("endPointId");

        int type = endpointJson.optInt("type");
        String name = endpointJson.optString("name");
        String icon = endpointJson.optString("icon");
        String context = endpointJson.optString("context");
        String roomId = endpointJson.optString("roomId");

        JSONObject deviceJson = endpointJson.optJSONObject("deviceInfo");

        // Every id, the version and a deviceInfo object are required; the device's did is checked
        // separately next.
        if (deviceJson == null || TextUtils.isEmpty(familyId) || TextUtils.isEmpty(roomId) || TextUtils.isEmpty(familyVersion) || TextUtils.isEmpty(endpointId)) {
            return ResponseHelper.buildStatusResponse(-3002);
        }

        String did = deviceJson.optString("did");
        String gatewayId = deviceJson.optString("gatewayId");

        if (TextUtils.isEmpty(did)) {
            return ResponseHelper.buildStatusResponse(-3002);
        }

        BLFamilyModuleInfo moduleInfo = new BLFamilyModuleInfo();
        moduleInfo.setFamilyId(familyId);
        moduleInfo.setRoomId(roomId);
        moduleInfo.setModuleId(endpointId);
        moduleInfo.setIconPath(icon);
        moduleInfo.setName(name);
        // Order is sent as 0 on every update rather than taken from the request.
        moduleInfo.setOrder(0);
        moduleInfo.setFlag(0);
        moduleInfo.setModuleType(type);
        moduleInfo.setFollowDev(BLModuleType.isDeviceModule(type) ? 1 : 0);
        if (type == 10) {
            moduleInfo.setExtend(context);
        }
        List<BLFamilyModuleInfo.ModuleDeviceInfo> moduleDeviceInfos = new ArrayList<>();
        BLFamilyModuleInfo.ModuleDeviceInfo moduleDeviceInfo = new BLFamilyModuleInfo.ModuleDeviceInfo();
        // Same gateway mapping as addEndpoint: a non-empty gatewayId becomes the SDK did and the
        // client's did becomes sdid.
        moduleDeviceInfo.setDid(TextUtils.isEmpty(gatewayId) ? did : gatewayId);
        moduleDeviceInfo.setSdid(TextUtils.isEmpty(gatewayId) ? null : did);
        if (type != 10) {
            moduleDeviceInfo.setContent(context);
        }
        moduleDeviceInfos.add(moduleDeviceInfo);
        moduleInfo.setModuleDevs(moduleDeviceInfos);

        // The supplied family version is passed along; on success the response carries the SDK's
        // next version.
        BLModuleControlResult result = BLLet.Family.modifyModuleFromFamily(moduleInfo, familyId, familyVersion);

        if (result != null) {
            if (result.succeed()) {
                familyJson.put("version", result.getVersion());
                endpointJson.put("endPointId", result.getModuleId());
                this.familyVersion = familyJson.optString("version");
                Map data = new HashMap();
                data.put("familyInfo", familyJson);
                data.put("endPointInfo", endpointJson);
                return ResponseHelper.buildResponse(result.getStatus(), data);
            } else {
                return ResponseHelper.buildStatusResponse(result.getStatus());
            }
        }
        return null;
    }

    /**
     * Moves one endpoint to another room; apart from the move, only the returned version and
     * module id change in the echoed objects.
     */
    private String updateEndpointLocation(JSONObject param) throws Exception {
        JSONObject familyJson = param.optJSONObject("familyInfo");
        JSONObject endpointJson = param.optJSONObject("endPointInfo");
        JSONObject roomJson = param.optJSONObject("roomInfo");

        if (familyJson == null || endpointJson == null || roomJson == null) {
            return ResponseHelper.buildStatusResponse(-3002);
        }

        String familyId = familyJson.optString("familyId");
        String familyVersion = familyJson.optString("version");
        String endpointId = endpointJson.optString("endPointId");
        String roomId = roomJson.optString("roomId");

        if (TextUtils.isEmpty(familyId) || TextUtils.isEmpty(familyVersion) || TextUtils.isEmpty(endpointId) || TextUtils.isEmpty(roomId)) {
            return ResponseHelper.buildStatusResponse(-3002);
        }

        // All four ids and the version have been checked non-empty, so the SDK receives no blank
        // argument.
        BLModuleControlResult result = BLLet.Family.moveModuleRoomFromFamily(endpointId, roomId, familyId, familyVersion);

        if (result != null) {
            if (result.succeed()) {
                familyJson.put("version", result.getVersion());
                endpointJson.put("endPointId", result.getModuleId());
                this.familyVersion = familyJson.optString("version");
                Map data = new HashMap();
                data.put("familyInfo", familyJson);
                data.put("endPointInfo", endpointJson);
                return ResponseHelper.buildResponse(result.getStatus(), data);
            } else {
                return ResponseHelper.buildStatusResponse(result.getStatus());
            }
        }
        return null;
    }

    /**
     * Applies one room action to a family; familyInfo supplies id and version, while roomInfo only
     * has to be present.
     */
    private String manageRoom(JSONObject param) throws Exception {
        JSONObject familyJson = param.optJSONObject("familyInfo");
        JSONObject roomJson = param.optJSONObject("roomInfo");
        String action = param.optString("action", null);

        if (familyJson == null || roomJson == null || TextUtils.isEmpty(action)) {
            return ResponseHelper.buildStatusResponse(-3002);
        }

        String familyId = familyJson.optString("familyId");
        String familyVersion = familyJson.optString("version");

        if (TextUtils.isEmpty(familyId) || TextUtils.isEmpty(familyVersion)) {
            return ResponseHelper.buildStatusResponse(-3002);
        }

        BLFamilyRoomInfo roomInfo = new BLFamilyRoomInfo();
        // Room type, name and id are read from the top-level param, not from roomInfo; a missing
        // type reads as 0 and missing strings as null.
        roomInfo.setType(param.optInt("type"));
        roomInfo.setName(param.optString("name", null));
        roomInfo.setRoomId(param.optString("roomId", null));
        // The action string goes to the SDK unchecked beyond being non-empty.
        roomInfo.setAction(action);

        List<BLFamilyRoomInfo> roomInfoList = new ArrayList<>();
        roomInfoList.add(roomInfo);

        // Wraps the single room in a list because manageFamilyRooms takes a batch.
        BLManageRoomResult result = BLLet.Family.manageFamilyRooms(familyId, familyVersion, roomInfoList);

        if (result != null) {
            if (result.succeed()) {
                // This result type reports the version through getFamilyVersion; it is cached the
                // same way as after endpoint changes.
                familyJson.put("version", result.getFamilyVersion());
                this.familyVersion = familyJson.optString("version");
                Map data = new HashMap();
                data.put("familyInfo", familyJson);
                return ResponseHelper.buildResponse(result.getStatus(), data);
            } else {
                return ResponseHelper.buildStatusResponse(result.getStatus());
            }
        }
        return null;
    }

    /**
     * Posts a raw request to a family service path through the SDK; head, body and urlPath are all
     * required.
     */
    private static String familyCommonHttpRequest(JSONObject param) throws Exception {
        JSONObject headJson = param.optJSONObject("head");
        JSONObject bodyJson = param.optJSONObject("body");
        String urlPath = param.optString("urlPath", null);

        if (headJson == null || bodyJson == null || TextUtils.isEmpty(urlPath)) {
            return ResponseHelper.buildStatusResponse(-3002);
        }

        Map<String, String> head = new HashMap<>();
        Iterator<String> iterator = headJson.keys();
        while (iterator.hasNext()) {
            String keyStr = iterator.next().toString();
            // Each header value is turned into a string, so numbers or nested objects are sent as
            // their JSON text.
            head.put(keyStr, headJson.get(keyStr).toString());
        }

        // The SDK's reply is returned as is, without ResponseHelper wrapping; the body is sent as
        // serialized JSON text.
        return BLLet.Family.familyHttpPost(urlPath, head, bodyJson.toString());
    }
}
