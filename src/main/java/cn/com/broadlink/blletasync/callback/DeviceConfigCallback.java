/*
 * Single-method callback that reports device configuration progress as a String.
 */
package cn.com.broadlink.blletasync.callback;

public interface DeviceConfigCallback {
    void configProgress(String progress);
}
