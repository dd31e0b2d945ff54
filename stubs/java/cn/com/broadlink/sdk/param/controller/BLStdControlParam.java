// Stand-in for the outside device SDK: a standard control command (act, params, vals).
package cn.com.broadlink.sdk.param.controller;

import cn.com.broadlink.sdk.data.controller.BLStdData;

public class BLStdControlParam extends BLStdData {
    private String act;

    public String getAct() {
        return act;
    }

    public void setAct(String act) {
        this.act = act;
    }
}
