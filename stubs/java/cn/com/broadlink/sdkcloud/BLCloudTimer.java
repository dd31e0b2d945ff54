// Stand-in for the outside device SDK: the cloud timer service, an in-memory store per family.
package cn.com.broadlink.sdkcloud;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdkcloud.Result.BLCloudTimerResult;
import cn.com.broadlink.sdkcloud.Result.BLCouldTimerQueryResult;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BLCloudTimer {
    private static final Map<String, Map<String, JSONObject>> timers = new HashMap<>();
    private static String appKey;

    private BLCloudTimer() {
    }

    public static synchronized void init(String key, String secret) {
        appKey = key;
    }

    /** The family's timers, or null (with the refusal set on the result) before init or without a family. */
    private static Map<String, JSONObject> family(String familyId, BLBaseResult result) {
        if (appKey == null) {
            result.fail(-1003, "timer service not initialised");
            return null;
        }
        if (familyId == null) {
            result.fail(-1000, "no family");
            return null;
        }
        return timers.computeIfAbsent(familyId, k -> new HashMap<>());
    }

    private static JSONObject copy(JSONObject job) throws JSONException {
        return new JSONObject(job.toString());
    }

    public static synchronized BLCloudTimerResult addCloudTimer(JSONObject job, String familyId) {
        String jobId = UUID.randomUUID().toString().replace("-", "");
        BLCloudTimerResult result = new BLCloudTimerResult(jobId);
        Map<String, JSONObject> family = family(familyId, result);
        try {
            if (family != null) {
                family.put(jobId, copy(job));
            }
            return result;
        } catch (JSONException e) {
            return result.fail(-1000, e.getMessage());
        }
    }

    public static synchronized BLCloudTimerResult modifyCloudTimer(JSONObject job, String jobId, String familyId) {
        BLCloudTimerResult result = new BLCloudTimerResult(jobId);
        Map<String, JSONObject> family = family(familyId, result);
        try {
            if (family != null && family.containsKey(jobId)) {
                family.put(jobId, copy(job));
            } else if (family != null) {
                result.fail(-1001, "no timer " + jobId);
            }
            return result;
        } catch (JSONException e) {
            return result.fail(-1000, e.getMessage());
        }
    }

    public static synchronized BLBaseResult delCloudTimer(String jobId, int actionType, String familyId) {
        BLBaseResult result = new BLBaseResult();
        Map<String, JSONObject> family = family(familyId, result);
        if (family != null && family.remove(jobId) == null) {
            result.fail(-1001, "no timer " + jobId);
        }
        return result;
    }

    /** No timer has run yet in the stand-in, so a known timer's history is empty. */
    public static synchronized BLCouldTimerQueryResult querySceneCloudTimers(String jobId, String familyId) {
        BLCouldTimerQueryResult result = new BLCouldTimerQueryResult(new JSONArray());
        Map<String, JSONObject> family = family(familyId, result);
        if (family != null && !family.containsKey(jobId)) {
            result.fail(-1001, "no timer " + jobId);
        }
        return result;
    }
}
