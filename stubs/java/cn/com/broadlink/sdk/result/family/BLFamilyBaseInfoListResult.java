// Stand-in for the outside device SDK: the families of the logged-in user.
package cn.com.broadlink.sdk.result.family;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.param.family.BLFamilyBaseInfo;

import java.util.ArrayList;
import java.util.List;

public class BLFamilyBaseInfoListResult extends BLBaseResult {
    private final List<BLFamilyBaseInfo> infoList = new ArrayList<>();

    public List<BLFamilyBaseInfo> getInfoList() {
        return infoList;
    }
}
