// Stand-in for the outside device SDK: a family's cloud linkages.
package cn.com.broadlink.sdkcloud.Result;

import cn.com.broadlink.base.BLBaseResult;

import org.json.JSONArray;

public class BLCloudLinkageDataResult extends BLBaseResult {
    private final JSONArray linkageArray;

    public BLCloudLinkageDataResult(JSONArray linkageArray) {
        this.linkageArray = linkageArray;
    }

    public JSONArray getLinkageArray() {
        return linkageArray;
    }
}
