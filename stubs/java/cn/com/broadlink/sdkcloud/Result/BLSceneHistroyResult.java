// Stand-in for the outside device SDK: one page of a cloud scene's activations.
package cn.com.broadlink.sdkcloud.Result;

import cn.com.broadlink.base.BLBaseResult;

import java.util.List;

public class BLSceneHistroyResult extends BLBaseResult {
    private final List<BLSceneData> sceneList;
    private final int total;

    public BLSceneHistroyResult(List<BLSceneData> sceneList, int total) {
        this.sceneList = sceneList;
        this.total = total;
    }

    public List<BLSceneData> getSceneList() {
        return sceneList;
    }

    public int getTotal() {
        return total;
    }
}
