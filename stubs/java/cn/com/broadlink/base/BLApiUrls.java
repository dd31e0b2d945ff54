// Stand-in for the outside device SDK: the catalogue URLs, built on the base that the system
// property "blletasync.cloud.base" names (localhost by default). Nothing is fetched from them.
package cn.com.broadlink.base;

public final class BLApiUrls {
    private BLApiUrls() {
    }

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
