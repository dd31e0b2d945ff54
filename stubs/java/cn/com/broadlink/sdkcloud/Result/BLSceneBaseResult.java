// Stand-in for the outside device SDK: the cloud scene service's answer with the scene's id.
package cn.com.broadlink.sdkcloud.Result;

import cn.com.broadlink.base.BLBaseResult;

public class BLSceneBaseResult extends BLBaseResult {
    private final String sceneId;

    public BLSceneBaseResult(String sceneId) {
        this.sceneId = sceneId;
    }

    public String getSceneId() {
        return sceneId;
    }
}
