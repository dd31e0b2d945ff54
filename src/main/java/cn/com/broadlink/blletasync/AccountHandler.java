/*
 * Turns a named account action plus its JSON parameters into a JSON status string by calling the
 * matching BLLet.Account method. handleAction is the only entry point. It reads fields with
 * optString, so absent keys arrive as empty strings instead of failing, and it picks one SDK call.
 * It then hands the result's status and a small body map to ResponseHelper.buildResponse. Actions
 * fall into three groups by result type (login-style calls that yield a session, calls that only
 * yield a message, and the user-info lookup), and each group shapes its own body.
 */
package cn.com.broadlink.blletasync;

import android.text.TextUtils;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.account.BLRegistParam;
import cn.com.broadlink.sdk.result.account.BLGetUserInfoResult;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public final class AccountHandler implements Serializable {

    private static AccountHandler instance;

    private AccountHandler() {
    }

    /**
     * Lazily creates the one instance under a class lock; the instance holds no fields and
     * handleAction is static, so callers need not obtain it to dispatch actions.
     */
    public static AccountHandler getInstance() {
        synchronized (AccountHandler.class) {
            if (instance == null) {
                instance = new AccountHandler();
            }
        }
        return instance;
    }

    /**
     * Returns a JSON string whose status comes from the SDK result, -3002 when a required selector
     * is empty or unrecognized, or -3007 when the action name matches none of the groups.
     */
    public static String handleAction(String actionName, JSONObject actionParam) {

        // These five actions all return a BLLoginResult, so they share the response shaping below;
        // every branch inside assigns loginResult, which the code after the chain dereferences.
        if (ActionNames.AccountActions.LOGIN_WITH_OAUTH.equals(actionName)
                || ActionNames.AccountActions.LOGIN_WITH_PASSWORD.equals(actionName)
                || ActionNames.AccountActions.LOGIN_WITH_VERIFICATION_CODE.equals(actionName)
                || ActionNames.AccountActions.REGIST.equals(actionName)
                || ActionNames.AccountActions.RESET_PASSWORD.equals(actionName)) {

            BLLoginResult loginResult = null;

            if (ActionNames.AccountActions.LOGIN_WITH_OAUTH.equals(actionName)) {
                String companyId = actionParam.optString("companyId");
                String account = actionParam.optString("accountId");
                String accessToken = actionParam.optString("accessToken");
                String topsign = actionParam.optString("topsign");
                String nickname = actionParam.optString("nickName");
                String iconUrl = actionParam.optString("iconUrl");

                // companyId is the only OAuth field checked; the other fields may be empty and are
                // passed through as they are.
                if (TextUtils.isEmpty(companyId)) {
                    return ResponseHelper.buildStatusResponse(-3002);
                }
                // One fixed company id, compared after upper-casing so any letter case matches,
                // takes a separate path that sends only the access token; every other id goes
                // through oauthLogin with all six fields.
                if (companyId.toUpperCase().equals("BROADLINK")) {
                    loginResult = BLLet.Account.oauthByIhc(accessToken);
                } else {
                    loginResult = BLLet.Account.oauthLogin(companyId, account, accessToken, topsign, nickname, iconUrl);
                }
            } else if (ActionNames.AccountActions.LOGIN_WITH_PASSWORD.equals(actionName)) {
                String username = actionParam.optString("username");
                String password = actionParam.optString("password");

                loginResult = BLLet.Account.login(username, password);
            } else if (ActionNames.AccountActions.LOGIN_WITH_VERIFICATION_CODE.equals(actionName)) {
                String phone = actionParam.optString("phone");
                String areaCode = actionParam.optString("countryCode");
                String code = actionParam.optString("vcode");
                loginResult = BLLet.Account.fastLogin(phone, areaCode, code);
            } else if (ActionNames.AccountActions.REGIST.equals(actionName)) {
                String phone = actionParam.optString("phone");
                String areaCode = actionParam.optString("countryCode");
                String password = actionParam.optString("password");
                String nickname = actionParam.optString("nickname");
                String gender = actionParam.optString("gender");
                String birthday = actionParam.optString("birthday");
                // Unlike the other fields, icon falls back to null when the key is absent, so a
                // registration without an icon passes a null File instead of one built from an
                // empty path.
                String iconPath = actionParam.optString("icon", null);
                String vCode = actionParam.optString("vcode");

                BLRegistParam param = new BLRegistParam();
                param.setPhoneOrEmail(phone);
                param.setCountrycode(areaCode);
                param.setPassword(password);
                param.setNickname(nickname);
                param.setSex(gender);
                param.setBirthday(birthday);
                param.setCode(vCode);
                File file = null;
                // When present, the path goes both into the parameter object and into the File
                // sent alongside it.
                if (iconPath != null) {
                    param.setIconpath(iconPath);
                    file = new File(iconPath);
                }

                loginResult = BLLet.Account.regist(param, file);
            } else if (ActionNames.AccountActions.RESET_PASSWORD.equals(actionName)) {
                String phone = actionParam.optString("phone");
                String code = actionParam.optString("vcode");
                String password = actionParam.optString("newPassword");

                loginResult = BLLet.Account.retrievePassword(phone, code, password);
            }

            // Login-style actions always produce these three keys, copied from the result
            // regardless of its status, so a caller should check status before using userId or
            // loginSession.
            HashMap<String, Object> body = new HashMap<>();
            body.put("msg", loginResult.getMsg());
            body.put("userId", loginResult.getUserid());
            body.put("loginSession", loginResult.getLoginsession());
            return ResponseHelper.buildResponse(loginResult.getStatus(), body);

        } else if (ActionNames.AccountActions.MODIFY_PASSWORD.equals(actionName)
                || ActionNames.AccountActions.SEND_VERIFICATION_CODE.equals(actionName)) {

            BLBaseResult result = null;
            if (ActionNames.AccountActions.MODIFY_PASSWORD.equals(actionName)) {
                String oldPassword = actionParam.optString("oldPassword");
                String newPassword = actionParam.optString("newPassword");
                result = BLLet.Account.modifyPassword(oldPassword, newPassword);

            } else if (ActionNames.AccountActions.SEND_VERIFICATION_CODE.equals(actionName)) {

                String phone = actionParam.optString("phone");
                String areaCode = actionParam.optString("countryCode");
                String use = actionParam.optString("use");

                // use selects which code to send: "regist", "login" or "resetPassword"; an empty
                // or other value returns -3002 before any SDK call, so result is never read while
                // still null.
                if (TextUtils.isEmpty(use)) {
                    return ResponseHelper.buildStatusResponse(-3002);
                } else if (use.equals("regist")) {
                    result = BLLet.Account.sendRegVCode(phone, areaCode);
                } else if (use.equals("login")) {
                    result = BLLet.Account.sendFastLoginVCode(phone, areaCode);
                } else if (use.equals("resetPassword")) {
                    // Reset codes are requested by phone alone; countryCode is read but not passed
                    // on this path.
                    result = BLLet.Account.sendRetrieveVCode(phone);
                } else {
                    return ResponseHelper.buildStatusResponse(-3002);
                }
            }

            HashMap<String, Object> body = new HashMap<>();
            body.put("msg", result.getMsg());
            return ResponseHelper.buildResponse(result.getStatus(), body);
        } else if (ActionNames.AccountActions.GET_USER_INFO.equals(actionName)) {

            // The single id is wrapped in a list because the SDK call takes a list; an absent
            // userId becomes an empty string and is still queried.
            String userId = actionParam.optString("userId");
            ArrayList<String> userids = new ArrayList<>();
            userids.add(userId);
            BLGetUserInfoResult userInfoResult = BLLet.Account.getUserInfo(userids);

            HashMap<String, Object> body = new HashMap<>();
            body.put("msg", userInfoResult.getMsg());

            // nickname and icon are added only when the call succeeded and an entry whose userid
            // equals the requested id is found; the first match wins, and otherwise the body
            // carries just msg.
            if (userInfoResult.succeed()) {
                List<BLGetUserInfoResult.UserInfo> infos = userInfoResult.getInfo();
                if (infos != null) {
                    for (BLGetUserInfoResult.UserInfo info : infos) {
                        if (userId.equals(info.getUserid())) {
                            body.put("nickname", info.getNickname());
                            body.put("icon", info.getIcon());
                            break;
                        }
                    }
                }
            }
            return ResponseHelper.buildResponse(userInfoResult.getStatus(), body);
        }

        // Reached for any name outside the three groups, including a null actionName, since every
        // comparison calls equals on the constant.
        return ResponseHelper.buildStatusResponse(-3007);
    }

}
