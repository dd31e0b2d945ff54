// Stand-in for the outside device SDK: a device's answer to a standard control.
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.data.controller.BLStdData;

public class BLStdControlResult extends BLBaseResult {
    private final BLStdData data;

    public BLStdControlResult(BLStdData data) {
        this.data = data;
    }

    public BLStdData getData() {
        return data;
    }
}
