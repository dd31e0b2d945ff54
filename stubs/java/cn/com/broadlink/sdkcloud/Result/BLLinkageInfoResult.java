// Stand-in for the outside device SDK: the cloud linkage service's answer with the rule's id.
package cn.com.broadlink.sdkcloud.Result;

import cn.com.broadlink.base.BLBaseResult;

public class BLLinkageInfoResult extends BLBaseResult {
    private final String ruleId;

    public BLLinkageInfoResult(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleId() {
        return ruleId;
    }
}
