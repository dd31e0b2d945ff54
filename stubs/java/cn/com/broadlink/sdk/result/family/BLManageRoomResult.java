// Stand-in for the outside device SDK: a family's version after a room change.
package cn.com.broadlink.sdk.result.family;

import cn.com.broadlink.base.BLBaseResult;

public class BLManageRoomResult extends BLBaseResult {
    private final String familyVersion;

    public BLManageRoomResult(String familyVersion) {
        this.familyVersion = familyVersion;
    }

    public String getFamilyVersion() {
        return familyVersion;
    }
}
