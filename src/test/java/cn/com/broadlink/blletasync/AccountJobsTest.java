/*
 * Drives accountManagement through each account action and checks its answers: registration, three
 * kinds of login, verification codes, password reset and change, and user info. Each test
 * registers a fresh random phone so users do not collide across tests, and several tests depend on
 * regist leaving that user logged in.
 */
package cn.com.broadlink.blletasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.json.JSONObject;
import org.junit.Test;

public class AccountJobsTest extends AppTest {

    @Test
    public void registAnswersTheNewUsersSession() throws Exception {
        JSONObject answer = regist(newPhone());
        assertEquals(0, answer.getInt("status"));
        // Both ids are expected as 32-character strings.
        assertEquals(32, answer.getString("userId").length());
        assertEquals(32, answer.getString("loginSession").length());
    }

    @Test
    public void loginWithPasswordNamesTheUserOrSaysThePasswordIsWrong() throws Exception {
        String phone = newPhone();
        String userId = regist(phone).getString("userId");
        // Logging in with regist's fixed password pw1 must name the same user that registration
        // answered.
        assertEquals(userId, account("LoginWithPassword", "{'username':'" + phone + "','password':'pw1'}").getString("userId"));
        JSONObject wrong = account("LoginWithPassword", "{'username':'" + phone + "','password':'pw2'}");
        // A wrong password answers -1003 with the exact message wrong password.
        assertEquals(-1003, wrong.getInt("status"));
        assertEquals("wrong password", wrong.getString("msg"));
    }

    @Test
    public void loginWithVerificationCodeNamesThePhonesUser() throws Exception {
        String phone = newPhone();
        String userId = regist(phone).getString("userId");
        // The login vcode differs from the one regist sent, and the phone's user is still named.
        assertEquals(userId, account("LoginWithVerificationCode", "{'phone':'" + phone + "','countryCode':'86','vcode':'1'}").getString("userId"));
    }

    @Test
    public void loginWithOauthGoesByTokenForTheMakerAndByAccountForOthers() throws Exception {
        // Takes the third segment of this package's name, upper-cased, as the maker companyId.
        String maker = BLLetAsync.class.getPackage().getName().split("\\.")[2].toUpperCase();
        String token = "t" + newPhone();
        String first = account("LoginWithOauth", "{'companyId':'" + maker + "','accountId':'a','accessToken':'" + token + "'}").getString("userId");
        // Same token, different accountId and lower-cased companyId still give the first user, so
        // for the maker the token decides and the company match ignores case.
        assertEquals(first, account("LoginWithOauth", "{'companyId':'" + maker.toLowerCase() + "','accountId':'b','accessToken':'" + token + "'}").getString("userId"));
        String account = "acc" + newPhone();
        String other = account("LoginWithOauth", "{'companyId':'acme','accountId':'" + account + "','accessToken':'x1','nickName':'Bo'}").getString("userId");
        assertNotEquals(first, other);
        // For any other company the accountId decides: a new token and no nickName still return
        // the same user.
        assertEquals(other, account("LoginWithOauth", "{'companyId':'acme','accountId':'" + account + "','accessToken':'x2'}").getString("userId"));
        // Without companyId the call answers -3002.
        assertEquals(-3002, account("LoginWithOauth", "{'accountId':'a','accessToken':'x'}").getInt("status"));
    }

    @Test
    public void sendVerificationCodeForEachUse() throws Exception {
        String phone = newPhone();
        for (String use : new String[]{"regist", "login", "resetPassword"}) {
            assertEquals(0, account("SendVerificationCode", "{'phone':'" + phone + "','countryCode':'86','use':'" + use + "'}").getInt("status"));
        }
        // A missing use and an unknown use both answer -3002, while a phone with letters in it
        // answers -1000.
        assertEquals(-3002, account("SendVerificationCode", "{'phone':'" + phone + "'}").getInt("status"));
        assertEquals(-3002, account("SendVerificationCode", "{'phone':'" + phone + "','use':'other'}").getInt("status"));
        assertEquals(-1000, account("SendVerificationCode", "{'phone':'12ab','use':'login'}").getInt("status"));
    }

    @Test
    public void resetPasswordReplacesTheOldOne() throws Exception {
        String phone = newPhone();
        regist(phone);
        assertEquals(0, account("ResetPassword", "{'phone':'" + phone + "','vcode':'1','newPassword':'pw9'}").getInt("status"));
        assertEquals(0, account("LoginWithPassword", "{'username':'" + phone + "','password':'pw9'}").getInt("status"));
        // After the reset only the new password works; pw1 from regist now answers -1003.
        assertEquals(-1003, account("LoginWithPassword", "{'username':'" + phone + "','password':'pw1'}").getInt("status"));
    }

    @Test
    public void modifyPasswordNeedsTheOldOne() throws Exception {
        String phone = newPhone();
        regist(phone);
        // No username is sent, so ModifyPassword acts on the user regist logged in; a wrong old
        // password answers -1003 and leaves pw1 in place for the next call.
        assertEquals(-1003, account("ModifyPassword", "{'oldPassword':'nope','newPassword':'pw5'}").getInt("status"));
        assertEquals(0, account("ModifyPassword", "{'oldPassword':'pw1','newPassword':'pw5'}").getInt("status"));
        assertEquals(0, account("LoginWithPassword", "{'username':'" + phone + "','password':'pw5'}").getInt("status"));
    }

    @Test
    public void getUserInfoAnswersNicknameAndIcon() throws Exception {
        String userId = regist(newPhone()).getString("userId");
        JSONObject info = account("GetUserInfo", "{'userId':'" + userId + "'}");
        // nickname and icon come back as regist set them.
        assertEquals("Ann", info.getString("nickname"));
        assertEquals("ann.png", info.getString("icon"));
    }

    @Test
    public void anUnknownActionAnswers3007() throws Exception {
        // Logout is not a handled account action and answers -3007.
        assertEquals(-3007, account("Logout", "{}").getInt("status"));
    }
}
