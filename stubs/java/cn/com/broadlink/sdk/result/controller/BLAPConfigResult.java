// Stand-in for the outside device SDK: the device that an AP config put on the LAN.
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

public class BLAPConfigResult extends BLBaseResult {
    private final String did;
    private final String pid;

    public BLAPConfigResult(String did, String pid) {
        this.did = did;
        this.pid = pid;
    }

    public String getDid() {
        return did;
    }

    public String getPid() {
        return pid;
    }
}
