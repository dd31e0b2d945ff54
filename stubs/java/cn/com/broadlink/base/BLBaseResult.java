// Stand-in for the outside device SDK: the status and message that every SDK call answers.
package cn.com.broadlink.base;

public class BLBaseResult {
    private int status = 0;
    private String msg = "success";

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public boolean succeed() {
        return status == 0;
    }

    /** Turns this result into a failure; a failure is a negative status with a msg saying why. */
    @SuppressWarnings("unchecked")
    public <T extends BLBaseResult> T fail(int status, String msg) {
        this.status = status;
        this.msg = msg;
        return (T) this;
    }
}
