/*
 * Bridges JSON requests to the BroadLink SDK controller and answers with JSON strings built by
 * ResponseHelper. It keeps one shared instance holding a did-keyed map of devices reported by LAN
 * probing. Device commands run on the caller's thread and return their response. Config and
 * sub-device commands reply through callbacks, some from worker threads that poll the SDK with 3 s
 * pauses. While configThread is set, new easy config, AP config and device scans get -3008, and
 * resetConfigState clears it. Devices leave as JSON with an encrypted cookie through deviceToJson
 * and come back through parseDevice, which prefers the probed instance.
 */
package cn.com.broadlink.blletasync;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.base.BLCommonTools;
import cn.com.broadlink.base.BLDateUtils;
import cn.com.broadlink.base.BLFileStorageUtils;
import cn.com.broadlink.base.BLFileUtils;
import cn.com.broadlink.blirdaconlib.BLIrdaConLib;
import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.blletasync.callback.DeviceConfigCallback;
import cn.com.broadlink.blletasync.callback.SubDeviceManagementCallback;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLAPInfo;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.data.controller.BLGetAPListResult;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.interfaces.controller.BLDeviceScanListener;
import cn.com.broadlink.sdk.interfaces.controller.DeviceProbeRtcListener;
import cn.com.broadlink.sdk.param.controller.BLDeviceConfigParam;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLAPConfigResult;
import cn.com.broadlink.sdk.result.controller.BLBaseBodyResult;
import cn.com.broadlink.sdk.result.controller.BLDeviceConfigResult;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;
import cn.com.broadlink.sdk.result.controller.BLProfileStringResult;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.broadlink.sdk.result.controller.BLSubDevListResult;
import cn.com.broadlink.sdk.result.controller.BLSubdevResult;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManager implements Serializable {

    /**
     * Age limit for probed devices, in milliseconds, compared against the wall clock minus each
     * device's fresh-state time; a fresh-state time of 0 exempts a device from removal.
     */
    private static final int PROBE_TIMEOUT_MS = 15 * 1000;


    /**
     * irCodeControl requires all four of these parameter names in the payload and copies their
     * first values into the matching BLIrdaConState fields.
     */
    private static final String KEY_AC_POWER = "rm_acpwr";
    private static final String KEY_AC_TEMPERATURE = "rm_actemperature";
    private static final String KEY_AC_MODE = "rm_acmode";
    private static final String KEY_AC_WIND_SPEED = "rm_acwindspeed";

    /**
     * Set just before DeviceConfigThread starts, and cleared by resetConfigState or by the thread
     * itself when it finds a match; the thread's search loop runs only while it stays true.
     */
    private boolean configuring;

    /**
     * Non-null while an easy config is running; startEasyConfig, startApConfig and queryDevices
     * refuse with -3008 while it is set. DeviceConfigThread compares it with itself to learn
     * whether it has been cancelled or replaced.
     */
    Thread configThread;

    /**
     * Probed devices keyed by did. The scan listener writes to it while config threads and queries
     * iterate it; ConcurrentHashMap iterators are weakly consistent and do not throw
     * ConcurrentModificationException, which lets removal happen through the iterator during a
     * walk.
     */
    volatile ConcurrentHashMap<String, BLDNADevice> devices = new ConcurrentHashMap<String, BLDNADevice>();

    private static DeviceManager instance;

    /**
     * Lazily creates the single instance under a class-level lock, so two first callers racing
     * each other still end up sharing one object.
     */
    public static DeviceManager getInstance() {
        synchronized (DeviceManager.class) {
            if (instance == null) {
                instance = new DeviceManager();
            }
        }
        return instance;
    }

    /**
     * Starts SDK LAN probing and registers two listeners: the scan listener stores every reported
     * device under its did, and the RTC trigger prunes entries using the same age rule as
     * removeStaleDevices.
     */
    private void startProbe() {
        BLLet.Controller.startProbe();
        BLLet.Controller.setOnDeviceScanListener(new BLDeviceScanListener() {
            @Override
            public void onDeviceUpdate(BLDNADevice dnaDevice, boolean arg1) {
                // A later report for the same did replaces the earlier object, so the map holds
                // the most recent instance per device.
                devices.put(dnaDevice.getDid(), dnaDevice);
                try {
                    // Serializing here writes the device JSON to the debug log; the returned
                    // object is not stored.
                    deviceToJson(dnaDevice);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        BLLet.Controller.addDeviceProbeRtcListener(new DeviceProbeRtcListener() {

            @Override
            public void trigger() {
                // Prunes by age. With a fresh-state time of 1000, a now of 17000 gives 16000 >
                // 15000 and the entry is removed, while a now of 16000 gives exactly 15000 and the
                // entry is kept.
                Iterator<Map.Entry<String, BLDNADevice>> it = devices.entrySet().iterator();
                while (it.hasNext()) {

                    // A fresh-state time of 0 means the device carries no such time, and the entry
                    // is kept.
                    Long time = it.next().getValue().getFreshStateTime();
                    if (time != 0) {
                        long now = System.currentTimeMillis();
                        if (now - time > PROBE_TIMEOUT_MS) {
                            it.remove();
                        }
                    }
                }
            }
        });
    }

    /**
     * Applies the same age rule as the probe trigger, but on demand; now is re-read for every
     * entry, so a slow walk judges later entries against a later clock.
     */
    void removeStaleDevices() {
        Iterator<Map.Entry<String, BLDNADevice>> it = devices.entrySet().iterator();
        while (it.hasNext()) {
            long now = System.currentTimeMillis();
            Long time = it.next().getValue().getFreshStateTime();
            if (time != 0) {
                if (now - time > PROBE_TIMEOUT_MS) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Stops SDK probing; it does not remove the listeners or clear the devices map.
     */
    public static void stopProbe() {
        BLLet.Controller.stopProbe();
    }

    /**
     * Dispatches a config command by exact name. message is optional JSON and becomes null when
     * absent: EasyConfig and APConfig then answer -3002, APList uses a timeout of 0, and
     * ScanDevices lists every device. Malformed JSON throws to the caller, and an unknown command
     * answers -3007.
     */
    private void handleConfigCommand(String command, String message, DeviceConfigCallback callback) throws Exception {
        JSONObject jsonObject = null;
        if (message != null) {
            jsonObject = new JSONObject(message);
        }
        if (command.equals("EasyConfig")) {
            startEasyConfig(jsonObject, callback);
        } else if (command.equals("EasyConfigCancel")) {
            cancelConfig(callback);
        } else if (command.equals("APConfig")) {
            startApConfig(jsonObject, callback);
        } else if (command.equals("APList")) {
            // The AP list is fetched on ApListThread and delivered later through callback; a
            // missing timeout key gives 0.
            int timeout = jsonObject == null ? 0 : jsonObject.optInt("timeout");
            ApListThread apListThread = new ApListThread(timeout, callback);
            apListThread.start();
        } else if (command.equals("ScanDevices")) {
            queryDevices(jsonObject, callback);
        } else {
            if (callback != null) {
                callback.configProgress(ResponseHelper.buildStatusResponse(-3007));
            }
        }
    }

    /**
     * Requires a deviceInfo object in request, otherwise it answers -3002. The parsed device, and
     * the sub-device from subDeviceInfo when present, are registered with the SDK through
     * addDevice before the command is dispatched by type. Each handler returns its JSON response
     * string to the caller.
     */
    private String handleDeviceCommand(String type, String request, String subDeviceInfo, String payload)
        throws Exception {
        JSONObject jsonObject = new JSONObject(request);
        JSONObject deviceInfo = jsonObject.optJSONObject("deviceInfo");
        int controlType = jsonObject.optInt("type");
        BLDNADevice device = null;
        BLDNADevice subDevice = null;
        if (deviceInfo == null) {
            return ResponseHelper.buildStatusResponse(-3002);
        } else {
            device = parseDevice(deviceInfo);
            BLLet.Controller.addDevice(device);
        }

        // When subDeviceInfo is empty or lacks deviceInfo, subDevice stays null and every handler
        // targets the main device.
        if (!TextUtils.isEmpty(subDeviceInfo)) {
            JSONObject subDevJsonObject = new JSONObject(subDeviceInfo);
            JSONObject subDevJsonInfo = subDevJsonObject.optJSONObject("deviceInfo");
            if (subDevJsonInfo != null) {
                subDevice = parseDevice(subDevJsonInfo);
                BLLet.Controller.addDevice(subDevice);
            }
        }

        if (type.equals("DevControl")) {
            // Types 1 and 3 forward payload unchanged as an SDK standard-control string; every
            // other type needs a context and goes through one of the IR code paths.
            if ((controlType == 3) || (controlType == 1)) {
                return dnaControl(device, subDevice, payload);
            } else {
                // The null fallback makes a missing context key yield null rather than an empty
                // string, so the check below can reject it.
                String context = jsonObject.optString("context", null);
                if (device == null || payload == null || context == null) {
                    return ResponseHelper.buildStatusResponse(-3002);
                } else {
                    // 执行控制
                    if (controlType == 10) {
                        // Type 10 generates an IR code from a downloaded script named in context;
                        // any other type looks up a stored code from the function list held in
                        // context.
                        return irCodeControl(device, context, payload);
                    }

                    return deviceControl(device, context, payload);
                }

            }
        } else if (type.equals("QueryProfile")) {
            return queryProfile(device, subDevice, payload);
        } else if (type.equals("DevPassthough")) {
            // The type string must match exactly as written here.
            return passthrough(device, subDevice, payload);
        } else if (type.equals("DevStateQuery")) {
            return queryDeviceState(device, subDevice);
        } else if (type.equals("GetDeviceHistory")) {
            return queryDeviceHistory(device, subDevice, payload);
        } else {
            return ResponseHelper.buildStatusResponse(-3007);
        }
    }

    /**
     * Reads the history of the sub-device when one is given, otherwise of the main device. Each
     * payload key that is missing is passed to the SDK as null. A null SDK result is returned as
     * null instead of a JSON response; otherwise the response carries msg, adds data on success,
     * and takes its status from the SDK.
     */
    private static String queryDeviceHistory(BLDNADevice dnaDevice, BLDNADevice subDev, String payload)
        throws Exception {
        if (dnaDevice == null || payload == null) {
            return ResponseHelper.buildStatusResponse(-3002);
        }
        String did = dnaDevice.getDid();
        if (subDev != null) {
            did = subDev.getDid();
        }
        JSONObject object = new JSONObject(payload);
        String reportType = object.optString("reportType", null);
        String startTime = object.optString("startTime", null);
        String endTime = object.optString("endTime", null);
        String familyId = object.optString("familyId", null);
        BLBaseBodyResult result = BLLet.Controller.queryDeviceData(did, familyId, startTime, endTime, reportType);
        if (result == null) {
            return null;
        }
        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("msg", result.getMsg());
        if (result.succeed()) {
            dataMap.put("data", result.getResponseBody());
        }
        return ResponseHelper.buildResponse(result.getStatus(), dataMap);
    }

    /**
     * Reports the SDK state integer under state with status 0 and msg success, whatever that state
     * value is. dnaDevice is non-null when called from handleDeviceCommand, because the deviceInfo
     * check runs first.
     */
    private static String queryDeviceState(BLDNADevice dnaDevice, BLDNADevice subDev) throws Exception {
        String did = dnaDevice.getDid();
        if (subDev != null) {
            did = subDev.getDid();
        }
        int state = BLLet.Controller.queryDeviceState(did);
        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("msg", "success");
        dataMap.put("state", state);
        return ResponseHelper.buildResponse(0, dataMap);
    }

    /**
     * Looks up the profile by the sub-device pid when given, otherwise by the main device pid,
     * using an optional scriptPath from payload. A first status of -3103 triggers one script
     * download and one retry; if the download fails, the -3103 result is what gets reported.
     */
    private static String queryProfile(BLDNADevice dnaDevice, BLDNADevice subDev, String payload) throws Exception {
        String scriptPath = null;
        if (payload != null) {
            JSONObject object = new JSONObject(payload);
            scriptPath = object.optString("scriptPath", null);
        }
        String pid = dnaDevice.getPid();
        if (subDev != null) {
            pid = subDev.getPid();
        }
        BLProfileStringResult profileStringResult = BLLet.Controller.queryProfileByPid(pid, scriptPath);
        if (profileStringResult.getStatus() == -3103) {
            // 下载脚本
            BLBaseResult result = BLLet.Controller.downloadScript(pid);
            if (result.succeed()) {
                profileStringResult = BLLet.Controller.queryProfileByPid(pid, scriptPath);
            }
        }
        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("msg", profileStringResult.getMsg());
        if (profileStringResult.succeed()) {
            dataMap.put("profile", profileStringResult.getProfile());
        }
        return ResponseHelper.buildResponse(profileStringResult.getStatus(), dataMap);
    }

    /**
     * Sends raw bytes to the device: data is Base64-decoded with NO_WRAP, the sub-device did goes
     * as the second argument (null for the main device), and reply bytes are re-encoded the same
     * way. Invalid Base64 makes Base64.decode throw IllegalArgumentException.
     */
    private static String passthrough(BLDNADevice dnaDevice, BLDNADevice subDev, String payload) throws Exception {
        if (dnaDevice == null || payload == null) {
            return ResponseHelper.buildStatusResponse(-3002);
        }
        JSONObject object = new JSONObject(payload);
        String data = object.optString("data", null);
        if (data == null) {
            return ResponseHelper.buildStatusResponse(-3002);
        }
        String did = null;
        if (subDev != null) {
            did = subDev.getDid();
        }
        BLPassthroughResult result = BLLet.Controller.dnaPassthrough(dnaDevice.getDid(), did, Base64.decode(data, Base64.NO_WRAP), null);
        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("msg", result.getMsg());
        if (result.succeed()) {
            dataMap.put("data", Base64.encodeToString(result.getData(), Base64.NO_WRAP));
        }
        return ResponseHelper.buildResponse(result.getStatus(), dataMap);
    }

    /**
     * Applies the same rules as the non-1, non-3 DevControl branch of handleDeviceCommand, reading
     * the type from jsonObject.
     */
    private static String handleDevControl(BLDNADevice dnaDevice, JSONObject jsonObject, String payload) throws Exception {
        String context = jsonObject.optString("context", null);
        if (dnaDevice == null || payload == null || context == null) {
            return ResponseHelper.buildStatusResponse(-3002);
        } else {
            // 执行控制
            if (jsonObject.optInt("type") == 10) {
                return irCodeControl(dnaDevice, context, payload);
            }

            return deviceControl(dnaDevice, context, payload);
        }
    }

    /**
     * context is a JSON array of entries shaped like {function, codeList:[{code}]}, and payload is
     * standard data whose first value names a function. For payload params ["x"] with vals
     * [[{"val":"on"}]] and context [{"function":"on","codeList":[{"code":"c1"}]}], code c1 is sent
     * to the main device as an irda set command.
     */
    static String deviceControl(BLDNADevice dnaDevice, String context, String payload) throws Exception {
        JSONArray array = new JSONArray(context);
        JSONObject object = new JSONObject(payload);
        BLStdData control = jsonToStdData(object);
        // The payload needs at least one value list with one entry whose val is a string;
        // otherwise the indexing or the cast throws.
        String valFunction = (String) control.getVals().get(0).get(0).getVal();
        BLCommonTools.debug("deviceControl valFunction:" + valFunction);

        // 获取控制码
        String ircode = null;
        for (int i = 0; i < array.length(); i++) {
            object = array.optJSONObject(i);
            String function = object.optString("function");
            if (function != null && function.equals(valFunction)) {
                // Only the first matching entry is used, and only the first element of its
                // codeList.
                object = object.optJSONArray("codeList").getJSONObject(0);
                ircode = object.optString("code");
                break;
            }
        }
        // ircode stays null when no entry's function matched.
        if (ircode == null) {
            return ResponseHelper.buildStatusResponse(-3002);
        }
        BLCommonTools.debug("deviceControl ircode:" + ircode);
        // Builds a one-parameter control: params holds irda and vals holds a single list with the
        // code as its only value; no sub-device did is passed.
        BLStdControlParam param = new BLStdControlParam();
        param.setAct("set");
        param.getParams().add("irda");
        BLStdData.Value value = new BLStdData.Value();
        value.setVal(ircode);
        ArrayList<BLStdData.Value> list = new ArrayList<BLStdData.Value>();
        list.add(value);
        param.getVals().add(list);
        BLStdControlResult controlResult = BLLet.Controller.dnaControl(dnaDevice.getDid(), null, param);
        return ResponseHelper.buildStatusResponse(controlResult.getStatus());
    }

    /**
     * Generates an air-conditioner IR code from a script named by codeUrl in context and sends it
     * to the main device. The script download must return 200, otherwise the method answers -3007.
     * The payload must name all four AC parameters; their integer values, together with the
     * current hour and minute, go into BLIrdaConState.
     */
    static String irCodeControl(BLDNADevice dnaDevice, String context, String payload) throws JSONException {

        String scriptUrl = new JSONObject(context).optString("codeUrl");
        if (scriptUrl == null) {
            return ResponseHelper.buildStatusResponse(-3002);
        }
        // 下载红外脚本
        int ret = IrCodeHandler.getInstance().downloadScript(scriptUrl);
        if (ret != 200) {
            return ResponseHelper.buildStatusResponse(-3007);
        }

        JSONObject object = new JSONObject(payload);
        BLStdData control = jsonToStdData(object);
        // Params beyond these four are allowed and are ignored by the loop below.
        if (!(control.getParams().contains(KEY_AC_POWER) &&
                control.getParams().contains(KEY_AC_TEMPERATURE) &&
                control.getParams().contains(KEY_AC_MODE) &&
                control.getParams().contains(KEY_AC_WIND_SPEED))) {
            return ResponseHelper.buildStatusResponse(-3002);
        }

        BLIrdaConState state = new BLIrdaConState();
        for (int i = 0; i < control.getParams().size(); i++) {
            String paramName = control.getParams().get(i);
            // Only the first value of each parameter is read, and it must be an Integer, otherwise
            // the cast throws ClassCastException.
            int val = (Integer) control.getVals().get(i).get(0).getVal();
            if (paramName.equals(KEY_AC_POWER)) {
                state.status = val;
            } else if (paramName.equals(KEY_AC_TEMPERATURE)) {
                state.temperature = val;
            } else if (paramName.equals(KEY_AC_MODE)) {
                state.mode = val;
            } else if (paramName.equals(KEY_AC_WIND_SPEED)) {
                state.wind_speed = val;
            }
        }
        state.hour = BLDateUtils.getCurrrentHour();
        state.minute = BLDateUtils.getCurrrentMin();

        // The script path joins the IR script directory with the file name derived from scriptUrl;
        // a null result from irda_low_data_output answers -3002.
        String fileName = BLFileUtils.getFileNameByUrlNew(scriptUrl);
        String scriptPath = BLFileStorageUtils.mIRCodeScriptPath + File.separator + fileName;
        byte[] irCode = new BLIrdaConLib().irda_low_data_output(scriptPath, 0, 38, state);
        if (irCode == null) {
            return ResponseHelper.buildStatusResponse(-3002);
        }
        // The generated bytes are sent as a hex string in the irda parameter, the same form
        // deviceControl uses for stored codes.
        String irCodeStr = BLCommonTools.bytes2HexString(irCode);
        Log.d("management", "codeStr:" + irCodeStr);

        BLStdControlParam param = new BLStdControlParam();
        param.setAct("set");
        param.getParams().add("irda");
        BLStdData.Value value = new BLStdData.Value();
        value.setVal(irCodeStr);
        ArrayList<BLStdData.Value> list = new ArrayList<BLStdData.Value>();
        list.add(value);
        param.getVals().add(list);
        BLStdControlResult controlResult = BLLet.Controller.dnaControl(dnaDevice.getDid(), null, param);

        return ResponseHelper.buildStatusResponse(controlResult.getStatus());

    }

    /**
     * Forwards payload to the SDK as a standard-control string. On success the returned standard
     * data is converted to JSON under data; on failure dataMap stays null, so buildResponse
     * receives no data map alongside the status.
     */
    private static String dnaControl(BLDNADevice dnaDevice, BLDNADevice subDev, String payload) {
        String did = null;
        if (subDev != null) {
            did = subDev.getDid();
        }
        BLStdControlResult stdControlResult = BLLet.Controller.dnaControl(dnaDevice.getDid(), did,
            payload, null);
        HashMap<String, Object> dataMap = null;
        if (stdControlResult.succeed()) {
            dataMap = new HashMap<String, Object>();
            dataMap.put("data", stdDataToJson(stdControlResult.getData()));
        }
        return ResponseHelper.buildResponse(stdControlResult.getStatus(), dataMap);
    }

    /**
     * Parses the optional value JSON, then requires deviceInfo in request (otherwise it replies
     * -3002), registers that device with the SDK, and dispatches by exact type. All replies go
     * through callback; an unknown type gets -3007.
     */
    private void handleSubDeviceCommand(String type, String request, String value, SubDeviceManagementCallback callback)
        throws Exception {
        JSONObject jsonObject = null;
        if (value != null) {
            jsonObject = new JSONObject(value);
        }
        JSONObject deviceinfoObject = new JSONObject(request);
        JSONObject deviceInfo = deviceinfoObject.optJSONObject("deviceInfo");
        BLDNADevice device = null;
        if (deviceInfo == null) {
            if (callback != null) {
                callback.onPostExecute(ResponseHelper.buildStatusResponse(-3002));
            }
            return;
        } else {
            device = parseDevice(deviceInfo);
            BLLet.Controller.addDevice(device);
        }
        if (type.equals("AddSubDevice")) {
            addSubDevice(device, jsonObject, callback);
        } else if (type.equals("DelSubDevice")) {
            delSubDevice(device, jsonObject, callback);
        } else if (type.equals("QuerySubDevice")) {
            querySubDevices(device, jsonObject, callback);
        } else {
            if (callback != null) {
                callback.onPostExecute(ResponseHelper.buildStatusResponse(-3007));
            }

        }

    }

    /**
     * Requires value JSON, otherwise it replies -3002. A missing pid becomes null, which
     * SubDeviceAddThread treats as any product; the scan and add run on that thread.
     */
    private void addSubDevice(BLDNADevice device, JSONObject jsonObject, SubDeviceManagementCallback callback) {
        if (jsonObject == null) {
            if (callback != null) {
                callback.onPostExecute(ResponseHelper.buildStatusResponse(-3002));
            }
            return;
        }
        String pid = jsonObject.optString("pid", null);

        SubDeviceAddThread addThread = new SubDeviceAddThread(device.getDid(), pid, callback);
        addThread.start();
    }

    /**
     * Deletes the sub-device named by sDid from the gateway synchronously on the caller's thread
     * and replies with the SDK msg and status.
     */
    private static void delSubDevice(BLDNADevice device, JSONObject jsonObject, SubDeviceManagementCallback callback) {
        if (jsonObject == null) {
            if (callback != null) {
                callback.onPostExecute(ResponseHelper.buildStatusResponse(-3002));
            }
            return;
        }
        String subDeviceDid = jsonObject.optString("sDid", null);

        BLSubdevResult delResult = BLLet.Controller.subDevDel(device.getDid(), subDeviceDid);
        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("msg", delResult.getMsg());
        if (callback != null) {
            callback.onPostExecute(ResponseHelper.buildResponse(delResult.getStatus(), dataMap));
        }
    }

    /**
     * The listing runs on SubDeviceQueryThread, which retries and replies through callback; only
     * the presence of jsonObject is checked, not its fields.
     */
    private void querySubDevices(BLDNADevice device, JSONObject jsonObject, SubDeviceManagementCallback callback) {
        if (jsonObject == null && callback != null) {
            callback.onPostExecute(ResponseHelper.buildStatusResponse(-3002));
            return;
        }
        SubDeviceQueryThread queryThread = new SubDeviceQueryThread(device.getDid(), callback);
        queryThread.start();

    }

    /**
     * Runs AP-mode config synchronously on the caller's thread without setting configThread, so it
     * does not block a later easy config. type defaults to 0, and did and pid are added to the
     * response only when the SDK reports success.
     */
    private void startApConfig(JSONObject jsonObject, DeviceConfigCallback callback) {
        if (configThread != null) {
            if (callback != null) {
                callback.configProgress(ResponseHelper.buildStatusResponse(-3008));
            }
            return;
        } else if (jsonObject == null) {
            if (callback != null) {
                callback.configProgress(ResponseHelper.buildStatusResponse(-3002));
            }
            return;
        } else {
            String ssid = jsonObject.optString("ssid");
            String password = jsonObject.optString("password");
            int type = jsonObject.optInt("type", 0);
            BLAPConfigResult result = BLLet.Controller.deviceAPConfig(ssid, password, type, null);
            HashMap<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put("msg", result.getMsg());
            if (result.succeed()) {
                dataMap.put("did", result.getDid());
                dataMap.put("pid", result.getPid());
            }
            if (callback != null) {
                callback.configProgress(ResponseHelper.buildResponse(result.getStatus(), dataMap));
            }
        }
    }

    /**
     * Lists probed devices, or one device when did is given, as JSON objects under list with
     * status 0. An unknown did or an empty map answers -3103 and a serialization error -3001. A
     * running easy config blocks the scan with -3008.
     */
    final void queryDevices(JSONObject jsonObject, DeviceConfigCallback callback) {
        if (configThread != null) {
            if (callback != null) {
                callback.configProgress(ResponseHelper.buildStatusResponse(-3008));
            }
            return;
        } else {
            String did = null;
            if (jsonObject != null) {
                did = jsonObject.optString("did", null);
            }
            // Copies the live map so the whole listing works from one fixed set even while the
            // scan listener keeps writing to it.
            HashMap<String, BLDNADevice> devicesSnapshot = new HashMap<String, BLDNADevice>();
            devicesSnapshot.putAll(devices);
            try {
                if (did != null) {
                    BLDNADevice device = devicesSnapshot.get(did);
                    if (device != null) {
                        JSONObject deviceJson = deviceToJson(device);
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(deviceJson);
                        HashMap<String, Object> resultMap = new HashMap<String, Object>();
                        resultMap.put("list", jsonArray);
                        callback.configProgress(ResponseHelper.buildResponse(0, resultMap));
                    } else {
                        callback.configProgress(ResponseHelper.buildStatusResponse(-3103));
                    }
                } else {
                    if (!devicesSnapshot.isEmpty()) {
                        JSONArray jsonArray = new JSONArray();
                        Iterator<Map.Entry<String, BLDNADevice>> iterator = devicesSnapshot.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, BLDNADevice> entry = iterator.next();
                            BLDNADevice device = entry.getValue();
                            jsonArray.put(deviceToJson(device));
                        }
                        HashMap<String, Object> resultMap = new HashMap<String, Object>();
                        resultMap.put("list", jsonArray);
                        callback.configProgress(ResponseHelper.buildResponse(0, resultMap));
                    } else {
                        callback.configProgress(ResponseHelper.buildStatusResponse(-3103));
                    }
                }

            } catch (JSONException e) {
                callback.configProgress(ResponseHelper.buildStatusResponse(-3001));
            }
        }
    }

    /**
     * Cancels the SDK config, then clears local state, which ends a waiting DeviceConfigThread at
     * its next loop check; it replies 0 even when no config was running.
     */
    private void cancelConfig(DeviceConfigCallback callback) {
        BLLet.Controller.deviceConfigCancel();
        resetConfigState();
        if (callback != null) {
            callback.configProgress(ResponseHelper.buildStatusResponse(0));
        }
    }

    /**
     * Validates input and starts DeviceConfigThread. timeout defaults to 10 and version to 2, and
     * an absent pid array leaves the product list empty, which means any product. A timeout of 10
     * or less, including the default, is rejected with -3002, because the SDK config step gets
     * timeout minus 10 seconds.
     */
    final void startEasyConfig(JSONObject jsonObject, DeviceConfigCallback callback) {
        if (configThread != null) {
            if (callback != null) {
                callback.configProgress(ResponseHelper.buildStatusResponse(-3008));
            }
            return;
        } else if (jsonObject == null) {
            if (callback != null) {
                callback.configProgress(ResponseHelper.buildStatusResponse(-3002));
            }
            return;
        } else {
            String ssid = jsonObject.optString("ssid");
            String password = jsonObject.optString("password");
            int timeout = jsonObject.optInt("timeout", 10);
            int version = jsonObject.optInt("version", 2);
            JSONArray pidsJsonArray = jsonObject.optJSONArray("pid");
            List<String> pids = new ArrayList<String>();
            if (pidsJsonArray != null) {
                for (int i = 0; i < pidsJsonArray.length(); i++) {
                    pids.add(pidsJsonArray.optString(i));
                }
            }
            if (ssid == null || timeout <= 10) {
                if (callback != null) {
                    callback.configProgress(ResponseHelper.buildStatusResponse(-3002));
                }
                return;

            } else {
                // For a timeout of 60, the SDK config gets 50 s and the device search continues
                // until 60 s after the thread started.
                BLDeviceConfigParam configParam = new BLDeviceConfigParam();
                configParam.setSsid(ssid);
                configParam.setPassword(password);
                configParam.setVersion(version);
                // Devices known before the config begins; findDevice counts a device as new when
                // its did is not in this copy.
                HashMap<String, BLDNADevice> devicesSnapshot = new HashMap<String, BLDNADevice>();
                devicesSnapshot.putAll(devices);
                // Both fields are set before start so the thread's first loop check already sees
                // configuring true and configThread equal to itself.
                configuring = true;
                configThread = new DeviceConfigThread(devicesSnapshot, configParam, timeout, pids, callback);
                configThread.start();

            }
        }
    }

    /**
     * Walks the live map, not the snapshot. The first rule matches a device absent from the
     * snapshot when no did is known, or one with exactly that did, provided it passes the product
     * filter, where an empty list accepts any pid. The first device meeting either rule is
     * returned; null means no match yet.
     */
    private BLDNADevice findDevice(String devAddress, String did, List<String> pids,
                                   HashMap<String, BLDNADevice> devicesSnapshot) {
        Iterator<Map.Entry<String, BLDNADevice>> iterator = devices.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, BLDNADevice> entry = iterator.next();
            BLDNADevice device = entry.getValue();
            Log.d("management", "Check Device did:" + device.getDid());
            if (((did == null && !devicesSnapshot.containsKey(device.getDid()))
                || (did != null && device.getDid().equals(did)))
                && ((!pids.isEmpty() && pids.contains(device.getPid())) || pids.isEmpty())) {
                return device;
            }
            // otherwise match by the LAN address reported by the config result
            if (device.getLanaddr() != null && devAddress != null) {
                String addr = device.getLanaddr();
                // The part from the last @ onward is dropped, so a lanaddr of a@b compares as a;
                // without an @ the whole string is compared.
                int posEnd = addr.lastIndexOf("@");
                if (posEnd != -1) {
                    addr = addr.substring(0, posEnd);
                }
                Log.d("management", "devAddress:" + addr);
                if (addr.equals(devAddress)
                    && (pids.contains(device.getPid()) || pids.isEmpty())) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Clears the config flag and drops the thread reference. SystemClock.sleep defers interrupts
     * instead of waking early, so a sleeping config thread notices only at its next loop check,
     * where configThread no longer equals itself.
     */
    final void resetConfigState() {
        configuring = false;
        if (configThread != null) {
            configThread.interrupt();
            configThread = null;
        }
    }

    /**
     * Fetches every sub-device in pages of 5. The first page gives total, and extra pages start at
     * 5, 10 and so on. For a total of 12, times is 2, so pages start at 0, 5 and 10; for 10, times
     * is 1; for 5 or fewer, one call suffices. Pages that fail are skipped, and the rest are
     * appended to the first result's list, which is returned.
     */
    private static BLSubDevListResult queryAllSubDevices(String deviceDid) {
        int count = 5;
        int start = 0;
        BLSubDevListResult listResult = BLLet.Controller.devSubDevListQuery(deviceDid, start, count);
        if (listResult != null && listResult.succeed() && listResult.getData() != null
            && listResult.getData().getList() != null) {
            int total = listResult.getData().getTotal();
            int times = 0;
            if (total > count) {
                if (total % count == 0) {
                    times = total / count - 1;
                } else {
                    times = total / count;
                }

                for (int i = 0; i < times; i++) {
                    start = i * count + count;
                    BLSubDevListResult subDevListResult = BLLet.Controller.devSubDevListQuery(deviceDid, start, count);
                    if (subDevListResult != null && subDevListResult.succeed()
                        && subDevListResult.getData() != null && subDevListResult.getData().getList() != null) {
                        listResult.getData().getList().addAll(subDevListResult.getData().getList());
                    }
                }
            }
        }
        return listResult;
    }

    /**
     * Uses the same paging as queryAllSubDevices, but for newly found sub-devices of the given
     * pid.
     */
    private static BLSubDevListResult queryAllNewSubDevices(String deviceDid, String pid) {
        int count = 5;
        int start = 0;
        BLSubDevListResult listResult = BLLet.Controller.devSubDevNewListQuery(deviceDid, pid, start, count);
        if (listResult != null && listResult.succeed() && listResult.getData() != null
            && listResult.getData().getList() != null) {
            int total = listResult.getData().getTotal();
            int times = 0;
            if (total > count) {
                if (total % count == 0) {
                    times = total / count - 1;
                } else {
                    times = total / count;
                }
                for (int i = 0; i < times; i++) {
                    start = i * count + count;
                    BLSubDevListResult subDevListResult = BLLet.Controller.devSubDevNewListQuery(deviceDid, pid,
                        start, count);
                    if (subDevListResult != null && subDevListResult.succeed()
                        && subDevListResult.getData() != null && subDevListResult.getData().getList() != null) {
                        listResult.getData().getList().addAll(subDevListResult.getData().getList());
                    }
                }
            }
        }
        return listResult;
    }

    /**
     * Converts standard data to {"params":[...],"vals":[[{"val","idx"}]]}; null input gives null,
     * and a JSON error is passed to handleError while the partly filled object is still returned.
     */
    static JSONObject stdDataToJson(BLStdData stdData) {
        if (stdData == null) {
            return null;
        }
        JSONObject object = new JSONObject();
        try {

            JSONArray paramsArray = new JSONArray();
            for (String param : stdData.getParams()) {
                paramsArray.put(param);
            }
            object.put("params", paramsArray);

            JSONArray valsArray = new JSONArray();
            for (ArrayList<BLStdData.Value> vals : stdData.getVals()) {
                JSONArray valArray = new JSONArray();
                for (BLStdData.Value value : vals) {
                    JSONObject valObject = new JSONObject();
                    valObject.put("val", value.getVal());
                    valObject.put("idx", value.getIdx());
                    valArray.put(valObject);
                }
                valsArray.put(valArray);
            }
            object.put("vals", valsArray);
        } catch (JSONException e) {
            BLCommonTools.handleError(e);
        }
        return object;
    }


    /**
     * Reverse of stdDataToJson. Any exception, such as a missing params or vals array, is caught
     * and discarded, and stdData is returned with whatever was set before it. A missing idx
     * becomes 0.
     */
    private static BLStdData jsonToStdData(JSONObject jsonObject) {
        BLStdData stdData = new BLStdData();
        try {
            ArrayList<String> params = new ArrayList<String>();
            JSONArray paramsArray = jsonObject.optJSONArray("params");
            for (int i = 0; i < paramsArray.length(); i++) {
                params.add(paramsArray.optString(i, null));
            }
            stdData.setParams(params);
            ArrayList<ArrayList<BLStdData.Value>> valsList = new ArrayList<ArrayList<BLStdData.Value>>();
            JSONArray valsArray = jsonObject.optJSONArray("vals");
            for (int i = 0; i < valsArray.length(); i++) {
                JSONArray valArray = valsArray.optJSONArray(i);
                ArrayList<BLStdData.Value> valList = new ArrayList<BLStdData.Value>();
                for (int j = 0; j < valArray.length(); j++) {
                    BLStdData.Value value = new BLStdData.Value();
                    JSONObject valObject = valArray.optJSONObject(j);
                    value.setIdx(valObject.optInt("idx"));
                    value.setVal(valObject.opt("val"));
                    valList.add(value);
                }
                valsList.add(valList);
            }
            stdData.setVals(valsList);
        } catch (Exception e) {
        }
        return stdData;
    }

    /**
     * Returns the probed instance when its did is already in the map, ignoring every other field
     * of the JSON, cookie included. Otherwise it builds a new device from did, pid, mac and name
     * and from the decrypted cookie, which is the reverse of deviceToJson. A null object gives
     * null, and a missing did is looked up as an empty string.
     */
    final BLDNADevice parseDevice(JSONObject deviceObject) throws JSONException {
        if (deviceObject == null) {
            return null;
        }
        String did = deviceObject.optString("did");
        BLDNADevice device = devices.get(did);
        if (device == null) {
            device = new BLDNADevice();
            device.setDid(did);
            device.setPid(deviceObject.optString("pid"));
            device.setMac(deviceObject.optString("mac"));
            device.setName(deviceObject.optString("name"));
            JSONObject cookieJsonObject = new JSONObject(
                ResponseHelper.decryptString(deviceObject.optString("cookie")));
            device.setLock(cookieJsonObject.optBoolean("lock"));
            device.setType(cookieJsonObject.optInt("type"));
            device.setPassword(cookieJsonObject.optLong("password"));
            device.setId(cookieJsonObject.optInt("id"));
            device.setKey(cookieJsonObject.optString("key"));
            device.setExtend(cookieJsonObject.optString("extend"));
        }
        return device;

    }

    /**
     * Only did, pid, mac and name stay readable; lock, type, password, id, key and extend go into
     * the cookie JSON, which is encrypted through ResponseHelper. The result is also written to
     * the debug log.
     */
    private static JSONObject deviceToJson(BLDNADevice device) throws JSONException {
        // 序列化cookie
        JSONObject cookieObj = new JSONObject();
        cookieObj.put("lock", device.isLock());
        cookieObj.put("type", device.getType());
        cookieObj.put("password", device.getPassword());
        cookieObj.put("id", device.getId());
        cookieObj.put("key", device.getKey());
        cookieObj.put("extend", device.getExtend());

        JSONObject deviceObj = new JSONObject();
        deviceObj.put("did", device.getDid());
        deviceObj.put("pid", device.getPid());
        deviceObj.put("mac", device.getMac());
        deviceObj.put("name", device.getName());
        deviceObj.put("cookie", ResponseHelper.encryptString(cookieObj.toString()));
        Log.d("management", "Device JSON:" + deviceObj.toString());
        return deviceObj;

    }

    /**
     * Lists a gateway's sub-devices, retrying because the first queries may come back empty.
     */
    final class SubDeviceQueryThread extends Thread {
        private String deviceDid;
        private SubDeviceManagementCallback callback;

        public SubDeviceQueryThread(String deviceDid, SubDeviceManagementCallback callback) {
            super();
            this.deviceDid = deviceDid;
            this.callback = callback;
        }

        @Override
        public final void run() {
            // No Runnable was given, so Thread.run does nothing here.
            super.run();
            BLSubDevListResult subDevListResult = null;
            // Up to 5 attempts, stopping at the first success with a non-empty list; the 3 s pause
            // also follows the fifth failed attempt, so the worst case is five queries and 15 s of
            // sleep.
            for (int i = 0; i < 5; i++) {
                subDevListResult = queryAllSubDevices(deviceDid);
                if (subDevListResult != null && subDevListResult.succeed() && subDevListResult.getData() != null
                    && !subDevListResult.getData().getList().isEmpty()) {
                    break;
                }
                SystemClock.sleep(3 * 1000);
            }

            // The last attempt's result is reported, whether it succeeded or not; -4000 when no
            // attempt returned a result object.
            List<BLDNADevice> subDevices = subDevListResult != null && subDevListResult.getData() != null
                ? subDevListResult.getData().getList() : null;
            // A success with an empty or null list is still reported with status 0 and an empty
            // list array.
            if (subDevListResult != null && subDevListResult.succeed()) {
                if (callback != null) {
                    try {
                        JSONArray jsonArray = new JSONArray();
                        if (subDevices != null && !subDevices.isEmpty()) {
                            for (BLDNADevice device : subDevices) {
                                jsonArray.put(deviceToJson(device));
                            }
                        }
                        HashMap<String, Object> resultMap = new HashMap<String, Object>();
                        resultMap.put("list", jsonArray);
                        callback.onPostExecute(ResponseHelper.buildResponse(0, resultMap));
                    } catch (Exception e) {
                        callback.onPostExecute(ResponseHelper.buildStatusResponse(-3001));
                    }

                }
            } else {
                if (callback != null) {
                    callback.onPostExecute(ResponseHelper.buildStatusResponse(
                        subDevListResult == null ? -4000 : subDevListResult.getStatus()));
                }
            }
        }
    }

    /**
     * Starts a sub-device scan on the gateway, polls for new sub-devices of productId, stops the
     * scan once some appear, adds the chosen one and replies with its JSON under subDeviceInfo.
     */
    final class SubDeviceAddThread extends Thread {
        private String deviceDid;
        private String productId;
        private SubDeviceManagementCallback callback;

        public SubDeviceAddThread(String deviceDid, String productId, SubDeviceManagementCallback callback) {
            super();
            this.deviceDid = deviceDid;
            this.productId = productId;
            this.callback = callback;
        }

        @Override
        public final void run() {
            super.run();
            BLBaseResult scanResult = BLLet.Controller.subDevScanStart(deviceDid, productId);
            // A failed scan start is reported with its own status.
            if (!scanResult.succeed() && callback != null) {
                callback.onPostExecute(ResponseHelper.buildStatusResponse(scanResult.getStatus()));
                return;
            }
            BLSubDevListResult subDevListResult = null;
            // Uses the same 5 attempts with 3 s pauses as SubDeviceQueryThread.
            for (int i = 0; i < 5; i++) {
                subDevListResult = queryAllNewSubDevices(deviceDid, productId);
                if (subDevListResult != null && subDevListResult.succeed() && subDevListResult.getData() != null
                    && !subDevListResult.getData().getList().isEmpty()) {
                    break;
                }
                SystemClock.sleep(3 * 1000);
            }
            BLDNADevice addDevice = null;
            if (subDevListResult != null && subDevListResult.succeed() && subDevListResult.getData() != null
                && !subDevListResult.getData().getList().isEmpty()) {
                BLLet.Controller.subDevScanStop(deviceDid);
                List<BLDNADevice> subDevices = subDevListResult.getData().getList();
                // A single result is picked first even when its pid differs, and the loop then
                // prefers the first pid match. With productId p: [A(pid q)] picks A, [A(pid q),
                // B(pid p)] picks B, and [A(pid q), C(pid r)] picks none and answers -3103. With a
                // null productId the first result is picked.
                if (subDevices.size() == 1 || (productId == null && subDevices.size() > 0)) {
                    addDevice = subDevices.get(0);
                }
                for (BLDNADevice subDev : subDevices) {
                    if ((productId == null)
                        || (productId != null && subDev.getPid().equals(productId))) {
                        addDevice = subDev;
                        break;
                    }
                }
                if (addDevice == null) {
                    if (callback != null) {
                        callback.onPostExecute(ResponseHelper.buildStatusResponse(-3103));
                    }
                    return;
                }
            } else {
                if (callback != null) {
                    callback.onPostExecute(ResponseHelper.buildStatusResponse(
                        (subDevListResult == null ? -4000
                            : subDevListResult.getStatus())));
                }
                return;
            }
            // Only reached after a device was chosen; a failed add replies with the SDK status.
            BLBaseResult addResult = BLLet.Controller.subDevAdd(deviceDid, addDevice);
            if (addResult.succeed()) {
                if (callback != null) {
                    try {
                        // Builds the same JSON shape that deviceToJson produces, so callers can
                        // feed it back through parseDevice.
                        JSONObject cookieObj = new JSONObject();
                        cookieObj.put("lock", addDevice.isLock());
                        cookieObj.put("type", addDevice.getType());
                        cookieObj.put("password", addDevice.getPassword());
                        cookieObj.put("id", addDevice.getId());
                        cookieObj.put("key", addDevice.getKey());
                        cookieObj.put("extend", addDevice.getExtend());

                        JSONObject deviceObj = new JSONObject();
                        deviceObj.put("did", addDevice.getDid());
                        deviceObj.put("pid", addDevice.getPid());
                        deviceObj.put("mac", addDevice.getMac());
                        deviceObj.put("name", addDevice.getName());
                        deviceObj.put("cookie", ResponseHelper.encryptString(cookieObj.toString()));
                        HashMap<String, Object> resultMap = new HashMap<String, Object>();
                        resultMap.put("subDeviceInfo", deviceObj);
                        callback.onPostExecute(ResponseHelper.buildResponse(0, resultMap));
                    } catch (Exception e) {
                        callback.onPostExecute(ResponseHelper.buildStatusResponse(-3001));
                    }
                }
            } else {
                if (callback != null) {
                    callback.onPostExecute(ResponseHelper.buildStatusResponse(addResult.getStatus()));
                }
            }
        }
    }

    /**
     * Lists access points visible to the device in AP mode and replies through callback.
     */
    final class ApListThread extends Thread {
        private int timeout = 0;
        private DeviceConfigCallback callback;

        public ApListThread(int timeout, DeviceConfigCallback callback) {
            super();
            this.timeout = timeout;
            this.callback = callback;
        }

        @Override
        public final void run() {
            super.run();
            // Status and msg come from the SDK; an APList array of {ssid, type} is added only on
            // success with a non-empty list.
            BLGetAPListResult listResult = BLLet.Controller.deviceAPList(timeout);
            HashMap<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put("msg", listResult.getMsg());
            if (listResult.succeed()) {
                List<BLAPInfo> infoList = listResult.getList();
                if (infoList != null && !infoList.isEmpty()) {
                    try {
                        JSONArray array = new JSONArray();
                        for (BLAPInfo info : infoList) {
                            String ssid = info.getSsid();
                            int type = info.getType();
                            JSONObject obj = new JSONObject();
                            obj.put("ssid", ssid);
                            obj.put("type", type);
                            array.put(obj);
                        }
                        dataMap.put("APList", array);
                    } catch (JSONException e) {
                        if (callback != null) {
                            callback.configProgress(ResponseHelper.buildStatusResponse(-3001));
                        }
                    }
                }
            }
            if (callback != null) {
                callback.configProgress(ResponseHelper.buildResponse(listResult.getStatus(), dataMap));
            }
        }
    }

    /**
     * Runs the SDK easy config, then keeps looking for the configured device in the probed devices
     * until the overall timeout. It ends by calling resetConfigState, unless a newer config has
     * taken its place.
     */
    private final class DeviceConfigThread extends Thread {
        /**
         * Devices known when the config began; findDevice uses them to recognise a new device when
         * the SDK reports no did.
         */
        private HashMap<String, BLDNADevice> devicesSnapshot;
        private BLDeviceConfigParam configParam;
        /**
         * The whole budget in seconds: the SDK config step gets this minus 10, and the search loop
         * is measured against the full value.
         */
        private int timeoutSeconds;
        private DeviceConfigCallback callback;
        /**
         * Taken at the start of run, so the time spent in the SDK config step counts against the
         * search deadline.
         */
        private long startTime;
        /**
         * An empty list accepts any product.
         */
        private List<String> productIds;

        public DeviceConfigThread(HashMap<String, BLDNADevice> devicesSnapshot, BLDeviceConfigParam configParam,
                                  int timeoutSeconds, List<String> productIds, DeviceConfigCallback callback) {
            super();
            this.devicesSnapshot = devicesSnapshot;
            this.configParam = configParam;
            this.timeoutSeconds = timeoutSeconds;
            this.productIds = productIds;
            this.callback = callback;
        }

        @Override
        public final void run() {
            super.run();

            startTime = System.currentTimeMillis();

            Log.d("management", "Config Device start");
            // Blocks until the SDK config ends; startEasyConfig's check that timeout exceeds 10
            // keeps this argument positive.
            BLDeviceConfigResult configResult = BLLet.Controller.deviceConfig(configParam, timeoutSeconds - 10);
            // Either value may be null; findDevice falls back to new-device matching when did is
            // null and skips address matching when devAddress is null.
            String did = configResult.getDid();
            String devAddress = configResult.getDevaddr();
            BLDNADevice addDevice = null;
            Log.d("management", "Config Device End");
            Log.d("management", "Config Device devAddr:" + devAddress);
            if (did != null) {
                Log.d("management", "Serach Device:" + did);
            }
            // The search polls every 3 s. It ends at the timeout, on a match, or when a cancel
            // clears configuring or configThread.
            while (System.currentTimeMillis() - startTime <= (timeoutSeconds * 1000) && configuring && configThread == this) {
                Log.d("management", "Serach Device");
                // The pause comes before each search, so the first findDevice runs at least 3 s
                // after the SDK config returns.
                SystemClock.sleep(3 * 1000);
                BLDNADevice device = findDevice(devAddress, did, productIds, devicesSnapshot);
                if (device != null) {
                    addDevice = device;
                    // Clearing configuring ends the loop at its next check while addDevice keeps
                    // the match.
                    configuring = false;
                }
            }
            // Fallback after the loop: takes the first device in the live map flagged isNewconfig
            // whose pid passes the product filter. ConcurrentHashMap iteration order is
            // unspecified, so with several candidates the pick is not predictable.
            if (addDevice == null) {
                Iterator<Map.Entry<String, BLDNADevice>> iterator = devices.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, BLDNADevice> entry = iterator.next();
                    BLDNADevice device = entry.getValue();
                    if (productIds.isEmpty() && device.isNewconfig()) {
                        addDevice = device;
                        break;
                    } else if (!productIds.isEmpty()) {
                        if (device.getPid() != null && productIds.contains(device.getPid()) && device.isNewconfig()) {
                            addDevice = device;
                            break;
                        }
                    }
                }
            }
            // Replies -4000 when no device was found, otherwise the device JSON under deviceInfo
            // with status 0, or -3001 if serialization fails.
            if (callback != null) {
                if (addDevice == null) {
                    callback.configProgress(ResponseHelper.buildStatusResponse(-4000));
                } else {
                    try {
                        JSONObject deviceObj = deviceToJson(addDevice);
                        Log.d("management", "configDeviceInfo:" + deviceObj.toString());
                        HashMap<String, Object> resultMap = new HashMap<String, Object>();
                        resultMap.put("deviceInfo", deviceObj);
                        callback.configProgress(ResponseHelper.buildResponse(0, resultMap));
                    } catch (Exception e) {
                        callback.configProgress(ResponseHelper.buildStatusResponse(-3001));
                    }
                }
            }
            // Runs on every path, so configThread is cleared and a later config can start; a config
            // started after a cancel keeps its own state.
            if (configThread == this) {
                resetConfigState();
            }
        }
    }

}
