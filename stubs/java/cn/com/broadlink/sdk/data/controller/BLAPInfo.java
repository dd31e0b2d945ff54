// Stand-in for the outside device SDK: an access point that a device can see.
package cn.com.broadlink.sdk.data.controller;

public class BLAPInfo {
    private final String ssid;
    private final int type;

    public BLAPInfo(String ssid, int type) {
        this.ssid = ssid;
        this.type = type;
    }

    public String getSsid() {
        return ssid;
    }

    public int getType() {
        return type;
    }
}
