// Stand-in for the outside device SDK: the bytes that a device answers to a pass-through.
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

public class BLPassthroughResult extends BLBaseResult {
    private final byte[] data;

    public BLPassthroughResult(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
