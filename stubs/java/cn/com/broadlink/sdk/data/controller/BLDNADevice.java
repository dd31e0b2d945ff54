// Stand-in for the outside device SDK: a device on the simulated LAN.
package cn.com.broadlink.sdk.data.controller;

public class BLDNADevice {
    private String did;
    private String pid;
    private String mac;
    private String name;
    private boolean lock;
    private int type;
    private long password;
    private int id;
    private String key;
    private String extend;
    private long freshStateTime;
    private String lanaddr;
    private boolean newconfig;

    /** A copy, as the probe hands out a new object on every update. */
    public BLDNADevice copy() {
        BLDNADevice device = new BLDNADevice();
        device.did = did;
        device.pid = pid;
        device.mac = mac;
        device.name = name;
        device.lock = lock;
        device.type = type;
        device.password = password;
        device.id = id;
        device.key = key;
        device.extend = extend;
        device.freshStateTime = freshStateTime;
        device.lanaddr = lanaddr;
        device.newconfig = newconfig;
        return device;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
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

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getPassword() {
        return password;
    }

    public void setPassword(long password) {
        this.password = password;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public long getFreshStateTime() {
        return freshStateTime;
    }

    public void setFreshStateTime(long freshStateTime) {
        this.freshStateTime = freshStateTime;
    }

    public String getLanaddr() {
        return lanaddr;
    }

    public void setLanaddr(String lanaddr) {
        this.lanaddr = lanaddr;
    }

    public boolean isNewconfig() {
        return newconfig;
    }

    public void setNewconfig(boolean newconfig) {
        this.newconfig = newconfig;
    }
}
