// Stand-in for the outside device SDK: what an easy config sends to a device waiting to join.
package cn.com.broadlink.sdk.param.controller;

public class BLDeviceConfigParam {
    private String ssid;
    private String password;
    private int version;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
