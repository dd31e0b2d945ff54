// Stand-in for the outside device SDK: told of each device that the LAN probe sees.
package cn.com.broadlink.sdk.interfaces.controller;

import cn.com.broadlink.sdk.data.controller.BLDNADevice;

public interface BLDeviceScanListener {
    void onDeviceUpdate(BLDNADevice device, boolean isNew);
}
