// Stand-in for the outside device SDK: the catalogue URLs, on the base that a system property names.
package cn.com.broadlink.base;

public final class BLApiUrls {
    private BLApiUrls() {
    }

    /** The system property "blletasync.cloud.base", localhost by default; nothing is fetched from it. */
    static String base() {
        return System.getProperty("blletasync.cloud.base", "http://localhost");
    }

    public static final class APPManager {
        public static String QUERY_BRADN_LIST() {
            return base() + "/appmanager/brand/list";
        }

        public static String QUERY_PRODUCT_LIST_BY_BRADN() {
            return base() + "/appmanager/product/list";
        }
    }

    public static final class IRCode {
        public static String URL_IRCOCE_BASE_() {
            return base() + "/ircode";
        }
    }
}
