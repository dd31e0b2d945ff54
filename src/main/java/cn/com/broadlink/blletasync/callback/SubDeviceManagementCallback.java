package cn.com.broadlink.blletasync.callback;

/**
 * 子设备管理的回调.该接口返回字符类型数据.
 */
public interface SubDeviceManagementCallback {

    /**
     * 功能描述 : 返回的结果.
     */
    void onPostExecute(String result);
}
