// Stand-in for the outside device SDK: an answer carrying a JSON body.
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

public class BLBaseBodyResult extends BLBaseResult {
    private final String responseBody;

    public BLBaseBodyResult(String responseBody) {
        this.responseBody = responseBody;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
