/*
 * Bridges the SDK's probe-round callback to DeviceManager; it keeps no state besides the manager
 * given at construction, and the staleness rule lives entirely in removeStaleDevices.
 */
package cn.com.broadlink.blletasync;

/**
 * Handed to the SDK by sdkInit: after each probe round, devices whose fresh-state time has gone
 * stale are pruned from the DeviceManager's devices map.
 */
final class DeviceProbeRtcListener implements cn.com.broadlink.sdk.interfaces.controller.DeviceProbeRtcListener {
    private final DeviceManager deviceManager;

    DeviceProbeRtcListener(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    @Override
    public void trigger() {
        deviceManager.removeStaleDevices();
    }
}
