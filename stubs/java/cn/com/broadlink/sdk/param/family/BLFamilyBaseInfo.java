// Stand-in for the outside device SDK: one entry of the logged-in user's family list.
package cn.com.broadlink.sdk.param.family;

public class BLFamilyBaseInfo {
    private final BLFamilyInfo familyInfo;

    public BLFamilyBaseInfo(BLFamilyInfo familyInfo) {
        this.familyInfo = familyInfo;
    }

    public BLFamilyInfo getFamilyInfo() {
        return familyInfo;
    }
}
