// Stand-in for the outside device SDK: the device that an easy config put on the LAN.
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

public class BLDeviceConfigResult extends BLBaseResult {
    private final String did;
    private final String devaddr;

    public BLDeviceConfigResult(String did, String devaddr) {
        this.did = did;
        this.devaddr = devaddr;
    }

    public String getDid() {
        return did;
    }

    public String getDevaddr() {
        return devaddr;
    }
}
