// Stand-in for the outside device SDK: the device LAN, sign-in, family cloud and catalogues, in memory.
package cn.com.broadlink.sdk;

import android.content.Context;

import cn.com.broadlink.base.BLApiUrls;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.base.BLCommonTools;
import cn.com.broadlink.base.BLFileStorageUtils;
import cn.com.broadlink.base.BLFileUtils;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.sdk.data.controller.BLAPInfo;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.data.controller.BLGetAPListResult;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.interfaces.controller.BLDeviceScanListener;
import cn.com.broadlink.sdk.interfaces.controller.DeviceProbeRtcListener;
import cn.com.broadlink.sdk.param.account.BLRegistParam;
import cn.com.broadlink.sdk.param.controller.BLConfigParam;
import cn.com.broadlink.sdk.param.controller.BLDeviceConfigParam;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.param.family.BLFamilyAllInfo;
import cn.com.broadlink.sdk.param.family.BLFamilyBaseInfo;
import cn.com.broadlink.sdk.param.family.BLFamilyDeviceInfo;
import cn.com.broadlink.sdk.param.family.BLFamilyInfo;
import cn.com.broadlink.sdk.param.family.BLFamilyModuleInfo;
import cn.com.broadlink.sdk.param.family.BLFamilyRoomInfo;
import cn.com.broadlink.sdk.result.account.BLGetUserInfoResult;
import cn.com.broadlink.sdk.result.controller.BLAPConfigResult;
import cn.com.broadlink.sdk.result.controller.BLBaseBodyResult;
import cn.com.broadlink.sdk.result.controller.BLDeviceConfigResult;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;
import cn.com.broadlink.sdk.result.controller.BLProfileStringResult;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.broadlink.sdk.result.controller.BLSubDevListResult;
import cn.com.broadlink.sdk.result.controller.BLSubdevResult;
import cn.com.broadlink.sdk.result.family.BLAllFamilyInfoResult;
import cn.com.broadlink.sdk.result.family.BLFamilyBaseInfoListResult;
import cn.com.broadlink.sdk.result.family.BLFamilyInfoResult;
import cn.com.broadlink.sdk.result.family.BLManageRoomResult;
import cn.com.broadlink.sdk.result.family.BLModuleControlResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simulated LAN of devices (Controller), a sign-in service (Account), a family cloud (Family)
 * and the product and IR catalogues (Product, IRCode), fed from the data file
 * blletasync-standin.json. It opens no socket.
 */
public final class BLLet {
    /** Failure statuses of the stand-in; each failure also says why in its msg. */
    static final int BAD_INPUT = -1000;
    static final int UNKNOWN_ID = -1001;
    static final int STALE_VERSION = -1002;
    static final int DENIED = -1003;
    static final int NOT_REACHABLE = -1004;
    static final int ALREADY_EXISTS = -1005;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static JSONObject data;
    private static String licenseId;

    private BLLet() {
    }

    /** Takes the license as given; the IR script folder goes under the context's files dir. */
    public static void init(Context context, String license, String channel, BLConfigParam config) {
        licenseId = UUID.nameUUIDFromBytes(license.getBytes(StandardCharsets.UTF_8)).toString();
        BLFileStorageUtils.mIRCodeScriptPath = new File(context.getFilesDir(), "ircode").getPath();
    }

    public static void finish() {
        Controller.stopProbe();
        licenseId = null;
    }

    public static String getLicenseId() {
        return licenseId;
    }

    /** The stand-in's data file, read once. */
    static synchronized JSONObject data() {
        if (data == null) {
            try (InputStream in = BLLet.class.getClassLoader().getResourceAsStream("blletasync-standin.json")) {
                data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("stand-in data file unreadable", e);
            }
        }
        return data;
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A reply body for the HTTP-style calls: the status, msg and the given entries. */
    private static String reply(int status, String msg, String key, Object value) {
        try {
            return new JSONObject().put("status", status).put("msg", msg).putOpt(key, value).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a URL or path names the given catalogue URL (a bare path matches its end). */
    private static boolean names(String urlPath, String url) {
        return url.equals(urlPath) || (urlPath.startsWith("/") && url.endsWith(urlPath));
    }

    /** The entries of a data-file array whose field equals the value (all of them for a null value). */
    private static JSONArray select(JSONArray array, String field, Object value) {
        JSONArray selected = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            if (value == null || String.valueOf(value).equals(entry.optString(field))) {
                selected.put(entry);
            }
        }
        return selected;
    }

    /** The simulated LAN: devices that were configured onto it, their state, data and sub-devices. */
    public static final class Controller {
        private static final Map<String, BLDNADevice> lan = new LinkedHashMap<>();
        private static final Map<String, BLDNADevice> added = new HashMap<>();
        private static final Map<String, Map<String, ArrayList<BLStdData.Value>>> states = new HashMap<>();
        private static final Map<String, List<JSONObject>> records = new HashMap<>();
        private static final List<String> scripts = new ArrayList<>();
        private static final Map<String, List<BLDNADevice>> nearby = new HashMap<>();
        private static final Map<String, List<BLDNADevice>> subDevices = new HashMap<>();
        private static final Map<String, String> scanning = new HashMap<>();
        private static final List<DeviceProbeRtcListener> probeListeners = new CopyOnWriteArrayList<>();
        private static volatile BLDeviceScanListener scanListener;
        private static volatile boolean configCancelled;
        private static Thread probe;
        private static int made;
        private static int configured;

        private Controller() {
        }

        /** Every second, hands each device on the LAN to the scan listener, then ticks the probe listeners. */
        public static synchronized void startProbe() {
            if (probe != null) {
                return;
            }
            probe = new Thread(() -> {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        for (BLDNADevice device : lanDevices()) {
                            report(device);
                            device.setNewconfig(false);
                        }
                        for (DeviceProbeRtcListener listener : probeListeners) {
                            listener.trigger();
                        }
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }, "BLLet probe");
            probe.setDaemon(true);
            probe.start();
        }

        public static synchronized void stopProbe() {
            if (probe != null) {
                probe.interrupt();
                probe = null;
            }
        }

        public static void setOnDeviceScanListener(BLDeviceScanListener listener) {
            scanListener = listener;
        }

        public static void addDeviceProbeRtcListener(DeviceProbeRtcListener listener) {
            probeListeners.add(listener);
        }

        private static synchronized List<BLDNADevice> lanDevices() {
            return new ArrayList<>(lan.values());
        }

        private static void report(BLDNADevice device) {
            device.setFreshStateTime(System.currentTimeMillis());
            BLDeviceScanListener listener = scanListener;
            if (listener != null) {
                listener.onDeviceUpdate(device.copy(), device.isNewconfig());
            }
        }

        /** A new device made from a data-file entry, with its own mac, did, key and password. */
        private static BLDNADevice newDevice(JSONObject entry) {
            int serial = ++made;
            String mac = String.format("02:00:%02x:%02x:%02x:%02x", RANDOM.nextInt(256), RANDOM.nextInt(256), serial >> 8 & 0xff, serial & 0xff);
            byte[] key = new byte[16];
            RANDOM.nextBytes(key);
            BLDNADevice device = new BLDNADevice();
            device.setDid("00000000000000000000" + mac.replace(":", ""));
            device.setMac(mac);
            device.setPid(entry.optString("pid"));
            device.setName(entry.optString("name"));
            device.setType(entry.optInt("type"));
            device.setId(serial);
            device.setPassword(RANDOM.nextInt() & 0xffffffffL);
            device.setKey(BLCommonTools.bytes2HexString(key));
            return device;
        }

        /** Puts the next device waiting in the data file onto the LAN, through the access point ssid. */
        private static BLDNADevice join(String ssid) {
            BLDNADevice device;
            synchronized (Controller.class) {
                JSONArray waiting = data().optJSONArray("waitingDevices");
                JSONObject entry = waiting.optJSONObject(configured++ % waiting.length());
                device = newDevice(entry);
                device.setLanaddr("lan-" + device.getId() + "@" + ssid);
                device.setNewconfig(true);
                JSONArray near = entry.optJSONArray("subDevices");
                if (near != null) {
                    List<BLDNADevice> list = new ArrayList<>();
                    for (int i = 0; i < near.length(); i++) {
                        list.add(newDevice(near.optJSONObject(i)));
                    }
                    nearby.put(device.getDid(), list);
                    subDevices.put(device.getDid(), new ArrayList<>());
                }
                lan.put(device.getDid(), device);
            }
            if (probe != null) {
                report(device);
            }
            return device;
        }

        /** Sending the network to the device takes a moment, during which deviceConfigCancel stops it. */
        public static BLDeviceConfigResult deviceConfig(BLDeviceConfigParam param, int timeout) {
            configCancelled = false;
            if (param.getSsid() == null || param.getSsid().isEmpty()) {
                return new BLDeviceConfigResult(null, null).fail(BAD_INPUT, "no ssid to send");
            }
            try {
                // The timeout argument is ignored here: the send always takes this fixed 100 ms
                // and succeeds unless cancelled, whereas the SDK's call waits up to the timeout
                // for a device to take the network.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (configCancelled) {
                return new BLDeviceConfigResult(null, null).fail(BAD_INPUT, "config cancelled");
            }
            BLDNADevice device = join(param.getSsid());
            return new BLDeviceConfigResult(device.getDid(), device.getLanaddr().substring(0, device.getLanaddr().indexOf('@')));
        }

        public static BLBaseResult deviceConfigCancel() {
            configCancelled = true;
            return new BLBaseResult();
        }

        public static BLAPConfigResult deviceAPConfig(String ssid, String password, int type, BLConfigParam config) {
            if (ssid == null || ssid.isEmpty()) {
                return new BLAPConfigResult(null, null).fail(BAD_INPUT, "no ssid to send");
            }
            // The password, type and config are ignored here and no access point is joined; the
            // next waiting device from the data file joins at once, whereas the SDK's call hands
            // the network to a device that is in AP mode.
            BLDNADevice device = join(ssid);
            return new BLAPConfigResult(device.getDid(), device.getPid());
        }

        public static BLGetAPListResult deviceAPList(int timeout) {
            JSONArray points = data().optJSONArray("accessPoints");
            List<BLAPInfo> list = new ArrayList<>();
            for (int i = 0; i < points.length(); i++) {
                list.add(new BLAPInfo(points.optJSONObject(i).optString("ssid"), points.optJSONObject(i).optInt("type")));
            }
            return new BLGetAPListResult(list);
        }

        public static synchronized void addDevice(BLDNADevice device) {
            added.put(device.getDid(), device);
        }

        /** Why the device (or the gateway's sub-device) can't be reached, or null when it can. */
        private static String unreachable(String did, String sdid) {
            if (!added.containsKey(did)) {
                return "device " + did + " was not added";
            }
            if (!lan.containsKey(did)) {
                return "device " + did + " is not on the LAN";
            }
            if (sdid != null && !contains(subDevices.get(did), sdid)) {
                return "device " + sdid + " is not a sub-device of " + did;
            }
            return null;
        }

        private static boolean contains(List<BLDNADevice> list, String did) {
            return list != null && list.stream().anyMatch(d -> d.getDid().equals(did));
        }

        /** Standard control given as JSON {"act", "params", "vals"}. */
        public static BLStdControlResult dnaControl(String did, String sdid, String params, BLConfigParam config) {
            BLStdControlParam param = new BLStdControlParam();
            try {
                JSONObject json = new JSONObject(params);
                param.setAct(json.optString("act"));
                JSONArray names = json.getJSONArray("params");
                JSONArray vals = json.optJSONArray("vals");
                for (int i = 0; i < names.length(); i++) {
                    param.getParams().add(names.getString(i));
                    ArrayList<BLStdData.Value> list = new ArrayList<>();
                    JSONArray valArray = vals == null ? null : vals.optJSONArray(i);
                    for (int j = 0; valArray != null && j < valArray.length(); j++) {
                        BLStdData.Value value = new BLStdData.Value();
                        value.setVal(valArray.getJSONObject(j).opt("val"));
                        value.setIdx(valArray.getJSONObject(j).optInt("idx"));
                        list.add(value);
                    }
                    param.getVals().add(list);
                }
            } catch (JSONException | NullPointerException e) {
                return new BLStdControlResult(null).fail(BAD_INPUT, "control is not standard JSON: " + e.getMessage());
            }
            return dnaControl(did, sdid, param);
        }

        /** "set" keeps the values and records them as device data; "get" answers the kept ones. */
        public static synchronized BLStdControlResult dnaControl(String did, String sdid, BLStdControlParam param) {
            String why = unreachable(did, sdid);
            if (why != null) {
                return new BLStdControlResult(null).fail(NOT_REACHABLE, why);
            }
            String target = sdid == null ? did : sdid;
            Map<String, ArrayList<BLStdData.Value>> state = states.computeIfAbsent(target, k -> new HashMap<>());
            BLStdData answer = new BLStdData();
            answer.setParams(new ArrayList<>(param.getParams()));
            if ("set".equals(param.getAct())) {
                if (param.getVals().size() != param.getParams().size()) {
                    return new BLStdControlResult(null).fail(BAD_INPUT, "each param needs its vals");
                }
                JSONObject record = new JSONObject();
                try {
                    record.put("time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
                    for (int i = 0; i < param.getParams().size(); i++) {
                        state.put(param.getParams().get(i), param.getVals().get(i));
                        JSONArray vals = new JSONArray();
                        for (BLStdData.Value value : param.getVals().get(i)) {
                            vals.put(value.getVal());
                        }
                        record.put(param.getParams().get(i), vals);
                    }
                } catch (JSONException e) {
                    return new BLStdControlResult(null).fail(BAD_INPUT, e.getMessage());
                }
                records.computeIfAbsent(target, k -> new ArrayList<>()).add(record);
            } else if (!"get".equals(param.getAct())) {
                return new BLStdControlResult(null).fail(BAD_INPUT, "unknown act " + param.getAct());
            }
            for (String name : param.getParams()) {
                answer.getVals().add(new ArrayList<>(state.getOrDefault(name, new ArrayList<>())));
            }
            return new BLStdControlResult(answer);
        }

        /** The device echoes the bytes it is sent. */
        public static synchronized BLPassthroughResult dnaPassthrough(String did, String sdid, byte[] data, BLConfigParam config) {
            String why = unreachable(did, sdid);
            if (why != null) {
                return new BLPassthroughResult(null).fail(NOT_REACHABLE, why);
            }
            return new BLPassthroughResult(data.clone());
        }

        /** 1 while the device (or a gateway's sub-device) is on the LAN, else 0. */
        public static synchronized int queryDeviceState(String did) {
            if (lan.containsKey(did)) {
                return 1;
            }
            return subDevices.values().stream().anyMatch(list -> contains(list, did)) ? 1 : 0;
        }

        /** The data that "set" recorded between startTime and endTime (yyyy-MM-dd'T'HH:mm:ss, either may be open). */
        public static synchronized BLBaseBodyResult queryDeviceData(String did, String familyId, String startTime, String endTime, String reportType) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            JSONArray table = new JSONArray();
            try {
                Date start = startTime == null ? null : format.parse(startTime);
                Date end = endTime == null ? null : format.parse(endTime);
                for (JSONObject record : records.getOrDefault(did, new ArrayList<>())) {
                    Date time = format.parse(record.getString("time"));
                    if ((start == null || !time.before(start)) && (end == null || !time.after(end))) {
                        table.put(record);
                    }
                }
                return new BLBaseBodyResult(new JSONObject().put("did", did).put("table", table).toString());
            } catch (ParseException | JSONException e) {
                return new BLBaseBodyResult(null).fail(BAD_INPUT, "bad time: " + e.getMessage());
            }
        }

        /** The pid's profile from the data file, once its script has been downloaded. */
        public static synchronized BLProfileStringResult queryProfileByPid(String pid, String scriptPath) {
            JSONObject profile = data().optJSONObject("profiles").optJSONObject(pid);
            if (profile == null) {
                return new BLProfileStringResult(null).fail(UNKNOWN_ID, "no product with pid " + pid);
            }
            if (!scripts.contains(pid)) {
                return new BLProfileStringResult(null).fail(-3103, "script of " + pid + " not downloaded");
            }
            return new BLProfileStringResult(profile.toString());
        }

        public static synchronized BLBaseResult downloadScript(String pid) {
            if (data().optJSONObject("profiles").optJSONObject(pid) == null) {
                return new BLBaseResult().fail(UNKNOWN_ID, "no script for pid " + pid);
            }
            if (!scripts.contains(pid)) {
                scripts.add(pid);
            }
            return new BLBaseResult();
        }

        /** Why the device can't be reached as a gateway, or null when it can. */
        private static String notAGateway(String did) {
            String why = unreachable(did, null);
            return why == null && !subDevices.containsKey(did) ? "device " + did + " is not a gateway" : why;
        }

        /** A gateway's scan makes its nearby sub-devices (of the pid, or all) visible as new. */
        public static synchronized BLBaseResult subDevScanStart(String did, String pid) {
            String why = notAGateway(did);
            if (why != null) {
                return new BLBaseResult().fail(NOT_REACHABLE, why);
            }
            scanning.put(did, pid == null ? "" : pid);
            return new BLBaseResult();
        }

        public static synchronized BLSubdevResult subDevScanStop(String did) {
            scanning.remove(did);
            return new BLSubdevResult();
        }

        public static synchronized BLSubDevListResult devSubDevNewListQuery(String did, String pid, int start, int count) {
            if (!scanning.containsKey(did)) {
                return new BLSubDevListResult(null).fail(DENIED, "no sub-device scan under way on " + did);
            }
            List<BLDNADevice> found = new ArrayList<>();
            for (BLDNADevice device : nearby.get(did)) {
                if (pid == null || pid.equals(device.getPid())) {
                    found.add(device);
                }
            }
            return page(found, start, count);
        }

        public static synchronized BLSubDevListResult devSubDevListQuery(String did, int start, int count) {
            String why = notAGateway(did);
            if (why != null) {
                return new BLSubDevListResult(null).fail(NOT_REACHABLE, why);
            }
            return page(subDevices.get(did), start, count);
        }

        private static BLSubDevListResult page(List<BLDNADevice> list, int start, int count) {
            List<BLDNADevice> page = new ArrayList<>();
            for (int i = start; i < Math.min(list.size(), start + count); i++) {
                page.add(list.get(i).copy());
            }
            return new BLSubDevListResult(new BLSubDevListResult.Data(list.size(), page));
        }

        public static synchronized BLSubdevResult subDevAdd(String did, BLDNADevice device) {
            List<BLDNADevice> near = nearby.get(did);
            for (int i = 0; near != null && i < near.size(); i++) {
                if (near.get(i).getDid().equals(device.getDid())) {
                    subDevices.get(did).add(near.remove(i));
                    return new BLSubdevResult();
                }
            }
            return new BLSubdevResult().fail(UNKNOWN_ID, "no sub-device " + device.getDid() + " near " + did);
        }

        public static synchronized BLSubdevResult subDevDel(String did, String sdid) {
            List<BLDNADevice> list = subDevices.get(did);
            for (int i = 0; list != null && i < list.size(); i++) {
                if (list.get(i).getDid().equals(sdid)) {
                    nearby.get(did).add(list.remove(i));
                    return new BLSubdevResult();
                }
            }
            return new BLSubdevResult().fail(UNKNOWN_ID, "no sub-device " + sdid + " on " + did);
        }
    }

    /** An in-memory sign-in service. It checks no verification code. */
    public static final class Account {
        private static final Map<String, String[]> users = new LinkedHashMap<>();
        private static String loginUserId;

        private static final int ID = 0;
        private static final int NAME = 1;
        private static final int PASSWORD = 2;
        private static final int NICKNAME = 3;
        private static final int ICON = 4;

        private Account() {
        }

        static synchronized String loginUserId() {
            return loginUserId;
        }

        /** The user whose field holds the value, or null. */
        private static String[] find(int field, String value) {
            for (String[] user : users.values()) {
                if (value != null && value.equals(user[field])) {
                    return user;
                }
            }
            return null;
        }

        private static String[] create(String name, String password, String nickname, String icon) {
            String[] user = {newId(), name, password, nickname, icon};
            users.put(user[ID], user);
            return user;
        }

        private static BLLoginResult login(String[] user) {
            loginUserId = user[ID];
            return new BLLoginResult(user[ID], newId());
        }

        private static BLLoginResult refused(int status, String msg) {
            return new BLLoginResult(null, null).fail(status, msg);
        }

        public static synchronized BLLoginResult regist(BLRegistParam param, File icon) {
            String name = param.getPhoneOrEmail();
            if (name == null || name.isEmpty() || param.getPassword() == null || param.getPassword().isEmpty()) {
                return refused(BAD_INPUT, "an account needs a phone or email and a password");
            }
            if (find(NAME, name) != null) {
                return refused(ALREADY_EXISTS, name + " is already registered");
            }
            return login(create(name, param.getPassword(), param.getNickname(), param.getIconpath()));
        }

        public static synchronized BLLoginResult login(String username, String password) {
            String[] user = find(NAME, username);
            if (user == null) {
                return refused(UNKNOWN_ID, username + " is not registered");
            }
            if (!user[PASSWORD].equals(password)) {
                return refused(DENIED, "wrong password");
            }
            return login(user);
        }

        public static synchronized BLLoginResult fastLogin(String phone, String countryCode, String code) {
            String[] user = find(NAME, phone);
            return user == null ? refused(UNKNOWN_ID, phone + " is not registered") : login(user);
        }

        public static synchronized BLLoginResult retrievePassword(String phone, String code, String password) {
            String[] user = find(NAME, phone);
            if (user == null) {
                return refused(UNKNOWN_ID, phone + " is not registered");
            }
            if (password == null || password.isEmpty()) {
                return refused(BAD_INPUT, "no new password");
            }
            user[PASSWORD] = password;
            return login(user);
        }

        /** The token alone names the user; the first sight of a token makes one. */
        public static synchronized BLLoginResult oauthByIhc(String accessToken) {
            if (accessToken == null || accessToken.isEmpty()) {
                return refused(BAD_INPUT, "no access token");
            }
            String[] user = find(NAME, "token:" + accessToken);
            return login(user != null ? user : create("token:" + accessToken, null, null, null));
        }

        /** The company and account name the user; the first sight of them makes one. */
        public static synchronized BLLoginResult oauthLogin(String companyId, String account, String accessToken, String topsign, String nickname, String iconUrl) {
            if (account == null || account.isEmpty() || accessToken == null || accessToken.isEmpty()) {
                return refused(BAD_INPUT, "an oauth login needs an account and an access token");
            }
            String name = companyId + "/" + account;
            String[] user = find(NAME, name);
            return login(user != null ? user : create(name, null, nickname, iconUrl));
        }

        public static synchronized BLBaseResult modifyPassword(String oldPassword, String newPassword) {
            String[] user = loginUserId == null ? null : users.get(loginUserId);
            if (user == null) {
                return new BLBaseResult().fail(DENIED, "not logged in");
            }
            if (user[PASSWORD] == null || !user[PASSWORD].equals(oldPassword)) {
                return new BLBaseResult().fail(DENIED, "wrong password");
            }
            if (newPassword == null || newPassword.isEmpty()) {
                return new BLBaseResult().fail(BAD_INPUT, "no new password");
            }
            user[PASSWORD] = newPassword;
            return new BLBaseResult();
        }

        private static BLBaseResult sendCode(String phone) {
            // This stub only checks that the number looks like a phone number and sends nothing,
            // whereas the SDK's call asks its cloud to send a verification code to the phone.
            return phone != null && phone.matches("\\+?\\d{5,15}")
                    ? new BLBaseResult() : new BLBaseResult().fail(BAD_INPUT, "not a phone number: " + phone);
        }

        public static BLBaseResult sendRegVCode(String phone, String countryCode) {
            return sendCode(phone);
        }

        public static BLBaseResult sendFastLoginVCode(String phone, String countryCode) {
            return sendCode(phone);
        }

        public static BLBaseResult sendRetrieveVCode(String phone) {
            return sendCode(phone);
        }

        public static synchronized BLGetUserInfoResult getUserInfo(List<String> userIds) {
            List<BLGetUserInfoResult.UserInfo> infos = new ArrayList<>();
            for (String id : userIds) {
                String[] user = users.get(id);
                if (user != null) {
                    infos.add(new BLGetUserInfoResult.UserInfo(user[ID], user[NICKNAME], user[ICON]));
                }
            }
            return new BLGetUserInfoResult(infos);
        }
    }

    /** An in-memory family cloud: the logged-in user's families, each with a version that every change renews. */
    public static final class Family {
        private static final Map<String, BLFamilyAllInfo> families = new LinkedHashMap<>();
        private static final Map<String, String> owners = new HashMap<>();
        private static int versions;

        private Family() {
        }

        /** The logged-in user's family with that id, or null. */
        private static BLFamilyAllInfo family(String familyId) {
            String user = Account.loginUserId();
            return user != null && user.equals(owners.get(familyId)) ? families.get(familyId) : null;
        }

        /** The result turned into a refusal when the family is unknown or the version is not current; null to go on. */
        private static <T extends BLBaseResult> T refusal(T result, String familyId, String version) {
            BLFamilyAllInfo family = family(familyId);
            if (family == null) {
                return result.fail(UNKNOWN_ID, "no family " + familyId);
            }
            if (!family.getFamilyInfo().getFamilyVersion().equals(version)) {
                return result.fail(STALE_VERSION, "family version " + version + " is not the current one");
            }
            return null;
        }

        private static String renew(BLFamilyAllInfo family) {
            family.getFamilyInfo().setFamilyVersion(String.valueOf(++versions));
            return family.getFamilyInfo().getFamilyVersion();
        }

        private static BLFamilyRoomInfo room(BLFamilyAllInfo family, String roomId) {
            for (BLFamilyRoomInfo room : family.getRoomInfos()) {
                if (room.getRoomId().equals(roomId)) {
                    return room;
                }
            }
            return null;
        }

        private static int module(BLFamilyAllInfo family, String moduleId) {
            for (int i = 0; i < family.getModuleInfos().size(); i++) {
                if (family.getModuleInfos().get(i).getModuleId().equals(moduleId)) {
                    return i;
                }
            }
            return -1;
        }

        /** A new family of the logged-in user, with the data file's default rooms. */
        public static synchronized BLFamilyInfoResult createDefaultFamily(String name, String country, String province, String city) {
            if (Account.loginUserId() == null) {
                return new BLFamilyInfoResult(null, null).fail(DENIED, "not logged in");
            }
            if (name == null || name.isEmpty()) {
                return new BLFamilyInfoResult(null, null).fail(BAD_INPUT, "a family needs a name");
            }
            BLFamilyInfo info = new BLFamilyInfo();
            info.setFamilyId(newId());
            info.setFamilyName(name);
            info.setFamilyCountry(country);
            info.setFamilyProvince(province);
            info.setFamilyCity(city);
            BLFamilyAllInfo family = new BLFamilyAllInfo(info);
            JSONArray rooms = data().optJSONArray("defaultRooms");
            for (int i = 0; i < rooms.length(); i++) {
                BLFamilyRoomInfo room = new BLFamilyRoomInfo();
                room.setRoomId(newId());
                room.setName(rooms.optJSONObject(i).optString("name"));
                room.setType(rooms.optJSONObject(i).optInt("type"));
                family.getRoomInfos().add(room);
            }
            renew(family);
            families.put(info.getFamilyId(), family);
            owners.put(info.getFamilyId(), Account.loginUserId());
            return new BLFamilyInfoResult(info, family.getRoomInfos());
        }

        public static synchronized BLFamilyBaseInfoListResult queryLoginUserFamilyBaseInfoList() {
            BLFamilyBaseInfoListResult result = new BLFamilyBaseInfoListResult();
            if (Account.loginUserId() == null) {
                return result.fail(DENIED, "not logged in");
            }
            for (String id : families.keySet()) {
                if (family(id) != null) {
                    result.getInfoList().add(new BLFamilyBaseInfo(families.get(id).getFamilyInfo()));
                }
            }
            return result;
        }

        public static synchronized BLAllFamilyInfoResult queryAllFamilyInfos(String[] familyIds) {
            List<BLFamilyAllInfo> infos = new ArrayList<>();
            for (String id : familyIds) {
                if (family(id) == null) {
                    return new BLAllFamilyInfoResult(null).fail(UNKNOWN_ID, "no family " + id);
                }
                infos.add(family(id));
            }
            return new BLAllFamilyInfoResult(infos);
        }

        /** Changes the fields that are given; a version, when given, must be the current one. */
        public static synchronized BLFamilyInfoResult modifyFamilyInfo(BLFamilyInfo info) {
            BLFamilyAllInfo family = family(info.getFamilyId());
            String version = info.getFamilyVersion() != null ? info.getFamilyVersion()
                    : family == null ? null : family.getFamilyInfo().getFamilyVersion();
            BLFamilyInfoResult refused = refusal(new BLFamilyInfoResult(null, null), info.getFamilyId(), version);
            if (refused != null) {
                return refused;
            }
            BLFamilyInfo kept = family.getFamilyInfo();
            if (info.getFamilyName() != null) {
                kept.setFamilyName(info.getFamilyName());
            }
            if (info.getFamilyIconPath() != null) {
                kept.setFamilyIconPath(info.getFamilyIconPath());
            }
            if (info.getFamilyCountry() != null) {
                kept.setFamilyCountry(info.getFamilyCountry());
            }
            if (info.getFamilyProvince() != null) {
                kept.setFamilyProvince(info.getFamilyProvince());
            }
            if (info.getFamilyCity() != null) {
                kept.setFamilyCity(info.getFamilyCity());
            }
            renew(family);
            return new BLFamilyInfoResult(kept, family.getRoomInfos());
        }

        public static synchronized BLBaseResult delFamily(String familyId, String version) {
            BLBaseResult refused = refusal(new BLBaseResult(), familyId, version);
            if (refused != null) {
                return refused;
            }
            families.remove(familyId);
            owners.remove(familyId);
            return new BLBaseResult();
        }

        /** Adds the module in one of the family's rooms and keeps the device (or sub-device) it names. */
        public static synchronized BLModuleControlResult addModuleToFamily(BLFamilyModuleInfo module, BLFamilyInfo familyInfo,
                                                                           BLFamilyDeviceInfo device, BLFamilyDeviceInfo subDevice) {
            BLModuleControlResult refused = refusal(new BLModuleControlResult(null, null), familyInfo.getFamilyId(), familyInfo.getFamilyVersion());
            if (refused != null) {
                return refused;
            }
            BLFamilyAllInfo family = family(familyInfo.getFamilyId());
            if (room(family, module.getRoomId()) == null) {
                return new BLModuleControlResult(null, null).fail(UNKNOWN_ID, "no room " + module.getRoomId());
            }
            module.setModuleId(newId());
            family.getModuleInfos().add(module);
            keep(family.getDeviceInfos(), device);
            keep(family.getSubDeviceInfos(), subDevice);
            return new BLModuleControlResult(renew(family), module.getModuleId());
        }

        /** Keeps the device record, in place of one with the same did and sub-device did. */
        private static void keep(List<BLFamilyDeviceInfo> list, BLFamilyDeviceInfo device) {
            if (device == null || device.getDid() == null) {
                return;
            }
            list.removeIf(d -> d.getDid().equals(device.getDid()) && String.valueOf(d.getsDid()).equals(String.valueOf(device.getsDid())));
            list.add(device);
        }

        public static synchronized BLModuleControlResult delModuleFromFamily(String moduleId, String familyId, String version) {
            BLModuleControlResult refused = refusal(new BLModuleControlResult(null, null), familyId, version);
            if (refused != null) {
                return refused;
            }
            BLFamilyAllInfo family = family(familyId);
            int index = module(family, moduleId);
            if (index < 0) {
                return new BLModuleControlResult(null, null).fail(UNKNOWN_ID, "no module " + moduleId);
            }
            family.getModuleInfos().remove(index);
            return new BLModuleControlResult(renew(family), moduleId);
        }

        public static synchronized BLModuleControlResult modifyModuleFromFamily(BLFamilyModuleInfo module, String familyId, String version) {
            BLModuleControlResult refused = refusal(new BLModuleControlResult(null, null), familyId, version);
            if (refused != null) {
                return refused;
            }
            BLFamilyAllInfo family = family(familyId);
            int index = module(family, module.getModuleId());
            if (index < 0 || room(family, module.getRoomId()) == null) {
                return new BLModuleControlResult(null, null).fail(UNKNOWN_ID, "no module " + module.getModuleId() + " in room " + module.getRoomId());
            }
            family.getModuleInfos().set(index, module);
            return new BLModuleControlResult(renew(family), module.getModuleId());
        }

        public static synchronized BLModuleControlResult moveModuleRoomFromFamily(String moduleId, String roomId, String familyId, String version) {
            BLModuleControlResult refused = refusal(new BLModuleControlResult(null, null), familyId, version);
            if (refused != null) {
                return refused;
            }
            BLFamilyAllInfo family = family(familyId);
            int index = module(family, moduleId);
            if (index < 0 || room(family, roomId) == null) {
                return new BLModuleControlResult(null, null).fail(UNKNOWN_ID, "no module " + moduleId + " or room " + roomId);
            }
            family.getModuleInfos().get(index).setRoomId(roomId);
            return new BLModuleControlResult(renew(family), moduleId);
        }

        /** Each room's action: "add" makes a new room, "modify" renames or retypes one, "del" removes one. */
        public static synchronized BLManageRoomResult manageFamilyRooms(String familyId, String version, List<BLFamilyRoomInfo> rooms) {
            BLManageRoomResult refused = refusal(new BLManageRoomResult(null), familyId, version);
            if (refused != null) {
                return refused;
            }
            BLFamilyAllInfo family = family(familyId);
            for (BLFamilyRoomInfo change : rooms) {
                BLFamilyRoomInfo room = change.getRoomId() == null ? null : room(family, change.getRoomId());
                if ("add".equals(change.getAction())) {
                    room = new BLFamilyRoomInfo();
                    room.setRoomId(newId());
                    family.getRoomInfos().add(room);
                } else if (room == null) {
                    return new BLManageRoomResult(null).fail(UNKNOWN_ID, "no room " + change.getRoomId());
                } else if ("del".equals(change.getAction())) {
                    family.getRoomInfos().remove(room);
                    continue;
                } else if (!"modify".equals(change.getAction())) {
                    return new BLManageRoomResult(null).fail(BAD_INPUT, "unknown room action " + change.getAction());
                }
                room.setName(change.getName());
                room.setType(change.getType());
            }
            return new BLManageRoomResult(renew(family));
        }

        /** Knows one path, "/family/list": the logged-in user's families with their versions. */
        public static synchronized String familyHttpPost(String urlPath, Map<String, String> head, String body) {
            if (!"/family/list".equals(urlPath)) {
                return reply(UNKNOWN_ID, "unknown path " + urlPath, null, null);
            }
            BLFamilyBaseInfoListResult list = queryLoginUserFamilyBaseInfoList();
            JSONArray families = new JSONArray();
            try {
                for (BLFamilyBaseInfo info : list.getInfoList()) {
                    families.put(new JSONObject().put("familyid", info.getFamilyInfo().getFamilyId())
                            .put("name", info.getFamilyInfo().getFamilyName())
                            .put("version", info.getFamilyInfo().getFamilyVersion()));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return reply(list.getStatus(), list.getMsg(), "familyList", families);
        }
    }

    /** The product catalogue: brands and products of the data file. */
    public static final class Product {
        private Product() {
        }

        /** Answers the brand and product list URLs, filtered by the posted categoryid (and brandname). */
        public static String productHttpPost(String urlPath, Map<String, String> head, String body) {
            JSONObject query;
            try {
                query = new JSONObject(body);
            } catch (JSONException e) {
                return reply(BAD_INPUT, "body is not JSON", null, null);
            }
            if (names(urlPath, BLApiUrls.APPManager.QUERY_BRADN_LIST())) {
                JSONArray brands = select(data().optJSONArray("productBrands"), "categoryid", query.optString("categoryid"));
                return reply(0, "success", "brandnamelist", brands);
            }
            if (names(urlPath, BLApiUrls.APPManager.QUERY_PRODUCT_LIST_BY_BRADN())) {
                JSONArray products = select(data().optJSONArray("products"), "categoryid", query.optString("categoryid"));
                return reply(0, "success", "productlist", select(products, "brandname", query.optString("brandname", null)));
            }
            return reply(UNKNOWN_ID, "unknown path " + urlPath, null, null);
        }
    }

    /** The IR catalogue: brands, set-top-box operators and channels, and code scripts of the data file. */
    public static final class IRCode {
        private IRCode() {
        }

        private static String downloadUrl(String script) {
            return "/download?name=" + script;
        }

        private static JSONObject provider(int locationId, int providerId) {
            JSONObject place = select(data().optJSONArray("stbPlaces"), "locateid", locationId).optJSONObject(0);
            return place == null ? null : select(place.optJSONArray("providers"), "providerid", providerId).optJSONObject(0);
        }

        /** The download infos of the brand's scripts, when the brand is of the type. */
        private static BLBaseBodyResult brandScripts(int type, int brandId, String keyName, boolean full) {
            JSONObject brand = select(data().optJSONArray("irBrands"), "brandid", brandId).optJSONObject(0);
            if (brand == null || brand.optInt("categoryid") != type) {
                return new BLBaseBodyResult(null).fail(UNKNOWN_ID, "no brand " + brandId + " of type " + type);
            }
            return downloadInfos(brand.optJSONArray("scripts"), keyName, full);
        }

        /** The download infos of the scripts: a name, a key (randkey or fixkey) and where to fetch it. */
        private static BLBaseBodyResult downloadInfos(JSONArray scripts, String keyName, boolean full) {
            JSONArray infos = new JSONArray();
            try {
                for (int i = 0; i < scripts.length(); i++) {
                    String name = scripts.optJSONObject(i) != null ? scripts.getJSONObject(i).getString("name") : scripts.getString(i);
                    String url = (full ? BLApiUrls.IRCode.URL_IRCOCE_BASE_() : "") + downloadUrl(name);
                    infos.put(new JSONObject().put("name", name).put(keyName, BLFileUtils.getFileKeyByUrlNew(url)).put("downloadurl", url));
                }
                return new BLBaseBodyResult(new JSONObject().put("downloadinfo", infos).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private static BLBaseBodyResult body(String key, Object value) {
            try {
                return new BLBaseBodyResult(new JSONObject().put(key, value).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        public static BLBaseBodyResult requestIRCodeDeviceBrands(int categoryId) {
            JSONArray brands = new JSONArray();
            JSONArray all = select(data().optJSONArray("irBrands"), "categoryid", categoryId);
            for (int i = 0; i < all.length(); i++) {
                try {
                    brands.put(new JSONObject().put("brandid", all.getJSONObject(i).getInt("brandid"))
                            .put("brand", all.getJSONObject(i).getString("brand")));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            return body("brand", brands);
        }

        public static BLBaseBodyResult requestSTBProvider(String country, String province, String city) {
            JSONArray places = select(select(select(data().optJSONArray("stbPlaces"), "country", country), "province", province), "city", city);
            JSONArray providers = new JSONArray();
            for (int i = 0; i < places.length(); i++) {
                JSONArray list = places.optJSONObject(i).optJSONArray("providers");
                for (int j = 0; j < list.length(); j++) {
                    try {
                        providers.put(new JSONObject().put("providerid", list.getJSONObject(j).getInt("providerid"))
                                .put("providername", list.getJSONObject(j).getString("providername"))
                                .put("locateid", places.getJSONObject(i).getInt("locateid")));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return body("providerlist", providers);
        }

        public static BLBaseBodyResult requestSTBChannelList(int locationId, int providerId) {
            JSONObject provider = provider(locationId, providerId);
            if (provider == null) {
                return new BLBaseBodyResult(null).fail(UNKNOWN_ID, "no operator " + providerId + " at " + locationId);
            }
            return body("tvchannel", provider.optJSONArray("channels"));
        }

        /** The operator's set-top-box scripts, of the brand unless brandId is -1. */
        public static BLBaseBodyResult requestSTBIRCodeScriptDownloadUrl(int locationId, int providerId, int brandId) {
            JSONObject provider = provider(locationId, providerId);
            if (provider == null) {
                return new BLBaseBodyResult(null).fail(UNKNOWN_ID, "no operator " + providerId + " at " + locationId);
            }
            return downloadInfos(select(provider.optJSONArray("scripts"), "brandid", brandId == -1 ? null : brandId), "randkey", true);
        }

        public static BLBaseBodyResult requestIRCodeScriptDownloadUrl(int type, int brandId) {
            return brandScripts(type, brandId, "randkey", true);
        }

        /** Like requestIRCodeScriptDownloadUrl, with a key named fixkey and URLs relative to the IR base. */
        public static BLBaseBodyResult requestIRCodeCloudScriptDownloadUrl(int type, int brandId) {
            return brandScripts(type, brandId, "fixkey", false);
        }

        /** Writes the script that the URL's name parameter names to the path. */
        public static BLBaseResult downloadIRCodeScript(String url, String path, String key) {
            String name = null;
            for (String part : url.split("[?&]")) {
                if (part.startsWith("name=")) {
                    name = part.substring(5);
                }
            }
            JSONObject script = name == null ? null : data().optJSONObject("irScripts").optJSONObject(name);
            if (script == null) {
                return new BLBaseResult().fail(UNKNOWN_ID, "no script at " + url);
            }
            try {
                File file = new File(path);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), script.toString().getBytes(StandardCharsets.UTF_8));
                return new BLBaseResult();
            } catch (IOException e) {
                return new BLBaseResult().fail(BAD_INPUT, "cannot write " + path + ": " + e.getMessage());
            }
        }

        /** Knows one path, "/ircode/brand/list": the brands of the posted categoryid. */
        public static String commonIRCodeHttpPost(String urlPath, Map<String, String> head, String body) {
            if (!names(urlPath, BLApiUrls.IRCode.URL_IRCOCE_BASE_() + "/brand/list")) {
                return reply(UNKNOWN_ID, "unknown path " + urlPath, null, null);
            }
            try {
                BLBaseBodyResult brands = requestIRCodeDeviceBrands(new JSONObject(body).getInt("categoryid"));
                return reply(0, "success", "brand", new JSONObject(brands.getResponseBody()).getJSONArray("brand"));
            } catch (JSONException e) {
                return reply(BAD_INPUT, "body needs a categoryid", null, null);
            }
        }
    }
}
