/*
 * Exposes a broadlink device and cloud SDK through string-in, string-out calls: each request names
 * an action and carries JSON text, and each answer is a JSON status string built by
 * ResponseHelper. Most public methods wrap the request in a Runnable, queue it on a shared
 * two-thread pool, and pass the result to the caller's callbacker on that pool thread.
 * deviceConfig and subDeviceManagement instead run on the caller's thread, and some of their
 * actions start DeviceManager threads that report later. sdkInit must run first: it initializes
 * BLLet, starts device probing, and gives the license key and license id to the timer, scene and
 * linkage cloud services and their handler singletons. sdkDestroy stops probing, finishes the SDK
 * and shuts the pool down in the background.
 */
package cn.com.broadlink.blletasync;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import cn.com.broadlink.base.BLCommonTools;
import cn.com.broadlink.blletasync.callback.BLLetAsyncRequestCallbacker;
import cn.com.broadlink.blletasync.callback.DeviceConfigCallback;
import cn.com.broadlink.blletasync.callback.SubDeviceManagementCallback;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.param.controller.BLConfigParam;
import cn.com.broadlink.sdk.result.controller.BLAPConfigResult;
import cn.com.broadlink.sdk.result.controller.BLBaseBodyResult;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;
import cn.com.broadlink.sdk.result.controller.BLProfileStringResult;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.broadlink.sdk.result.controller.BLSubdevResult;
import cn.com.broadlink.sdkcloud.BLCloudLinkage;
import cn.com.broadlink.sdkcloud.BLCloudScene;
import cn.com.broadlink.sdkcloud.BLCloudTimer;
import cn.com.broadlink.sdkcloud.Result.BLCloudTimerResult;
import cn.com.broadlink.sdkcloud.Result.BLLinkageInfoResult;
import cn.com.broadlink.sdkcloud.Result.BLSceneBaseResult;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class BLLetAsync {
    /**
     * Created on the first getInstance call and then reused; the constructor is private, so
     * getInstance is the only way to obtain one.
     */
    private static BLLetAsync mInstance;
    /**
     * Created lazily by getExecutorsThreadPool and set back to null by closeThreadPoolTask, so a
     * later request after sdkDestroy gets a new pool.
     */
    private ExecutorService mFixedThreadPool;

    private BLLetAsync() {
    }

    public static BLLetAsync getInstance() {
        if (mInstance == null) {
            mInstance = new BLLetAsync();
        }
        return mInstance;
    }

    /**
     * Runs synchronously and returns a status string: 0 on success, -3009 when the storage
     * permission check fails, -3002 for null params or an empty "license", and -3001 for any
     * exception. Example params {"license":"k","loglevel":3} create a config with
     * CONTROLLER_JNI_LOG_LEVEL "3"; without "loglevel" a null config is passed to BLLet.init.
     */
    public String sdkInit(Context context, String params) {
        try {
            //api >=23
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int readPermission = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                int writePermission = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // Both read and write must be granted; either one missing makes deniedPermission
                // true.
                boolean deniedPermission = !(readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED);
                Log.e("permission", "readPermission:" + readPermission);
                Log.e("permission", "writePermission:" + writePermission);
                // This check comes before params are looked at, so denied permissions are reported
                // even when params is also null.
                if (deniedPermission) {
                    return ResponseHelper.buildStatusResponse(-3009);
                }
            }
            if (params == null) {
                return ResponseHelper.buildStatusResponse(-3002);
            }
            JSONObject jsonObject = new JSONObject(params);
            // optString yields an empty string when the key is absent, which TextUtils.isEmpty
            // below rejects; "channel" is not checked and may be empty.
            String licKey = jsonObject.optString("license");
            String chanId = jsonObject.optString("channel");
            // -1 is the default for a missing or non-numeric value, so an explicit -1 is treated
            // the same as no log level.
            int jniLogLevel = jsonObject.optInt("loglevel", -1);
            if (TextUtils.isEmpty(licKey)) {
                return ResponseHelper.buildStatusResponse(-3002);
            }
            BLConfigParam config = null;
            if (jniLogLevel != -1) {
                config = new BLConfigParam();
                config.put("CONTROLLER_JNI_LOG_LEVEL", String.valueOf(jniLogLevel));
            }
            // BLLet.init runs before any getLicenseId call below, and the three cloud inits all
            // happen after it.
            BLLet.init(context, licKey, chanId, config);
            // The same DeviceManager singleton is handed to both listeners, so scan and probe
            // events update one shared object.
            DeviceManager deviceManager = DeviceManager.getInstance();
            // Probing starts before the listeners are attached.
            BLLet.Controller.startProbe();
            BLLet.Controller.setOnDeviceScanListener(new DeviceScanListener(deviceManager));
            BLLet.Controller.addDeviceProbeRtcListener(new DeviceProbeRtcListener(deviceManager));

            // Each of the three cloud services gets the license key and BLLet's license id, and
            // each handler singleton stores that pair as appKey and appSecret.
            TimerHandler timerHandler = TimerHandler.getInstance();
            String timerLicenseId = BLLet.getLicenseId();
            BLCloudTimer.init(licKey, timerLicenseId);
            // timerServiceInnerManagement later copies this appKey into a timer action that has no
            // "license" of its own.
            timerHandler.appKey = licKey;
            timerHandler.appSecret = timerLicenseId;
            SceneHandler sceneHandler = SceneHandler.getInstance();
            String sceneLicenseId = BLLet.getLicenseId();
            BLCloudScene.init(licKey, sceneLicenseId);
            sceneHandler.appKey = licKey;
            sceneHandler.appSecret = sceneLicenseId;
            LinkageJobs linkageJobs = LinkageJobs.getInstance();
            String linkageLicenseId = BLLet.getLicenseId();
            linkageJobs.appKey = licKey;
            linkageJobs.appSecret = linkageLicenseId;
            // linkageJobs.appKey was set to licKey just above, so this passes the same key as the
            // timer and scene inits.
            BLCloudLinkage.init(linkageJobs.appKey, linkageLicenseId);

            return ResponseHelper.buildStatusResponse(0);
        } catch (Exception e) {
            // Any failure, including bad JSON or an SDK init error, is passed to
            // BLCommonTools.handleError and reported as -3001.
            BLCommonTools.handleError(e);
            return ResponseHelper.buildStatusResponse(-3001);
        }
    }

    /**
     * Returns at once: probing stops and the SDK is finished on the caller's thread, while the
     * thread pool is drained on a separate thread, so queued tasks may still run for up to 30
     * seconds afterwards.
     */
    public void sdkDestroy() {
        // The returned instance is discarded; stopProbe is called statically on the next line.
        DeviceManager.getInstance();
        DeviceManager.stopProbe();
        BLLet.finish();
        closeThreadPoolTask();
    }

    /**
     * Queued on the thread pool; the callbacker's onPostExecute runs on a pool thread, not on the
     * caller's thread.
     */
    public void accountManagement(String type, String params, BLLetAsyncRequestCallbacker callbacker) {
        runTask(new AccountManagementRunnable(type, params, callbacker));
    }

    /**
     * Like the other Runnable classes here, it keeps the call arguments until a pool thread runs
     * it; a null callbacker still performs the request but its result is dropped.
     */
    private class AccountManagementRunnable implements Runnable {
        private String action;
        private String params;
        private BLLetAsyncRequestCallbacker callbacker;

        public AccountManagementRunnable(String action, String params, BLLetAsyncRequestCallbacker callbacker) {
            this.action = action;
            this.params = params;
            this.callbacker = callbacker;
        }

        @Override
        public void run() {
            String result = accountInnerManagement(action, params);
            if (callbacker != null) {
                callbacker.onPostExecute(result);
            }
        }

    }

    /**
     * Null action or params gives -3002 and malformed JSON gives -3001; otherwise AccountHandler
     * chooses the action and builds the reply. Only JSONException is mapped to -3001 in this path.
     */
    private String accountInnerManagement(String action, String params) {
        if (action == null || params == null) {
            return ResponseHelper.buildStatusResponse(-3002);
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            AccountHandler accountHandler = AccountHandler.getInstance();
            return accountHandler.handleAction(action, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            return ResponseHelper.buildStatusResponse(-3001);
        }
    }

    public void familyManagement(String action, String params, BLLetAsyncRequestCallbacker callbacker) {
        runTask(new FamilyManagementRunnable(action, params, callbacker));
    }

    private class FamilyManagementRunnable implements Runnable {
        private String action;
        private String params;
        private BLLetAsyncRequestCallbacker callbacker;

        public FamilyManagementRunnable(String action, String params, BLLetAsyncRequestCallbacker callbacker) {
            this.action = action;
            this.params = params;
            this.callbacker = callbacker;
        }

        @Override
        public void run() {
            String result = familyInnerManagement(action, params);
            if (callbacker != null) {
                callbacker.onPostExecute(result);
            }
        }

    }

    /**
     * Same checks as the account path, but every Exception, including those from handleAction, is
     * turned into -3001.
     */
    private String familyInnerManagement(String action, String params) {
        if (action == null || params == null) {
            return ResponseHelper.buildStatusResponse(-3002);
        }

        try {
            JSONObject json = new JSONObject(params);
            FamilyRequestHandler familyRequestHandler = FamilyRequestHandler.getInstance();
            return familyRequestHandler.handleAction(action, json);
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseHelper.buildStatusResponse(-3001);
        }
    }

    public void productManagement(String action, String params, BLLetAsyncRequestCallbacker callbacker) {
        runTask(new ProductManagementRunnable(action, params, callbacker));
    }

    private class ProductManagementRunnable implements Runnable {
        private String action;
        private String params;
        private BLLetAsyncRequestCallbacker callbacker;

        public ProductManagementRunnable(String action, String params, BLLetAsyncRequestCallbacker callbacker) {
            this.action = action;
            this.params = params;
            this.callbacker = callbacker;
        }

        @Override
        public void run() {
            String result = productInnerManagement(action, params);
            if (callbacker != null) {
                callbacker.onPostExecute(result);
            }
        }

    }

    /**
     * Action names are matched exactly and case-sensitively; only the three listed are served, and
     * any other returns -3007.
     */
    private String productInnerManagement(String action, String params) {
        if (action == null || params == null) {
            return ResponseHelper.buildStatusResponse(-3002);
        }

        try {
            JSONObject json = new JSONObject(params);
            ProductQuery productQuery = ProductQuery.getInstance();
            if (action.equals("GetBrandList")) {
                return productQuery.queryBrandList(json);
            } else if (action.equals("GetProductListByBrand")) {
                return productQuery.queryProductListByBrand(json);
            } else if (action.equals("ProductCommonHttpRequest")) {
                return productQuery.productCommonHttpRequest(json);
            } else {
                return ResponseHelper.buildStatusResponse(-3007);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseHelper.buildStatusResponse(-3001);
        }
    }

    public void iRService(String action, String params, BLLetAsyncRequestCallbacker callbacker) {
        runTask(new IRServiceRunnable(action, params, callbacker));
    }

    private class IRServiceRunnable implements Runnable {
        private String action;
        private String params;
        private BLLetAsyncRequestCallbacker callbacker;

        public IRServiceRunnable(String action, String params, BLLetAsyncRequestCallbacker callbacker) {
            this.action = action;
            this.params = params;
            this.callbacker = callbacker;
        }

        @Override
        public void run() {
            String result = iRInnerService(action, params);
            if (callbacker != null) {
                callbacker.onPostExecute(result);
            }
        }

    }

    /**
     * The first two actions call BLLet.IRCode directly and reshape its reply; the others are left
     * to IrCodeHandler. When the SDK returns a null result, the method returns null and the
     * callbacker receives null.
     */
    private String iRInnerService(String action, String params) {
        if (action == null || params == null) {
            return ResponseHelper.buildStatusResponse(-3002);
        }

        try {
            JSONObject json = new JSONObject(params);
            IrCodeHandler irCodeHandler = IrCodeHandler.getInstance();
            if (action.equals("GetBrandList")) {
                // -1 is both the default for a missing key and the rejection value, so params such
                // as {"categoryId":1} pass and {} gets -3002.
                int categoryId = json.optInt("categoryId", -1);
                if (-1 == categoryId) {
                    return ResponseHelper.buildStatusResponse(-3002);
                }
                BLBaseBodyResult result = BLLet.IRCode.requestIRCodeDeviceBrands(categoryId);
                if (result != null) {
                    if (result.succeed()) {
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        String brands = result.getResponseBody();
                        JSONObject jsonObject = new JSONObject(brands);
                        // The SDK body's "brand" array is republished under "brands"; optJSONArray
                        // gives null if the body has no such array.
                        data.put("brands", jsonObject.optJSONArray("brand"));
                        return ResponseHelper.buildResponse(result.getStatus(), data);
                    } else {
                        return ResponseHelper.buildStatusResponse(result.getStatus());
                    }
                }
                return null;
            } else if (action.equals("GetOperatorList")) {
                // country defaults to an empty string when absent, while province and city must be
                // present or -3002 is returned.
                String country = json.optString("country");
                String province = json.optString("province", null);
                String city = json.optString("city", null);
                if (province == null || city == null) {
                    return ResponseHelper.buildStatusResponse(-3002);
                }
                BLBaseBodyResult result = BLLet.IRCode.requestSTBProvider(country, province, city);
                if (result != null) {
                    if (result.succeed()) {
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        String operators = result.getResponseBody();
                        JSONObject jsonObject = new JSONObject(operators);
                        // The SDK's "providerlist" array is republished as "operators".
                        data.put("operators", jsonObject.optJSONArray("providerlist"));
                        return ResponseHelper.buildResponse(result.getStatus(), data);
                    } else {
                        return ResponseHelper.buildStatusResponse(result.getStatus());
                    }
                }
                return null;
            } else if (action.equals("GetSTBListByOperator")) {
                return irCodeHandler.getStbListByOperator(json);
            } else if (action.equals("GetTVListByBrand")) {
                return irCodeHandler.getTvListByBrand(json);
            } else if (action.equals("GetACListByBrand")) {
                return irCodeHandler.getAcListByBrand(json);
            } else if (action.equals("IRCommonHttpRequest")) {
                return irCodeHandler.irCommonHttpRequest(json);
            } else {
                return ResponseHelper.buildStatusResponse(-3007);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseHelper.buildStatusResponse(-3001);
        }
    }

    /**
     * Queued on the thread pool like the other request methods.
     */
    public void deviceControl(String action, String endPointInfo, String subEndPointInfo, String params, BLLetAsyncRequestCallbacker callbacker) {
        runTask(new DeviceControlRunnable(action, endPointInfo, subEndPointInfo, params, callbacker));
    }

    private class DeviceControlRunnable implements Runnable {
        private String action;
        private String params;
        private String endPointInfo;
        private String subEndPointInfo;
        private BLLetAsyncRequestCallbacker callbacker;

        public DeviceControlRunnable(String action, String endPointInfo, String subEndPointInfo, String params, BLLetAsyncRequestCallbacker callbacker) {
            this.action = action;
            this.endPointInfo = endPointInfo;
            this.subEndPointInfo = subEndPointInfo;
            this.params = params;
            this.callbacker = callbacker;
        }

        @Override
        public void run() {
            String result = deviceInnerControl(action, endPointInfo, subEndPointInfo, params);
            if (callbacker != null) {
                callbacker.onPostExecute(result);
            }
        }
    }

    /**
     * endPointInfo must be JSON like {"type":1,"deviceInfo":{...}}; subEndPointInfo, when given,
     * carries its own "deviceInfo". Each action that uses a sub device addresses it by its own did
     * or pid instead of the main device's.
     */
    private String deviceInnerControl(String action, String endPointInfo, String subEndPointInfo, String params) {
        if (action == null || endPointInfo == null) {
            return ResponseHelper.buildStatusResponse(-3002);
        }
        try {
            DeviceManager deviceManager = DeviceManager.getInstance();
            JSONObject jsonObject = new JSONObject(endPointInfo);
            JSONObject endDeviceInfo = jsonObject.optJSONObject("deviceInfo");
            BLDNADevice device;
            BLDNADevice subDevice = null;
            // optInt returns 0 for a missing type, which sends DevControl into the context-based
            // branch below.
            int type = jsonObject.optInt("type");
            if (endDeviceInfo == null) {
                return ResponseHelper.buildStatusResponse(-3002);
            }
            device = deviceManager.parseDevice(endDeviceInfo);
            // The main device is registered with the controller for every action, including
            // unknown ones that then end with -3007.
            BLLet.Controller.addDevice(device);
            // A null or empty sub endpoint, or one without "deviceInfo", leaves subDevice null, so
            // the call targets the main device alone.
            if (!TextUtils.isEmpty(subEndPointInfo)) {
                JSONObject subJsonObject = new JSONObject(subEndPointInfo).optJSONObject("deviceInfo");
                if (subJsonObject != null) {
                    subDevice = deviceManager.parseDevice(subJsonObject);
                    BLLet.Controller.addDevice(subDevice);
                }
            }
            if (action.equals("DevControl")) {
                // Types 3 and 1 use the standard dnaControl call, with params passed as raw text
                // and the sub device did when present.
                if (type == 3 || type == 1) {
                    BLStdControlResult result = BLLet.Controller.dnaControl(
                            device.getDid(), subDevice == null ? null : subDevice.getDid(), params, null);
                    HashMap<String, Object> data = null;
                    // On failure data stays null, so only the status is returned; on success the
                    // SDK's standard data is converted with DeviceManager.stdDataToJson.
                    if (result.succeed()) {
                        data = new HashMap<String, Object>();
                        data.put("data", DeviceManager.stdDataToJson(result.getData()));
                    }
                    return ResponseHelper.buildResponse(result.getStatus(), data);
                } else {
                    // A missing "context" reads as null and is refused with -3002.
                    String context = jsonObject.optString("context", null);
                    if (device == null || params == null || context == null) {
                        return ResponseHelper.buildStatusResponse(-3002);
                    }
                    // Type 10 goes to irCodeControl; every other type, including the default 0,
                    // goes to DeviceManager.deviceControl with the same context and params.
                    if (type == 10) {
                        return DeviceManager.irCodeControl(device, context, params);
                    } else {
                        return DeviceManager.deviceControl(device, context, params);
                    }

                }
            } else if (action.equals("QueryProfile")) {
                // params may be null here; "scriptPath" is optional and stays null when missing.
                String scriptPath = null;
                if (params != null) {
                    JSONObject paramsObj = new JSONObject(params);
                    scriptPath = paramsObj.optString("scriptPath", null);
                }
                // The profile is looked up by the sub device's pid when one was given, otherwise
                // by the main device's pid.
                String pid = device.getPid();
                if (subDevice != null)
                    pid = subDevice.getPid();
                BLProfileStringResult profileResult = BLLet.Controller.queryProfileByPid(pid, scriptPath);
                // On status -3103 download the script and query the profile again
                if (profileResult.getStatus() == -3103 && BLLet.Controller.downloadScript(pid).succeed()) {
                    profileResult = BLLet.Controller.queryProfileByPid(pid, scriptPath);
                }
                // "msg" is always included, and "profile" only when the query succeeded.
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("msg", profileResult.getMsg());
                if (profileResult.succeed()) {
                    data.put("profile", profileResult.getProfile());
                }
                return ResponseHelper.buildResponse(profileResult.getStatus(), data);
            } else if (action.equals("DevPassthough")) {
                if (device == null || params == null) {
                    return ResponseHelper.buildStatusResponse(-3002);
                }
                JSONObject paramsObject = new JSONObject(params);
                // "data" must be Base64 without line breaks, and the reply is encoded the same
                // way. A missing "data" is refused with -3002.
                String dataString = paramsObject.optString("data", null);
                if (dataString == null) {
                    return ResponseHelper.buildStatusResponse(-3002);
                }
                // The decoded bytes go to the sub device did when present; the main device did is
                // passed either way.
                BLPassthroughResult result = BLLet.Controller.dnaPassthrough(device.getDid(),
                        subDevice == null ? null : subDevice.getDid(), Base64.decode(dataString, Base64.NO_WRAP), null);
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("msg", result.getMsg());
                if (result.succeed()) {
                    data.put("data", Base64.encodeToString(result.getData(), Base64.NO_WRAP));
                }
                return ResponseHelper.buildResponse(result.getStatus(), data);
            } else if (action.equals("DevStateQuery")) {
                // params is not read here; the state belongs to the sub device when given, else
                // the main device.
                String did = device.getDid();
                if (subDevice != null)
                    did = subDevice.getDid();
                int state = BLLet.Controller.queryDeviceState(did);
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("msg", "success");
                data.put("state", state);
                // The reply always carries status 0 and msg "success", whatever state the
                // controller returned.
                return ResponseHelper.buildResponse(0, data);
            } else if (action.equals("GetDeviceHistory")) {
                if (device == null || params == null) {
                    return ResponseHelper.buildStatusResponse(-3002);
                }
                String did = device.getDid();
                if (subDevice != null)
                    did = subDevice.getDid();
                JSONObject paramsObject = new JSONObject(params);
                // All four fields are optional and reach queryDeviceData as null when absent; the
                // sub device's did wins over the main one.
                String reportType = paramsObject.optString("reportType", null);
                String startTime = paramsObject.optString("startTime", null);
                String endTime = paramsObject.optString("endTime", null);
                String familyId = paramsObject.optString("familyId", null);
                BLBaseBodyResult result = BLLet.Controller.queryDeviceData(did, familyId, startTime, endTime, reportType);
                // A null SDK result makes the method return null rather than a status string.
                if (result != null) {
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("msg", result.getMsg());
                    if (result.succeed()) {
                        data.put("data", result.getResponseBody());
                    }
                    return ResponseHelper.buildResponse(result.getStatus(), data);
                }
                return null;
            } else {
                return ResponseHelper.buildStatusResponse(-3007);
            }

        } catch (Exception e) {
            // Any exception, including malformed endPointInfo or params JSON and invalid Base64,
            // is logged and reported as -3001.
            Log.e("BLLet deviceControl", e.getMessage(), e);
            e.printStackTrace();
            return ResponseHelper.buildStatusResponse(-3001);
        }
    }

    /**
     * Runs on the caller's thread and reports through configProgress rather than a return value.
     * EasyConfig, APList and ScanDevices hand the callback to DeviceManager code, and APList
     * starts a thread for it, so their progress may arrive later and from another thread.
     */
    public void deviceConfig(String action, String params, DeviceConfigCallback callback) {
        // With a null action a callback receives -3002; without a callback the call is ignored.
        if (action == null && callback != null) {
            callback.configProgress(ResponseHelper.buildStatusResponse(-3002));
            return;
        }
        if (action == null) {
            return;
        }
        try {
            DeviceManager deviceManager = DeviceManager.getInstance();
            JSONObject jsonObject = null;
            // params is optional; a null jsonObject is passed unchanged to startEasyConfig and
            // queryDevices.
            if (params != null) {
                jsonObject = new JSONObject(params);
            }
            if (action.equals("EasyConfig")) {
                deviceManager.startEasyConfig(jsonObject, callback);

            } else if (action.equals("EasyConfigCancel")) {
                // The SDK's configuration is cancelled before DeviceManager's config state is
                // reset, and status 0 is reported afterwards.
                BLLet.Controller.deviceConfigCancel();
                deviceManager.resetConfigState();
                if (callback != null) {
                    callback.configProgress(ResponseHelper.buildStatusResponse(0));
                }

            } else if (action.equals("APConfig")) {
                // APConfig is refused with -3008 while DeviceManager's configThread is set, and
                // this check comes before the params check.
                if (deviceManager.configThread != null) {
                    if (callback != null) {
                        callback.configProgress(ResponseHelper.buildStatusResponse(-3008));
                    }
                    return;
                }
                if (jsonObject == null) {
                    if (callback != null) {
                        callback.configProgress(ResponseHelper.buildStatusResponse(-3002));
                    }
                    return;
                }
                // This call blocks the caller's thread. Missing "ssid" or "password" become empty
                // strings and a missing "type" becomes 0.
                BLAPConfigResult result = BLLet.Controller.deviceAPConfig(
                        jsonObject.optString("ssid"),
                        jsonObject.optString("password"),
                        jsonObject.optInt("type", 0),
                        null);
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("msg", result.getMsg());
                // "msg" is always sent; "did" and "pid" only when the configuration succeeded.
                if (result.succeed()) {
                    data.put("did", result.getDid());
                    data.put("pid", result.getPid());
                }
                if (callback != null) {
                    callback.configProgress(ResponseHelper.buildResponse(result.getStatus(), data));
                }
            } else if (action.equals("APList")) {
                // "timeout" defaults to 0, also when params is null.
                int timeout = jsonObject == null ? 0 : jsonObject.optInt("timeout");
                // ApListThread is an inner class of DeviceManager, so it is created on that
                // instance; deviceConfig returns before the thread reports through the callback.
                deviceManager.new ApListThread(timeout, callback).start();
            } else if (action.equals("ScanDevices")) {
                deviceManager.queryDevices(jsonObject, callback);
            } else {
                if (callback != null) {
                    callback.configProgress(ResponseHelper.buildStatusResponse(-3007));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.configProgress(ResponseHelper.buildStatusResponse(-3001));
            }
        }
    }

    /**
     * Runs on the caller's thread. The main device comes from endPointInfo's "deviceInfo" and is
     * registered with the controller before the action runs; the sub endpoint JSON is read at its
     * top level, not under "deviceInfo".
     */
    public void subDeviceManagement(String action, String endPointInfo, String subEndPointInfo, SubDeviceManagementCallback callback) {
        // A missing action or endPointInfo is reported as -3002 only when a callback exists; with
        // a null action and no callback nothing happens.
        if ((action == null && callback != null) || (endPointInfo == null && callback != null)) {
            callback.onPostExecute(ResponseHelper.buildStatusResponse(-3002));
            return;
        }
        if (action != null) {
            try {
                DeviceManager deviceManager = DeviceManager.getInstance();
                JSONObject subJsonObject = null;
                // Parsing the sub endpoint is optional here, but each of the three actions below
                // returns -3002 when it is missing and a callback exists.
                if (subEndPointInfo != null) {
                    subJsonObject = new JSONObject(subEndPointInfo);
                }
                JSONObject jsonObject = new JSONObject(endPointInfo);
                jsonObject = jsonObject.optJSONObject("deviceInfo");
                if (jsonObject == null) {
                    if (callback != null) {
                        callback.onPostExecute(ResponseHelper.buildStatusResponse(-3002));
                    }
                    return;
                }
                BLDNADevice mainDevice = deviceManager.parseDevice(jsonObject);
                BLLet.Controller.addDevice(mainDevice);
                if (action.equals("AddSubDevice")) {
                    if (subJsonObject == null && callback != null) {
                        callback.onPostExecute(ResponseHelper.buildStatusResponse(-3002));
                        return;
                    }
                    // The "pid" from the sub endpoint and the main device's did go to a
                    // SubDeviceAddThread, which reports through the callback after this method
                    // returns.
                    String pid = subJsonObject.optString("pid", null);
                    deviceManager.new SubDeviceAddThread(mainDevice.getDid(), pid, callback).start();
                } else if (action.equals("DelSubDevice")) {
                    if (subJsonObject == null && callback != null) {
                        callback.onPostExecute(ResponseHelper.buildStatusResponse(-3002));
                        return;
                    }
                    // The sub device is named by "sDid"; the delete runs synchronously and the
                    // reply carries only the status and "msg".
                    String did = subJsonObject.optString("sDid", null);
                    BLSubdevResult result = BLLet.Controller.subDevDel(mainDevice.getDid(), did);
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("msg", result.getMsg());
                    if (callback != null) {
                        callback.onPostExecute(ResponseHelper.buildResponse(result.getStatus(), data));
                    }
                } else if (action.equals("QuerySubDevice")) {
                    if (subJsonObject == null && callback != null) {
                        callback.onPostExecute(ResponseHelper.buildStatusResponse(-3002));
                        return;
                    }
                    // The sub endpoint must be present, but only the main device's did is passed
                    // to the query thread.
                    deviceManager.new SubDeviceQueryThread(mainDevice.getDid(), callback).start();
                } else {
                    if (callback != null) {
                        callback.onPostExecute(ResponseHelper.buildStatusResponse(-3007));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onPostExecute(ResponseHelper.buildStatusResponse(-3001));
                }
            }
        }
    }

    /**
     * Queued on the thread pool; the callbacker gets the result on a pool thread.
     */
    public void timerService(String action, String params, BLLetAsyncRequestCallbacker callbacker) {
        runTask(new TimerServiceRunnable(action, params, callbacker));
    }

    private class TimerServiceRunnable implements Runnable {
        private String action;
        private String params;
        private BLLetAsyncRequestCallbacker callbacker;

        public TimerServiceRunnable(String action, String params, BLLetAsyncRequestCallbacker callbacker) {
            this.action = action;
            this.params = params;
            this.callbacker = callbacker;
        }

        @Override
        public void run() {
            String result = timerServiceInnerManagement(action, params);
            if (callbacker != null) {
                callbacker.onPostExecute(result);
            }
        }

    }

    /**
     * accessId is the family id currently held by FamilyRequestHandler and may be null.
     * createTimer checks that "name" and the job's "action" are present; the "job" object is what
     * is sent.
     */
    private String timerServiceInnerManagement(String action, String params) {
        // Null action or params gives -3002, malformed JSON or any other exception gives -3001,
        // and an unknown action gives -3007.
        if (action == null || params == null) {
            return ResponseHelper.buildStatusResponse(-3002);
        }
        try {
            JSONObject json = new JSONObject(params);
            TimerHandler timerHandler = TimerHandler.getInstance();
            if (action.equals("createTimer")) {
                String accessId = FamilyRequestHandler.getInstance().familyId;
                String name = json.optString("name", null);
                JSONObject job = json.optJSONObject("job");
                if (name == null || job == null || job.optJSONObject("action") == null) {
                    return ResponseHelper.buildStatusResponse(-3002);
                }
                // When the job's action object has no "license", the key stored by sdkInit is
                // added into it in place, so the job sent below carries it. Example:
                // {"action":{"did":"x"}} becomes {"action":{"did":"x","license":appKey}}.
                JSONObject actionJson = job.optJSONObject("action");
                String license = actionJson.optString("license", null);
                if (license == null) {
                    actionJson.put("license", timerHandler.appKey);
                }

                // On success the reply holds "msg" and the new "jobId"; on failure only the
                // status. A null result falls through to the final return null.
                BLCloudTimerResult result = BLCloudTimer.addCloudTimer(job, accessId);
                if (result != null) {
                    if (result.succeed()) {
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("msg", result.getMsg());
                        data.put("jobId", result.getJobId());
                        return ResponseHelper.buildResponse(result.getStatus(), data);
                    } else {
                        return ResponseHelper.buildStatusResponse(result.getStatus());
                    }
                }
            } else if (action.equals("updateTimer")) {
                String accessId = FamilyRequestHandler.getInstance().familyId;
                // jobId is required, and it is also written into the job under the lowercase key
                // "jobid" before the job is sent along with the same id.
                String jobId = json.optString("jobId", null);
                JSONObject job = json.optJSONObject("job");

                if (jobId == null || job == null || job.optJSONObject("action") == null) {
                    return ResponseHelper.buildStatusResponse(-3002);
                }
                JSONObject actionJson = job.optJSONObject("action");
                String license = actionJson.optString("license", null);
                if (license == null) {
                    actionJson.put("license", timerHandler.appKey);
                }
                job.put("jobid", jobId);
                BLCloudTimerResult result = BLCloudTimer.modifyCloudTimer(job, jobId, accessId);
                if (result != null) {
                    if (result.succeed()) {
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("msg", result.getMsg());
                        return ResponseHelper.buildResponse(result.getStatus(), data);
                    } else {
                        return ResponseHelper.buildStatusResponse(result.getStatus());
                    }
                }
            } else if (action.equals("deleteTimer")) {
                // Deleting and history queries are left to TimerHandler, which builds the reply
                // from the raw params object.
                return timerHandler.deleteTimer(json);
            } else if (action.equals("queryTimer")) {
                return null;
            } else if (action.equals("queryTimerHistory")) {
                return timerHandler.queryTimerHistory(json);
            } else {
                return ResponseHelper.buildStatusResponse(-3007);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseHelper.buildStatusResponse(-3001);
        }
        // Reached only when the create or update SDK call returned null, so the callbacker
        // receives null.
        return null;
    }

    public void sceneService(String action, String params, final BLLetAsyncRequestCallbacker callbacker) {
        runTask(new SceneServiceRunnable(action, params, callbacker));
    }

    private class SceneServiceRunnable implements Runnable {
        private String action;
        private String params;
        private BLLetAsyncRequestCallbacker callbacker;

        public SceneServiceRunnable(String action, String params, BLLetAsyncRequestCallbacker callbacker) {
            this.action = action;
            this.params = params;
            this.callbacker = callbacker;
        }

        @Override
        public void run() {
            String result = sceneServiceInnerManagement(action, params);
            if (callbacker != null) {
                callbacker.onPostExecute(result);
            }
        }

    }

    /**
     * Same status rules as the timer path: -3002 for missing input, -3001 for exceptions, -3007
     * for unknown actions.
     */
    private String sceneServiceInnerManagement(String action, String params) {
        if (action == null || params == null)
            return ResponseHelper.buildStatusResponse(-3002);
        try {
            JSONObject json = new JSONObject(params);
            // The instance is fetched but not used; the calls below are static SceneHandler
            // methods.
            SceneHandler.getInstance();
            if (action.equals("createScene")) {
                // Both the family id and the family version held by FamilyRequestHandler must be
                // set, so createScene fails with -3002 until they are.
                String accessToken = FamilyRequestHandler.getInstance().familyId;
                String familyVersion = FamilyRequestHandler.getInstance().familyVersion;
                JSONObject jsonScene = json.optJSONObject("scene");
                if (jsonScene == null || accessToken == null
                        || familyVersion == null)
                    return ResponseHelper.buildStatusResponse(-3002);
                // The client's "scene" object is reshaped by SceneHandler.buildScenePayload; a
                // null payload is reported as -3002 before any cloud call.
                JSONObject jsonBody = SceneHandler.buildScenePayload(jsonScene);
                if (jsonBody == null)
                    return ResponseHelper.buildStatusResponse(-3002);
                // On success the reply holds "msg" and "sceneId"; a null result falls through to
                // the final return null.
                BLSceneBaseResult result = BLCloudScene.addScene(jsonBody,
                        null, null, accessToken, familyVersion);
                if (result != null) {
                    if (result.succeed()) {
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("msg", result.getMsg());
                        data.put("sceneId", result.getSceneId());
                        return ResponseHelper.buildResponse(
                                result.getStatus(), data);
                    } else {
                        return ResponseHelper.buildStatusResponse(result
                                .getStatus());
                    }
                }

            } else if (action.equals("deleteScene")) {
                return SceneHandler.deleteScene(json);
            } else if (action.equals("queryScene")) {
                return null;
            } else if (action.equals("activateScene")) {
                return SceneHandler.activateScene(json);
            } else if (action.equals("querySceneHistory")) {
                return SceneHandler.querySceneHistory(json);
            } else {
                return ResponseHelper.buildStatusResponse(-3007);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseHelper.buildStatusResponse(-3001);
        }
        return null;
    }

    public void smartService(String action, String params, final BLLetAsyncRequestCallbacker callbacker) {
        runTask(new SmartServiceRunnable(action, params, callbacker));
    }

    private class SmartServiceRunnable implements Runnable {
        private String action;
        private String params;
        private BLLetAsyncRequestCallbacker callbacker;

        public SmartServiceRunnable(String action, String params, BLLetAsyncRequestCallbacker callbacker) {
            this.action = action;
            this.params = params;
            this.callbacker = callbacker;
        }

        @Override
        public void run() {
            String result = smartServiceInnerManagement(action, params);
            if (callbacker != null) {
                callbacker.onPostExecute(result);
            }
        }
    }

    private String smartServiceInnerManagement(String action, String params) {
        if (action == null || params == null)
            return ResponseHelper.buildStatusResponse(-3002);
        try {
            JSONObject json = new JSONObject(params);
            // The instance is fetched but not used; the calls below are static LinkageJobs
            // methods.
            LinkageJobs.getInstance();
            if (action.equals("createJob")) {
                // Unlike createScene, the family id is not checked here and is passed to
                // buildCloudLinkage and addCloudLinkage even when null.
                String accessToken = FamilyRequestHandler.getInstance().familyId;
                JSONObject jsonJob = json.optJSONObject("job");
                if (jsonJob == null)
                    return ResponseHelper.buildStatusResponse(-3002);

                JSONObject jsonBody = LinkageJobs.buildCloudLinkage(jsonJob, accessToken);

                if (jsonBody == null)
                    return ResponseHelper.buildStatusResponse(-3002);
                BLLinkageInfoResult result = BLCloudLinkage.addCloudLinkage(jsonBody, accessToken);

                if (result != null) {
                    if (result.succeed()) {
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("msg", result.getMsg());
                        // The linkage rule id is reported to the caller under the key "jobId".
                        data.put("jobId", result.getRuleId());
                        return ResponseHelper.buildResponse(result.getStatus(), data);
                    } else {
                        return ResponseHelper.buildStatusResponse(result.getStatus());
                    }
                }
            } else if (action.equals("updateJob")) {
                String accessToken = FamilyRequestHandler.getInstance().familyId;
                JSONObject jsonJob = json.optJSONObject("job");
                if (jsonJob == null)
                    return ResponseHelper.buildStatusResponse(-3002);

                // updateJob follows the same build-and-add path as createJob and reports the
                // returned rule id as "jobId" in the same way.
                JSONObject jsonBody = LinkageJobs.buildCloudLinkage(jsonJob, accessToken);
                if (jsonBody == null)
                    return ResponseHelper.buildStatusResponse(-3002);
                BLLinkageInfoResult result = BLCloudLinkage.addCloudLinkage(jsonBody, accessToken);

                if (result != null) {
                    if (result.succeed()) {
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("msg", result.getMsg());
                        data.put("jobId", result.getRuleId());
                        return ResponseHelper.buildResponse(result.getStatus(), data);
                    } else {
                        return ResponseHelper.buildStatusResponse(result.getStatus());
                    }
                }
            } else if (action.equals("deleteJob")) {
                // deleteJob reads its input from the parsed params; queryJobs takes none.
                return LinkageJobs.deleteJob(json);
            } else if (action.equals("queryJob")) {
                return LinkageJobs.queryJobs();
            } else if (action.equals("queryJobHistory")) {
                return null;
            } else {
                return ResponseHelper.buildStatusResponse(-3007);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseHelper.buildStatusResponse(-3001);
        }
        // Reached only when a create or update SDK call returned null.
        return null;
    }

    /**
     * Every queued request method comes through here. If the pool has been shut down but not yet
     * cleared by closeThreadPoolTask, the task is dropped and its callbacker is never called.
     */
    private void runTask(Runnable task) {
        ExecutorService threadPool = getExecutorsThreadPool();
        if (!threadPool.isShutdown()) {
            Log.e("management", "addd runable");
            threadPool.execute(task);
        }
    }

    /**
     * Two fixed threads serve all queued requests: with three quick calls, two run at once and the
     * third waits in the pool's unbounded queue until one finishes.
     */
    private ExecutorService getExecutorsThreadPool() {
        if (mFixedThreadPool == null) {
            mFixedThreadPool = Executors.newFixedThreadPool(2);
        }
        return mFixedThreadPool;
    }

    /**
     * Runs on its own thread so sdkDestroy does not block. shutdown lets queued tasks finish; if
     * they have not ended within 30 seconds, shutdownNow interrupts them.
     */
    private void closeThreadPoolTask() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mFixedThreadPool != null) {
                        mFixedThreadPool.shutdown();
                        if (!mFixedThreadPool.awaitTermination(30, TimeUnit.SECONDS)) {
                            mFixedThreadPool.shutdownNow();
                        }
                    }
                } catch (InterruptedException e) {
                    if (mFixedThreadPool != null) {
                        mFixedThreadPool.shutdownNow();
                    }
                    // The interrupt flag is restored after forcing shutdown so the interruption is
                    // not lost.
                    Thread.currentThread().interrupt();
                } finally {
                    // Cleared in every case, so the next runTask creates a fresh pool through
                    // getExecutorsThreadPool.
                    mFixedThreadPool = null;
                }
            }
        }).start();
    }
}
