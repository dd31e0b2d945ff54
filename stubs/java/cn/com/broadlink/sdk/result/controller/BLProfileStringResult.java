// Stand-in for the outside device SDK: a product profile.
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

public class BLProfileStringResult extends BLBaseResult {
    private final String profile;

    public BLProfileStringResult(String profile) {
        this.profile = profile;
    }

    public String getProfile() {
        return profile;
    }
}
