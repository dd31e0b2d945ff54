// Stand-in for the outside device SDK: the cloud timer service's answer with the timer's job id.
package cn.com.broadlink.sdkcloud.Result;

import cn.com.broadlink.base.BLBaseResult;

public class BLCloudTimerResult extends BLBaseResult {
    private final String jobId;

    public BLCloudTimerResult(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }
}
