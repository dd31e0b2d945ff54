// Stand-in for the outside device SDK: called after each round of the LAN probe.
package cn.com.broadlink.sdk.interfaces.controller;

public interface DeviceProbeRtcListener {
    void trigger();
}
