/*
 * Translates between the job JSON used by callers and the cloud linkage JSON used by
 * BLCloudLinkage, and runs create, update, delete and query requests for the family whose id is
 * read from FamilyRequestHandler's singleton at each call. Requests arrive through handleRequest
 * by action name or through the per-action methods, which repeat the same steps. Create and update
 * both build the cloud object with buildCloudLinkage and submit it with addCloudLinkage, while
 * queryJobs maps each returned linkage back with toJobJson. Replies become response strings
 * through ResponseHelper, with status -3002 when input is missing or unusable.
 */
package cn.com.broadlink.blletasync;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdkcloud.BLCloudLinkage;
import cn.com.broadlink.sdkcloud.Result.BLCloudLinkageDataResult;
import cn.com.broadlink.sdkcloud.Result.BLLinkageInfoResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LinkageJobs {
    /**
     * Created lazily by getInstance and shared afterwards; the class keeps no other static state.
     */
    private static LinkageJobs instance;
    String appKey;
    String appSecret;

    private LinkageJobs() {
    }

    /**
     * Creation happens under the class lock, so concurrent first calls share one instance; later
     * calls find instance set and return it.
     */
    public static LinkageJobs getInstance() {
        synchronized (LinkageJobs.class) {
            if (instance == null) {
                instance = new LinkageJobs();
            }
        }
        return instance;
    }

    /**
     * Stores the credentials and passes them to BLCloudLinkage.init; these fields are set nowhere
     * else, and nothing in this class calls this method.
     */
    private void init(String key, String secret) {
        this.appKey = key;
        this.appSecret = secret;
        BLCloudLinkage.init(this.appKey, this.appSecret);
    }

    /**
     * Matches the action name exactly and case-sensitively; a null action throws
     * NullPointerException. Unknown names fall through to status -3007, while "queryJobHistory"
     * returns null. Each cloud branch also returns null when the SDK gives back a null result, so
     * callers must handle a null string.
     */
    private static String handleRequest(String action, JSONObject body) throws Exception {
        if (action.equals("createJob")) {
            // familyId may be null; buildCloudLinkage then leaves out "familyid", but the null is
            // still passed to the SDK call.
            String familyId = FamilyRequestHandler.getInstance().familyId;
            JSONObject job = body.optJSONObject("job");
            if (job == null) {
                return ResponseHelper.buildStatusResponse(-3002);
            }
            // Null here means the job lacked an event or action object, or its action type was not
            // 1.
            JSONObject cloudLinkage = buildCloudLinkage(job, familyId);
            if (cloudLinkage == null) {
                return ResponseHelper.buildStatusResponse(-3002);
            }
            BLLinkageInfoResult addCloudLinkage = BLCloudLinkage.addCloudLinkage(cloudLinkage, familyId);
            if (addCloudLinkage != null) {
                // On success the response carries the cloud message and the rule id under "jobId";
                // on failure only the cloud status is returned.
                if (addCloudLinkage.succeed()) {
                    Map result = new HashMap();
                    result.put("msg", addCloudLinkage.getMsg());
                    result.put("jobId", addCloudLinkage.getRuleId());
                    return ResponseHelper.buildResponse(addCloudLinkage.getStatus(), result);
                }
                return ResponseHelper.buildStatusResponse(addCloudLinkage.getStatus());
            }
            return null;
        } else if (action.equals("updateJob")) {
            String familyId = FamilyRequestHandler.getInstance().familyId;
            JSONObject job = body.optJSONObject("job");
            if (job == null) {
                return ResponseHelper.buildStatusResponse(-3002);
            }
            JSONObject cloudLinkage = buildCloudLinkage(job, familyId);
            if (cloudLinkage == null) {
                return ResponseHelper.buildStatusResponse(-3002);
            }
            BLLinkageInfoResult addCloudLinkage = BLCloudLinkage.addCloudLinkage(cloudLinkage, familyId);
            if (addCloudLinkage != null) {
                if (addCloudLinkage.succeed()) {
                    Map result = new HashMap();
                    result.put("msg", addCloudLinkage.getMsg());
                    result.put("jobId", addCloudLinkage.getRuleId());
                    return ResponseHelper.buildResponse(addCloudLinkage.getStatus(), result);
                }
                return ResponseHelper.buildStatusResponse(addCloudLinkage.getStatus());
            }
            return null;
        } else if (action.equals("deleteJob")) {
            String familyId = FamilyRequestHandler.getInstance().familyId;
            // With a null fallback, a missing key gives null and status -3002; an empty string is
            // still passed on to the cloud.
            String jobId = body.optString("jobId", null);
            if (jobId == null) {
                return ResponseHelper.buildStatusResponse(-3002);
            }
            BLBaseResult delCloudLinkage = BLCloudLinkage.delCloudLinkage(jobId, familyId);
            if (delCloudLinkage != null) {
                if (delCloudLinkage.succeed()) {
                    Map result = new HashMap();
                    result.put("msg", delCloudLinkage.getMsg());
                    return ResponseHelper.buildResponse(delCloudLinkage.getStatus(), result);
                }
                return ResponseHelper.buildStatusResponse(delCloudLinkage.getStatus());
            }
            return null;
        } else if (action.equals("queryJob")) {
            // Needs no body; the family id is read inside queryJobs.
            return queryJobs();
        } else {
            if (action.equals("queryJobHistory")) {
                return null;
            }
        }
        // Reached only by action names that match no branch.
        return ResponseHelper.buildStatusResponse(-3007);
    }

    /**
     * Same flow as the createJob branch of handleRequest: check for a "job" object, convert it,
     * submit it, then map the SDK result to a response or return null.
     */
    private static String addJob(JSONObject body) throws Exception {
        String familyId = FamilyRequestHandler.getInstance().familyId;
        JSONObject job = body.optJSONObject("job");
        if (job == null) {
            return ResponseHelper.buildStatusResponse(-3002);
        }
        JSONObject cloudLinkage = buildCloudLinkage(job, familyId);
        if (cloudLinkage == null) {
            return ResponseHelper.buildStatusResponse(-3002);
        }
        BLLinkageInfoResult addCloudLinkage = BLCloudLinkage.addCloudLinkage(cloudLinkage, familyId);
        if (addCloudLinkage != null) {
            if (addCloudLinkage.succeed()) {
                Map result = new HashMap();
                result.put("msg", addCloudLinkage.getMsg());
                result.put("jobId", addCloudLinkage.getRuleId());
                return ResponseHelper.buildResponse(addCloudLinkage.getStatus(), result);
            }
            return ResponseHelper.buildStatusResponse(addCloudLinkage.getStatus());
        }
        return null;
    }

    /**
     * Same steps as addJob; a "jobId" inside the job becomes "ruleid" in the submitted linkage,
     * which is what sets this apart from a create.
     */
    private static String updateJob(JSONObject body) throws Exception {
        String familyId = FamilyRequestHandler.getInstance().familyId;
        JSONObject job = body.optJSONObject("job");
        if (job == null) {
            return ResponseHelper.buildStatusResponse(-3002);
        }
        JSONObject cloudLinkage = buildCloudLinkage(job, familyId);
        if (cloudLinkage == null) {
            return ResponseHelper.buildStatusResponse(-3002);
        }
        BLLinkageInfoResult addCloudLinkage = BLCloudLinkage.addCloudLinkage(cloudLinkage, familyId);
        if (addCloudLinkage != null) {
            if (addCloudLinkage.succeed()) {
                Map result = new HashMap();
                result.put("msg", addCloudLinkage.getMsg());
                result.put("jobId", addCloudLinkage.getRuleId());
                return ResponseHelper.buildResponse(addCloudLinkage.getStatus(), result);
            }
            return ResponseHelper.buildStatusResponse(addCloudLinkage.getStatus());
        }
        return null;
    }

    /**
     * Deletes one linkage by the caller's "jobId" within the current family; success adds only the
     * cloud message, with no id echoed back.
     */
    static String deleteJob(JSONObject body) throws Exception {
        String familyId = FamilyRequestHandler.getInstance().familyId;
        String jobId = body.optString("jobId", null);
        if (jobId == null) {
            return ResponseHelper.buildStatusResponse(-3002);
        }
        BLBaseResult delCloudLinkage = BLCloudLinkage.delCloudLinkage(jobId, familyId);
        if (delCloudLinkage != null) {
            if (delCloudLinkage.succeed()) {
                Map result = new HashMap();
                result.put("msg", delCloudLinkage.getMsg());
                return ResponseHelper.buildResponse(delCloudLinkage.getStatus(), result);
            }
            return ResponseHelper.buildStatusResponse(delCloudLinkage.getStatus());
        }
        return null;
    }

    /**
     * Fetches all linkages of the current family and converts each with toJobJson. The "job" key
     * is added only when the returned array holds at least one entry, so an empty family yields a
     * response with just "msg".
     */
    static String queryJobs() throws Exception {
        BLCloudLinkageDataResult queryCloudLinkageInfo = BLCloudLinkage.queryCloudLinkageInfo(FamilyRequestHandler.getInstance().familyId);
        if (queryCloudLinkageInfo != null) {
            if (queryCloudLinkageInfo.succeed()) {
                Map result = new HashMap();
                result.put("msg", queryCloudLinkageInfo.getMsg());
                JSONArray linkageArray = queryCloudLinkageInfo.getLinkageArray();
                if (linkageArray != null && linkageArray.length() > 0) {
                    JSONArray jobs = new JSONArray();
                    for (int i = 0; i < linkageArray.length(); i++) {
                        jobs.put(toJobJson(linkageArray.getJSONObject(i)));
                    }
                    result.put("job", jobs);
                }
                return ResponseHelper.buildResponse(queryCloudLinkageInfo.getStatus(), result);
            }
            return ResponseHelper.buildStatusResponse(queryCloudLinkageInfo.getStatus());
        }
        return null;
    }

    /**
     * Reverses buildCloudLinkage's mapping for one cloud linkage. String keys missing in the cloud
     * object are left out, while numeric fields read with optInt default to 0. "event" is always
     * added when "characteristicinfo" exists, even if it ends up empty.
     */
    private static JSONObject toJobJson(JSONObject linkage) throws Exception {
        String changeType;
        JSONObject jobJson = new JSONObject();
        String value = linkage.optString("rulename", null);
        if (value != null) {
            jobJson.put("name", value);
        }
        value = linkage.optString("ruleid", null);
        if (value != null) {
            jobJson.put("jobId", value);
        }
        JSONObject info = linkage.optJSONObject("characteristicinfo");
        if (info != null) {
            JSONObject event = new JSONObject();
            JSONObject conditionsInfo = info.optJSONObject("conditionsinfo");
            if (conditionsInfo != null) {
                JSONArray datetime = conditionsInfo.optJSONArray("datetime");
                // Only the first datetime entry is read, matching buildCloudLinkage, which writes
                // validTimeRange as a one-element array.
                if (datetime != null && datetime.length() > 0) {
                    event.put("validTimeRange", datetime.getJSONObject(0));
                }
                JSONArray property = conditionsInfo.optJSONArray("property");
                if (property != null && property.length() > 0) {
                    JSONArray requiredRelatedDeviceStatus = new JSONArray();
                    for (int i = 0; i < property.length(); i++) {
                        JSONObject cloudProperty = property.getJSONObject(i);
                        JSONObject deviceStatus = new JSONObject();
                        value = cloudProperty.optString("idev_did", null);
                        if (value != null) {
                            deviceStatus.put("did", value);
                        }
                        value = cloudProperty.optString("ikey", null);
                        if (value != null) {
                            deviceStatus.put("attribute", value);
                        }
                        // optInt gives 0 when "ref_value" is absent or not numeric, so a missing
                        // value is indistinguishable from a real 0.
                        deviceStatus.put("attributeValue", cloudProperty.optInt("ref_value"));
                        requiredRelatedDeviceStatus.put(deviceStatus);
                    }
                    event.put("requiredRelatedDeviceStatus", requiredRelatedDeviceStatus);
                }
            }
            JSONArray events = info.optJSONArray("events");
            if (events != null && events.length() > 0) {
                JSONArray triggers = new JSONArray();
                for (int i = 0; i < events.length(); i++) {
                    JSONObject cloudEvent = events.getJSONObject(i);
                    JSONObject trigger = new JSONObject();
                    value = cloudEvent.optString("idev_did", null);
                    if (value != null) {
                        trigger.put("did", value);
                    }
                    value = cloudEvent.optString("dev_name", null);
                    if (value != null) {
                        trigger.put("deviceName", value);
                    }
                    value = cloudEvent.optString("ikey", null);
                    if (value != null) {
                        trigger.put("attribute", value);
                    }
                    value = cloudEvent.optString("ref_value_name", null);
                    if (value != null) {
                        trigger.put("attributeValueName", value);
                    }
                    trigger.put("attributeValue", cloudEvent.optInt("ref_value"));
                    trigger.put("attributeHoldTime", cloudEvent.optInt("keeptime"));
                    // Codes 1 to 3 map back to the names buildCloudLinkage accepts; 0 or any other
                    // code gives an empty string. For example, trend_type 2 becomes
                    // "changedDownTo".
                    switch (cloudEvent.optInt("trend_type")) {
                        case 1:
                            changeType = "changedUpTo";
                            break;
                        case 2:
                            changeType = "changedDownTo";
                            break;
                        case 3:
                            changeType = "changedTo";
                            break;
                        default:
                            changeType = "";
                            break;
                    }
                    trigger.put("attributeChangeType", changeType);
                    triggers.put(trigger);
                }
                event.put("triggers", triggers);
            }
            jobJson.put("event", event);
            // Only the first module entry is turned into an action, with its "moduleid" as the
            // scene id ("" when absent); type 1 is the only action type buildCloudLinkage
            // converts.
            JSONArray moduleInfo = info.optJSONArray("moduleinfo");
            if (moduleInfo != null && moduleInfo.length() > 0) {
                String sceneId = moduleInfo.getJSONObject(0).optString("moduleid");
                JSONObject action = new JSONObject();
                action.put("type", 1);
                action.put("sceneId", sceneId);
                jobJson.put("action", action);
            }
        }
        return jobJson;
    }

    /**
     * Returns null unless the job has both "event" and "action" objects and the action type is 1.
     * "name" and "jobId" are optional and copied only when present; familyId is also optional.
     */
    static JSONObject buildCloudLinkage(JSONObject job, String familyId) throws Exception {
        int trendType;
        String name = job.optString("name", null);
        String jobId = job.optString("jobId", null);
        JSONObject event = job.optJSONObject("event");
        JSONObject action = job.optJSONObject("action");
        if (event == null || action == null) {
            return null;
        }
        JSONObject linkage = new JSONObject();
        if (familyId != null) {
            linkage.put("familyid", familyId);
        }
        if (name != null) {
            linkage.put("rulename", name);
        }
        if (jobId != null) {
            linkage.put("ruleid", jobId);
        }
        // These three constants are written for every linkage whatever the input; toJobJson does
        // not read them back.
        linkage.put("ruletype", 1);
        linkage.put("enable", 0);
        linkage.put("delay", 2);
        // optInt gives 0 when "type" is missing, which fails the check below, so the method
        // returns null.
        int actionType = action.optInt("type");
        if (actionType == 1) {
            // The scene id is wrapped in a one-element array, since "moduleid" holds a list.
            String sceneId = action.optString("sceneId", null);
            JSONArray sceneIds = new JSONArray();
            sceneIds.put(sceneId);
            linkage.put("moduleid", sceneIds);
            JSONObject characteristicInfo = new JSONObject();
            JSONObject condition = new JSONObject();
            // A valid time range is stored as a one-element "datetime" array, the only entry
            // toJobJson reads back.
            JSONObject validTimeRange = event.optJSONObject("validTimeRange");
            if (validTimeRange != null) {
                condition.put("datetime", new JSONArray().put(validTimeRange));
            }
            JSONArray deviceStatuses = event.optJSONArray("requiredRelatedDeviceStatus");
            if (deviceStatuses != null && deviceStatuses.length() > 0) {
                JSONArray properties = new JSONArray();
                for (int i = 0; i < deviceStatuses.length(); i++) {
                    JSONObject deviceStatus = deviceStatuses.getJSONObject(i);
                    String did = deviceStatus.optString("did", null);
                    String attribute = deviceStatus.optString("attribute", null);
                    // Missing or non-numeric values become 0.
                    int attributeValue = deviceStatus.optInt("attributeValue");
                    JSONObject property = new JSONObject();
                    // With org.json, putting a null value removes the key, so a status without
                    // "did" or "attribute" simply lacks "idev_did" or "ikey".
                    property.put("idev_did", did);
                    property.put("ikey", attribute);
                    property.put("ref_value", attributeValue);
                    properties.put(property);
                }
                condition.put("property", properties);
            }
            // "conditionsinfo" is always written, as an empty object when there is neither a time
            // range nor any device status.
            characteristicInfo.put("conditionsinfo", condition);
            JSONArray triggers = event.optJSONArray("triggers");
            if (triggers != null && triggers.length() > 0) {
                JSONArray events = new JSONArray();
                for (int i = 0; i < triggers.length(); i++) {
                    JSONObject trigger = triggers.getJSONObject(i);
                    String did = trigger.optString("did", null);
                    String deviceName = trigger.optString("deviceName", null);
                    String attribute = trigger.optString("attribute", null);
                    int attributeValue = trigger.optInt("attributeValue");
                    String attributeValueName = trigger.optString("attributeValueName", null);
                    // The empty-string fallback keeps the equalsIgnoreCase checks below from
                    // receiving null when the key is absent.
                    String attributeChangeType = trigger.optString("attributeChangeType", "");
                    int attributeHoldTime = trigger.optInt("attributeHoldTime");
                    JSONObject cloudEvent = new JSONObject();
                    cloudEvent.put("idev_did", did);
                    cloudEvent.put("dev_name", deviceName);
                    cloudEvent.put("ikey", attribute);
                    cloudEvent.put("ref_value", attributeValue);
                    cloudEvent.put("keeptime", attributeHoldTime);
                    cloudEvent.put("ref_value_name", attributeValueName);
                    // Change type names are matched ignoring case, and names that are missing or
                    // not recognised give 0. For example, "CHANGEDTO" becomes 3, and toJobJson
                    // later reads it back as "changedTo".
                    trendType = 0;
                    if (attributeChangeType.equalsIgnoreCase("changedUpTo")) {
                        trendType = 1;
                    } else if (attributeChangeType.equalsIgnoreCase("changedDownTo")) {
                        trendType = 2;
                    } else if (attributeChangeType.equalsIgnoreCase("changedTo")) {
                        trendType = 3;
                    }
                    cloudEvent.put("trend_type", trendType);
                    // Every event built here gets type 0.
                    cloudEvent.put("type", 0);
                    events.put(cloudEvent);
                }
                characteristicInfo.put("events", events);
            }
            linkage.put("characteristicinfo", characteristicInfo);
            return linkage;
        }
        // Any action type other than 1 ends here; callers report this null as status -3002.
        return null;
    }
}
