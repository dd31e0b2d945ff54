// Stand-in for the outside device SDK: a family with its rooms, modules, devices and sub-devices.
package cn.com.broadlink.sdk.param.family;

import java.util.ArrayList;
import java.util.List;

public class BLFamilyAllInfo {
    private final BLFamilyInfo familyInfo;
    private final List<BLFamilyRoomInfo> roomInfos = new ArrayList<>();
    private final List<BLFamilyModuleInfo> moduleInfos = new ArrayList<>();
    private final List<BLFamilyDeviceInfo> deviceInfos = new ArrayList<>();
    private final List<BLFamilyDeviceInfo> subDeviceInfos = new ArrayList<>();

    public BLFamilyAllInfo(BLFamilyInfo familyInfo) {
        this.familyInfo = familyInfo;
    }

    public BLFamilyInfo getFamilyInfo() {
        return familyInfo;
    }

    public List<BLFamilyRoomInfo> getRoomInfos() {
        return roomInfos;
    }

    public List<BLFamilyModuleInfo> getModuleInfos() {
        return moduleInfos;
    }

    public List<BLFamilyDeviceInfo> getDeviceInfos() {
        return deviceInfos;
    }

    public List<BLFamilyDeviceInfo> getSubDeviceInfos() {
        return subDeviceInfos;
    }
}
