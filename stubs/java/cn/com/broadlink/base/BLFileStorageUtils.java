// Stand-in for the outside device SDK: where IR code scripts are kept (set by BLLet.init).
package cn.com.broadlink.base;

public final class BLFileStorageUtils {
    public static String mIRCodeScriptPath;

    private BLFileStorageUtils() {
    }
}
