/*
 * Defines the string action names that handlers compare against, grouped by domain in nested
 * holder classes. Matching uses String.equals, so an incoming name must match a value exactly,
 * including letter case. Timer, scene and job names start lowercase while the other groups start
 * uppercase. The values are compile-time constants, so other classes inline them and pick up a
 * change only when they are recompiled.
 */
package cn.com.broadlink.blletasync;

public final class ActionNames {

    /**
     * Consumed by AccountHandler.handleAction, which groups these names by the result type their
     * SDK call returns.
     */
    public static final class AccountActions {
        public static final String LOGIN_WITH_OAUTH = "LoginWithOauth";
        public static final String LOGIN_WITH_PASSWORD = "LoginWithPassword";
        public static final String LOGIN_WITH_VERIFICATION_CODE = "LoginWithVerificationCode";
        public static final String REGIST = "Regist";
        public static final String RESET_PASSWORD = "ResetPassword";
        public static final String MODIFY_PASSWORD = "ModifyPassword";
        public static final String SEND_VERIFICATION_CODE = "SendVerificationCode";
        public static final String GET_USER_INFO = "GetUserInfo";
    }

    /**
     * Names for family, endpoint and room actions; FAMILY_COMMON_HTTP_REQUEST follows the same
     * generic-request naming as the product and IR groups.
     */
    public static final class FamilyActions {
        public static final String CREATE_FAMILY = "CreateFamily";
        public static final String GET_FAMILY_LIST = "GetFamilyList";
        public static final String GET_FAMILY_DETAIL_INFO = "GetFamilyDetailInfo";
        public static final String MODIFY_FAMILY_INFO = "ModifyFamilyInfo";
        public static final String DEL_FAMILY = "DelFamily";
        public static final String DELETE_ENDPOINT = "DeleteEndpoint";
        public static final String UPDATE_ENDPOINT = "UpdateEndpoint";
        public static final String ADD_ENDPOINT = "AddEndpoint";
        public static final String UPDATE_ENDPOINT_LOCATION = "UpdateEndpointLocation";
        public static final String MANAGE_ROOM = "ManageRoom";
        public static final String FAMILY_COMMON_HTTP_REQUEST = "FamilyCommonHttpRequest";
    }

    /**
     * GET_BRAND_LIST has the same value as IrActions.GET_IR_BRAND_LIST, so the bare action name
     * cannot tell the two apart; which handler receives it decides the meaning.
     */
    public static final class ProductActions {
        public static final String GET_BRAND_LIST = "GetBrandList";
        public static final String GET_PRODUCT_LIST_BY_BRAND = "GetProductListByBrand";
        public static final String PRODUCT_COMMON_HTTP_REQUEST = "ProductCommonHttpRequest";
    }

    /**
     * Device names are compared literally, so each string value, not the constant's name, is what
     * a caller must send.
     */
    public static final class DeviceActions {
        public static final String EASY_CONFIG = "EasyConfig";
        public static final String EASY_CONFIG_CANCEL = "EasyConfigCancel";
        public static final String AP_CONFIG = "APConfig";
        public static final String AP_LIST = "APList";
        public static final String SCAN_DEVICES = "ScanDevices";
        public static final String QUERY_PROFILE = "QueryProfile";
        public static final String DEV_CONTROL = "DevControl";
        public static final String DEV_PASSTHROUGH = "DevPassthough";
        public static final String DEV_STATE_QUERY = "DevStateQuery";
        public static final String GET_DEVICE_HISTORY = "GetDeviceHistory";
        public static final String ADD_SUB_DEVICE = "AddSubDevice";
        public static final String DEL_SUB_DEVICE = "DelSubDevice";
        public static final String QUERY_SUB_DEVICE = "QuerySubDevice";
    }

    /**
     * Consumed by IrCodeHandler.handleAction, which maps each name to one request method and
     * returns -3007 for anything else.
     */
    public static final class IrActions {
        public static final String GET_IR_BRAND_LIST = "GetBrandList";
        public static final String GET_OPERATOR_LIST = "GetOperatorList";
        public static final String GET_STB_LIST_BY_OPERATOR = "GetSTBListByOperator";
        public static final String GET_TV_LIST_BY_BRAND = "GetTVListByBrand";
        public static final String GET_AC_LIST_BY_BRAND = "GetACListByBrand";
        public static final String IR_COMMON_HTTP_REQUEST = "IRCommonHttpRequest";
    }

    /**
     * Lower camel case, unlike the groups above; because comparison is exact, callers must send
     * these names with the leading lowercase letter, and the same holds for scene and job names.
     */
    public static final class TimerActions {
        public static final String CREATE_TIMER = "createTimer";
        public static final String UPDATE_TIMER = "updateTimer";
        public static final String DELETE_TIMER = "deleteTimer";
        public static final String QUERY_TIMER = "queryTimer";
        public static final String QUERY_TIMER_HISTORY = "queryTimerHistory";
    }

    public static final class SceneActions {
        public static final String CREATE_SCENE = "createScene";
        public static final String DELETE_SCENE = "deleteScene";
        public static final String QUERY_SCENE = "queryScene";
        public static final String ACTIVATE_SCENE = "activateScene";
        public static final String QUERY_SCENE_HISTORY = "querySceneHistory";
    }

    public static final class JobActions {
        public static final String CREATE_JOB = "createJob";
        public static final String DELETE_JOB = "deleteJob";
        public static final String UPDATE_JOB = "updateJob";
        public static final String QUERY_JOB = "queryJob";
        public static final String QUERY_JOB_HISTORY = "queryJobHistory";
    }
}
