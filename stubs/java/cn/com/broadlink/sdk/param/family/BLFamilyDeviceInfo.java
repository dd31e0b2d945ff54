// Stand-in for the outside device SDK: a device (or a gateway's sub-device) kept by a family.
package cn.com.broadlink.sdk.param.family;

public class BLFamilyDeviceInfo {
    private String familyId;
    private String roomId;
    private String did;
    private String sDid;
    private String pid;
    private String mac;
    private String name;
    private int password;
    private int type;
    private boolean lock;
    private String aeskey;
    private int terminalId;
    private String extend;

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getsDid() {
        return sDid;
    }

    public void setsDid(String sDid) {
        this.sDid = sDid;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPassword() {
        return password;
    }

    public void setPassword(int password) {
        this.password = password;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public String getAeskey() {
        return aeskey;
    }

    public void setAeskey(String aeskey) {
        this.aeskey = aeskey;
    }

    public int getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(int terminalId) {
        this.terminalId = terminalId;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }
}
