// Stand-in for the outside device SDK: a family and its rooms.
package cn.com.broadlink.sdk.result.family;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.param.family.BLFamilyInfo;
import cn.com.broadlink.sdk.param.family.BLFamilyRoomInfo;

import java.util.List;

public class BLFamilyInfoResult extends BLBaseResult {
    private final BLFamilyInfo familyInfo;
    private final List<BLFamilyRoomInfo> roomInfos;

    public BLFamilyInfoResult(BLFamilyInfo familyInfo, List<BLFamilyRoomInfo> roomInfos) {
        this.familyInfo = familyInfo;
        this.roomInfos = roomInfos;
    }

    public BLFamilyInfo getFamilyInfo() {
        return familyInfo;
    }

    public List<BLFamilyRoomInfo> getRoomInfos() {
        return roomInfos;
    }
}
