// Stand-in for the outside device SDK: the sign-in service's answer to a login or registration.
package cn.com.broadlink.base;

public class BLLoginResult extends BLBaseResult {
    private final String userid;
    private final String loginsession;

    public BLLoginResult(String userid, String loginsession) {
        this.userid = userid;
        this.loginsession = loginsession;
    }

    public String getUserid() {
        return userid;
    }

    public String getLoginsession() {
        return loginsession;
    }
}
