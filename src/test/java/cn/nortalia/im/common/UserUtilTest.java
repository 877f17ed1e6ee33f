/*
 * Checks that UserUtil.setLoginInfo writes each field of a user JSON object and the token into
 * preferences, and that it also stores a combined LoginInfo JSON.
 */
package cn.nortalia.im.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserUtilTest {
    /** Missing mobile/openid/unionid/sources are stored as ""; LoginInfo has the token, no id; null clears. */
    @Test
    public void storesUserAndToken() {
        Context c = RuntimeEnvironment.getApplication();
        UserUtil.setLoginInfo(c, JSON.parseObject("{\"id\":7,\"user_id\":\"u7\",\"nickname\":\"n\",\"way\":\"sms\"}"), "t1");
        // Each pair is a preference key and the value expected under it after the call.
        for (String[] kv : new String[][] {{"id", "7"}, {"user_id", "u7"}, {"nickname", "n"}, {"way", "sms"},
                {"token", "t1"}, {"mobile", ""}, {"openid", ""}, {"unionid", ""}, {"sources", ""}}) {
            assertEquals(kv[1], SPUtils.getAsString(c, kv[0]));
        }
        // Comparing parsed objects means the key order in the stored string does not matter.
        assertEquals(JSON.parseObject("{'user_id':'u7','token':'t1','mobile':'','nickname':'n','openid':'',"
                + "'unionid':'','way':'sms','sources':'','platform':'android'}"), JSON.parseObject(SPUtils.getAsString(c, "LoginInfo")));
        UserUtil.setLoginInfo(c, null, "t1");
        // The joined text is empty only when both LoginInfo and token are empty.
        assertEquals("", SPUtils.getAsString(c, "LoginInfo") + SPUtils.getAsString(c, "token"));
    }
}
