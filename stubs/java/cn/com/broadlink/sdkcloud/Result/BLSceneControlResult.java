// Stand-in for the outside device SDK: the cloud scene service's answer to an activation.
package cn.com.broadlink.sdkcloud.Result;

import cn.com.broadlink.base.BLBaseResult;

public class BLSceneControlResult extends BLBaseResult {
}
