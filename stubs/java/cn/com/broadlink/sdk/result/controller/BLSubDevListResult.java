// Stand-in for the outside device SDK: one page of a gateway's sub-devices.
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.util.List;

public class BLSubDevListResult extends BLBaseResult {
    private final Data data;

    public BLSubDevListResult(Data data) {
        this.data = data;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private final int total;
        private final List<BLDNADevice> list;

        public Data(int total, List<BLDNADevice> list) {
            this.total = total;
            this.list = list;
        }

        public int getTotal() {
            return total;
        }

        public List<BLDNADevice> getList() {
            return list;
        }
    }
}
