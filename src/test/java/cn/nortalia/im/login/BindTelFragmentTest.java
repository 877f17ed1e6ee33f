/*
 * Robolectric tests of the phone-binding page that LoginActivity reaches after a WeChat sign-in.
 * Each test opens the page through openBindPage, types into its three fields with fill and clicks
 * its send and login buttons. sendCode waits for the code field to take focus and then reads the
 * code for that phone from TestSupport.backendLog. submitToMain waits until an activity start is
 * recorded and checks that it is MainActivity. Only bindRegistersThenLogsIn registers the test on
 * the default EventBus, and it collects the MessageEvent texts in events.
 */
package cn.nortalia.im.login;

import static cn.nortalia.im.TestSupport.backendLog;
import static cn.nortalia.im.TestSupport.newPhone;
import static cn.nortalia.im.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.nortalia.im.LoginActivity;
import cn.nortalia.im.MainActivity;
import cn.nortalia.im.R;
import cn.nortalia.im.TestSupport;
import cn.nortalia.im.common.SPUtils;
import cn.nortalia.im.entity.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BindTelFragmentTest {
    /**
     * Expected toast texts, shared by the rows of bindChecksInOrder.
     */
    static final String BAD_PHONE_TOAST = "请输入正确的手机号码";
    static final String BAD_CODE_TOAST = "请输入正确的短信验证码";
    /**
     * Message texts in the order EventBus delivered them; it only fills while this instance is
     * registered.
     */
    final List<String> events = new ArrayList<>();
    LoginActivity a;
    View page;

    /**
     * EventBus calls this for each posted MessageEvent while the test instance is registered.
     */
    @Subscribe
    public void onEvent(MessageEvent e) {
        events.add(e.getMessage());
    }

    /** The login page after a WeChat sign-in, moved on from the WeChat info page to the bind page. */
    void openBindPage() {
        // A new wx_unionid on every call, from nanoTime, so no two openings share one. It is
        // stored before buildActivity so the activity finds it from its start.
        SPUtils.put(RuntimeEnvironment.getApplication(), "wx_unionid", "u" + System.nanoTime());
        a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs the main-looper work queued during setup before the click, so the WeChat info page
        // is ready.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.wx_nextBtn).performClick();
        // Lets the fragment change from the click commit, so findFragmentById returns the bind
        // page; requireView throws if that fragment has no view.
        shadowOf(Looper.getMainLooper()).idle();
        page = a.getSupportFragmentManager().findFragmentById(R.id.fragment).requireView();
    }

    void fill(String phone, String code, String pass) {
        ((TextView) page.findViewById(R.id.sms_userName)).setText(phone);
        ((TextView) page.findViewById(R.id.sms_Code)).setText(code);
        ((TextView) page.findViewById(R.id.et_passWord)).setText(pass);
    }

    /** Sends the code and returns it once the page has the answer. */
    String sendCode(String phone) {
        fill(phone, "", "");
        page.findViewById(R.id.resendSmsBtn).performClick();
        // The code field taking focus is taken as the sign that the page has the server's answer.
        // Only then is the code read from the backend log for this phone.
        waitFor(page.findViewById(R.id.sms_Code)::isFocused);
        return backendLog("SMS", phone);
    }

    void submitToMain() {
        page.findViewById(R.id.sms_login_btn).performClick();
        // A one-element array, because the lambda can't assign a local; getNextStartedActivity
        // removes the intent it returns, so it is kept here.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }

    /** Phone binding: a new number registers; the same number later gets "userExist" and logs in. */
    @Test
    public void bindRegistersThenLogsIn() {
        EventBus.getDefault().register(this);
        String phone = newPhone();
        openBindPage();
        String code = sendCode(phone);
        // A new number shows regArea, so this submit registers, with password1 as the password.
        assertEquals(View.VISIBLE, page.findViewById(R.id.regArea).getVisibility());
        fill(phone, code, "password1");
        submitToMain();
        assertEquals(phone, SPUtils.getAsString(a, "phoneNumber"));
        assertEquals("SUCCESS", SPUtils.getAsString(a, "LoginState"));

        // Clears the stored login so the second run starts signed out; the number stays registered
        // on the server side.
        SPUtils.clear(a);
        openBindPage();
        code = sendCode(phone);
        // The number is now known, so regArea is hidden and no password is needed.
        assertEquals(View.GONE, page.findViewById(R.id.regArea).getVisibility());
        fill(phone, code, "");
        submitToMain();
        assertEquals(phone, SPUtils.getAsString(a, "userName"));
        // Unregistered before the check, so events can't change afterwards; there is one "login"
        // per submit.
        EventBus.getDefault().unregister(this);
        assertEquals(List.of("login", "login"), events);
    }

    /** Phone binding: a send that fails (no network) toasts, and the button sends again. */
    @Test
    public void sendsAgainAfterAFailedSend() throws Exception {
        openBindPage();
        String phone = newPhone();
        TestSupport.offline(() -> {
            fill(phone, "", "");
            page.findViewById(R.id.resendSmsBtn).performClick();
            // The send only counts as failed once this toast is the latest one.
            waitFor(() -> "验证码发送失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        });
        // Sending again after going back online must work, which shows the button was not left
        // unusable.
        sendCode(phone);
    }

    /** Bind checks in order: sending (11 characters), login (number, code), register (+ 8-16 password). */
    @Test
    public void bindChecksInOrder() {
        openBindPage();
        // Each row is phone, code, password and expected toast; the lone {null} row sends a code
        // for a fresh number between the groups. Worked rows: "1391234567" has 10 digits, so it
        // gets BAD_PHONE_TOAST even with a password; "13912345678" passes, so an empty code gets
        // BAD_CODE_TOAST; with code "1", the 7-character "1234567" gets the 8-16 password toast.
        String[][] cases = {{"1391234567", "", "", BAD_PHONE_TOAST}, {"1391234567", "1", "", BAD_PHONE_TOAST}, {"13912345678", "", "", BAD_CODE_TOAST},
            {null}, {"1391234567", "", "1", BAD_PHONE_TOAST}, {"13912345678", "", "1", BAD_CODE_TOAST}, {"13912345678", "1", "1234567", "请输入8到16位的密码"}};
        for (String[] c : cases) {
            if (c[0] == null) {
                sendCode(newPhone());
                continue;
            }
            fill(c[0], c[1], c[2]);
            // Only the first row, matched by identity, clicks send; every other row clicks login.
            page.findViewById(c == cases[0] ? R.id.resendSmsBtn : R.id.sms_login_btn).performClick();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // None of the rows may start an activity, so each failed check stops the submit.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
