// Stand-in for the outside device SDK: the family cloud's full records of some families.
package cn.com.broadlink.sdk.result.family;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.param.family.BLFamilyAllInfo;

import java.util.List;

public class BLAllFamilyInfoResult extends BLBaseResult {
    private final List<BLFamilyAllInfo> allInfos;

    public BLAllFamilyInfoResult(List<BLFamilyAllInfo> allInfos) {
        this.allInfos = allInfos;
    }

    public List<BLFamilyAllInfo> getAllInfos() {
        return allInfos;
    }
}
