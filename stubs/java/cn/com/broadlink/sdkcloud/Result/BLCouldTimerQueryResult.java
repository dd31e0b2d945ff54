// Stand-in for the outside device SDK: a cloud timer's run history.
package cn.com.broadlink.sdkcloud.Result;

import cn.com.broadlink.base.BLBaseResult;

import org.json.JSONArray;

public class BLCouldTimerQueryResult extends BLBaseResult {
    private final JSONArray timeArray;

    public BLCouldTimerQueryResult(JSONArray timeArray) {
        this.timeArray = timeArray;
    }

    public JSONArray getTimeArray() {
        return timeArray;
    }
}
