/*
 * Feeds LAN probe results into DeviceManager's shared devices map, which other code reads by did.
 */
package cn.com.broadlink.blletasync;

import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.interfaces.controller.BLDeviceScanListener;

/**
 * Handed to the SDK by sdkInit: each device that the LAN probe reports is stored under its did in
 * the DeviceManager's devices map.
 */
final class DeviceScanListener implements BLDeviceScanListener {
    private final DeviceManager deviceManager;

    DeviceScanListener(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    @Override
    public void onDeviceUpdate(BLDNADevice dnaDevice, boolean isNew) {
        // isNew is ignored; a repeat report for a known did replaces the stored object, so the map
        // holds the latest report.
        deviceManager.devices.put(dnaDevice.getDid(), dnaDevice);
    }
}
