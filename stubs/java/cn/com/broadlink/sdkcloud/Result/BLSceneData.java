// Stand-in for the outside device SDK: one recorded activation of a cloud scene.
package cn.com.broadlink.sdkcloud.Result;

/**
 * Value holder: the constructor fixes all five fields, and the getters only read them back.
 */
public class BLSceneData {
    private final String taskId;
    private final String taskTime;
    private final String name;
    private final int result;
    private final int nextDelay;

    public BLSceneData(String taskId, String taskTime, String name, int result, int nextDelay) {
        this.taskId = taskId;
        this.taskTime = taskTime;
        this.name = name;
        this.result = result;
        this.nextDelay = nextDelay;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTaskTime() {
        return taskTime;
    }

    public String getName() {
        return name;
    }

    public int getResult() {
        return result;
    }

    public int getNextDelay() {
        return nextDelay;
    }
}
