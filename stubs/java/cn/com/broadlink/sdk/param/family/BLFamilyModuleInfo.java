// Stand-in for the outside device SDK: a module (endpoint) of a family, with its module devices.
package cn.com.broadlink.sdk.param.family;

import java.util.ArrayList;
import java.util.List;

public class BLFamilyModuleInfo {
    private String familyId;
    private String moduleId;
    private String roomId;
    private String iconPath;
    private String name;
    private int order;
    private int flag;
    private int moduleType;
    private int followDev;
    private String extend;
    private List<ModuleDeviceInfo> moduleDevs = new ArrayList<>();

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getModuleType() {
        return moduleType;
    }

    public void setModuleType(int moduleType) {
        this.moduleType = moduleType;
    }

    public int getFollowDev() {
        return followDev;
    }

    public void setFollowDev(int followDev) {
        this.followDev = followDev;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public List<ModuleDeviceInfo> getModuleDevs() {
        return moduleDevs;
    }

    public void setModuleDevs(List<ModuleDeviceInfo> moduleDevs) {
        this.moduleDevs = moduleDevs;
    }

    public static class ModuleDeviceInfo {
        private String did;
        private String sdid;
        private String content;

        public String getDid() {
            return did;
        }

        public void setDid(String did) {
            this.did = did;
        }

        public String getSdid() {
            return sdid;
        }

        public void setSdid(String sdid) {
            this.sdid = sdid;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
