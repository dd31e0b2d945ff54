// Stand-in for the outside device SDK: the access points that a device can see.
package cn.com.broadlink.sdk.data.controller;

import cn.com.broadlink.base.BLBaseResult;

import java.util.List;

public class BLGetAPListResult extends BLBaseResult {
    private final List<BLAPInfo> list;

    public BLGetAPListResult(List<BLAPInfo> list) {
        this.list = list;
    }

    public List<BLAPInfo> getList() {
        return list;
    }
}
