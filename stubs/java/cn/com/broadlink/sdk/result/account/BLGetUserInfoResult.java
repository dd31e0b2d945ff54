// Stand-in for the outside device SDK: the sign-in service's user records.
package cn.com.broadlink.sdk.result.account;

import cn.com.broadlink.base.BLBaseResult;

import java.util.List;

public class BLGetUserInfoResult extends BLBaseResult {
    private final List<UserInfo> info;

    public BLGetUserInfoResult(List<UserInfo> info) {
        this.info = info;
    }

    public List<UserInfo> getInfo() {
        return info;
    }

    public static class UserInfo {
        private final String userid;
        private final String nickname;
        private final String icon;

        public UserInfo(String userid, String nickname, String icon) {
            this.userid = userid;
            this.nickname = nickname;
            this.icon = icon;
        }

        public String getUserid() {
            return userid;
        }

        public String getNickname() {
            return nickname;
        }

        public String getIcon() {
            return icon;
        }
    }
}
