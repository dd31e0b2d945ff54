// Stand-in for the outside device SDK: a family's version and the module after a module change.
package cn.com.broadlink.sdk.result.family;

import cn.com.broadlink.base.BLBaseResult;

public class BLModuleControlResult extends BLBaseResult {
    private final String version;
    private final String moduleId;

    public BLModuleControlResult(String version, String moduleId) {
        this.version = version;
        this.moduleId = moduleId;
    }

    public String getVersion() {
        return version;
    }

    public String getModuleId() {
        return moduleId;
    }
}
