/*
 * Turns timer command names plus JSON arguments into cloud timer calls and returns each outcome as
 * a ResponseHelper response string. handleCommand dispatches by name. Create and update take a job
 * object; when the caller leaves out the action's license, it is filled in from the appKey stored
 * by init, and the job is sent with the current family id from FamilyRequestHandler. Delete and
 * history calls work from a jobId. A null SDK result is returned as null, while missing required
 * inputs give -3002.
 */
package cn.com.broadlink.blletasync;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdkcloud.BLCloudTimer;
import cn.com.broadlink.sdkcloud.Result.BLCloudTimerResult;
import cn.com.broadlink.sdkcloud.Result.BLCouldTimerQueryResult;

import java.util.HashMap;

import org.json.JSONObject;

public final class TimerHandler {
    String appKey;

    String appSecret;

    private static TimerHandler instance = null;

    private TimerHandler() {

    }

    /**
     * Creates the single instance on the first call while holding the class lock; later calls get
     * the same object.
     */
    public static TimerHandler getInstance() {
        synchronized (TimerHandler.class) {
            if (instance == null) {
                instance = new TimerHandler();
            }
        }

        return instance;
    }

    /**
     * Initialises the cloud timer SDK and stores the key pair. appKey later fills in a missing
     * action license in addTimer and updateTimer, so init must run before those calls for that
     * default to be non-null.
     */
    private void init(String appKey, String appSecret) {
        BLCloudTimer.init(appKey, appSecret);
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    /**
     * queryTimer returns null without any cloud call, and an unknown name yields -3007.
     */
    private String handleCommand(String cmd, JSONObject data) throws Exception {
        if (cmd.equals("createTimer")) {
            return addTimer(data);
        } else if (cmd.equals("updateTimer")) {
            return updateTimer(data);
        } else if (cmd.equals("deleteTimer")) {
            return deleteTimer(data);
        } else if (cmd.equals("queryTimer")) {
            return null;
        } else if (cmd.equals("queryTimerHistory")) {
            return queryTimerHistory(data);
        } else {
            return ResponseHelper.buildStatusResponse(-3007); // api not exist
        }
    }

    /**
     * familyId is passed through without a null check. A job without an "action" object gets
     * -3002.
     */
    private String addTimer(JSONObject data) throws Exception {
        String familyId = FamilyRequestHandler.getInstance().familyId;
        String name = data.optString("name", null);
        JSONObject job = data.optJSONObject("job");
        if (name != null && job != null && job.optJSONObject("action") != null) {
            JSONObject action = job.optJSONObject("action");
            // The job's action object is changed in place, so the caller's data also gains the
            // license.
            String licenseID = action.optString("license", null);
            if (licenseID == null) {
                action.put("license", appKey);
            }
            BLCloudTimerResult result = BLCloudTimer.addCloudTimer(job, familyId);
            if (result != null) {
                if (result.succeed()) {
                    HashMap<String, Object> resultMap = new HashMap<String, Object>();
                    resultMap.put("msg", result.getMsg());
                    resultMap.put("jobId", result.getJobId());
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
     * Writes jobId into the job as jobid and also passes it as a separate argument. On success,
     * the response carries only msg.
     */
    private String updateTimer(JSONObject data) throws Exception {
        String familyId = FamilyRequestHandler.getInstance().familyId;
        String jobId = data.optString("jobId", null);
        JSONObject job = data.optJSONObject("job");
        if (jobId != null && job != null && job.optJSONObject("action") != null) {

            JSONObject action = job.optJSONObject("action");
            // As in addTimer, the license is added to the caller's own action object.
            String licenseID = action.optString("license", null);
            if (licenseID == null) {
                action.put("license", appKey);
            }

            job.put("jobid", jobId);
            BLCloudTimerResult result = BLCloudTimer.modifyCloudTimer(job, jobId, familyId);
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

    static String deleteTimer(JSONObject data) throws Exception {
        String familyId = FamilyRequestHandler.getInstance().familyId;
        String jobId = data.optString("jobId", null);
        // optInt gives 0 when actionType is absent or not numeric, and that 0 is passed on to
        // delCloudTimer.
        int actionType = data.optInt("actionType");
        if (jobId != null) {
            BLBaseResult result = BLCloudTimer.delCloudTimer(jobId, actionType, familyId);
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

    static String queryTimerHistory(JSONObject data) throws Exception {
        String familyId = FamilyRequestHandler.getInstance().familyId;
        String jobId = data.optString("jobId", null);
        int actionType = data.optInt("actionType");
        if (jobId != null) {
            // An actionType of 0, which is also what a missing value reads as, is rejected with
            // -3002. Any other value only allows the call to go ahead and is not sent.
            if (actionType == 0) {
                return ResponseHelper.buildStatusResponse(-3002);
            } else {
                BLCouldTimerQueryResult result = BLCloudTimer.querySceneCloudTimers(jobId, familyId);
                // Unlike the other calls, a failed result still returns msg along with the SDK
                // status. data is added only on success and only when the time array is non-null.
                if (result != null) {
                    HashMap<String, Object> resultMap = new HashMap<String, Object>();
                    resultMap.put("msg", result.getMsg());
                    if (result.succeed()) {
                        if (result.getTimeArray() != null) {
                            resultMap.put("data", result.getTimeArray());
                        }
                    }
                    return ResponseHelper.buildResponse(result.getStatus(), resultMap);
                } else {
                    return null;
                }
            }
        } else {
            return ResponseHelper.buildStatusResponse(-3002);
        }
    }
}
