// Stand-in for the outside device SDK: the cloud linkage service, in-memory linkage rules per family.
package cn.com.broadlink.sdkcloud;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdkcloud.Result.BLCloudLinkageDataResult;
import cn.com.broadlink.sdkcloud.Result.BLLinkageInfoResult;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BLCloudLinkage {
    private static final Map<String, Map<String, JSONObject>> linkages = new HashMap<>();
    private static String appKey;

    private BLCloudLinkage() {
    }

    public static synchronized void init(String key, String secret) {
        appKey = key;
    }

    /** Why the family can't be served, or null. */
    private static String refusal(String familyId) {
        return appKey == null ? "linkage service not initialised" : familyId == null ? "no family" : null;
    }

    /** Stores the rule under a new ruleid, or in place of the rule with the ruleid it names. */
    public static synchronized BLLinkageInfoResult addCloudLinkage(JSONObject linkage, String familyId) {
        String ruleId = linkage.optString("ruleid", null);
        if (refusal(familyId) != null) {
            return new BLLinkageInfoResult(ruleId).fail(-1000, refusal(familyId));
        }
        Map<String, JSONObject> family = linkages.computeIfAbsent(familyId, k -> new LinkedHashMap<>());
        if (ruleId != null && !family.containsKey(ruleId)) {
            return new BLLinkageInfoResult(ruleId).fail(-1001, "no rule " + ruleId);
        }
        try {
            JSONObject rule = new JSONObject(linkage.toString());
            if (ruleId == null) {
                ruleId = UUID.randomUUID().toString().replace("-", "");
                rule.put("ruleid", ruleId);
            }
            // The rule is only stored in this map. Nothing in this stub ever evaluates it, unlike
            // the cloud linkage service, which runs a rule's actions when its trigger condition is
            // met.
            family.put(ruleId, rule);
            return new BLLinkageInfoResult(ruleId);
        } catch (JSONException e) {
            return new BLLinkageInfoResult(ruleId).fail(-1000, e.getMessage());
        }
    }

    public static synchronized BLBaseResult delCloudLinkage(String ruleId, String familyId) {
        if (refusal(familyId) != null) {
            return new BLBaseResult().fail(-1000, refusal(familyId));
        }
        Map<String, JSONObject> family = linkages.get(familyId);
        if (family == null || family.remove(ruleId) == null) {
            return new BLBaseResult().fail(-1001, "no rule " + ruleId);
        }
        return new BLBaseResult();
    }

    /** The family's rules as stored, each moduleid list shown as characteristicinfo.moduleinfo[{moduleid}]. */
    public static synchronized BLCloudLinkageDataResult queryCloudLinkageInfo(String familyId) {
        if (refusal(familyId) != null) {
            return new BLCloudLinkageDataResult(null).fail(-1000, refusal(familyId));
        }
        JSONArray array = new JSONArray();
        try {
            for (JSONObject stored : linkages.getOrDefault(familyId, new HashMap<>()).values()) {
                JSONObject rule = new JSONObject(stored.toString());
                JSONArray ids = (JSONArray) rule.remove("moduleid");
                JSONArray moduleInfo = new JSONArray();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    moduleInfo.put(new JSONObject().put("moduleid", ids.get(i)));
                }
                JSONObject info = rule.optJSONObject("characteristicinfo");
                rule.put("characteristicinfo", (info == null ? new JSONObject() : info).put("moduleinfo", moduleInfo));
                array.put(rule);
            }
        } catch (JSONException e) {
            return new BLCloudLinkageDataResult(null).fail(-1000, e.getMessage());
        }
        return new BLCloudLinkageDataResult(array);
    }
}
