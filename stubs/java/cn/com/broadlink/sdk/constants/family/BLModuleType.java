// Stand-in for the outside device SDK: the family module types and which of them follow a device.
package cn.com.broadlink.sdk.constants.family;

public final class BLModuleType {
    private BLModuleType() {
    }

    /** Modules that stand for a device: plain devices (1, 3) and IR (RM) modules. */
    public static boolean isDeviceModule(int type) {
        return type == 1 || type == 3 || isRMDeviceModule(type);
    }

    /** IR modules that an RM device sends for: air conditioner (10), TV (11), set-top box (12). */
    public static boolean isRMDeviceModule(int type) {
        return type >= 10 && type <= 12;
    }
}
