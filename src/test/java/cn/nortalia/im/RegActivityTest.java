/*
 * Drives the registration screen under Robolectric against a running test backend. Each test
 * builds a fresh RegActivity, fills its five inputs and taps a button. It then idles the main
 * looper through TestSupport until a toast, a finish or a countdown value shows that the network
 * callback has arrived. sendCode asks for an SMS code and reads it back from the backend's log, so
 * a test that needs a valid code must call it before fill. The successful path is checked through
 * shared preferences, the activity result and a MessageEvent caught by the test's own EventBus
 * subscriber.
 */
package cn.nortalia.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.nortalia.im.common.SPUtils;
import cn.nortalia.im.entity.MessageEvent;
import cn.nortalia.im.util.ActivityCollector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Registration. */
@RunWith(RobolectricTestRunner.class)
public class RegActivityTest {
    /**
     * The screen under test; open() replaces it before each test, and registerRefusalsToast
     * replaces it again mid-test.
     */
    private RegActivity a;
    /**
     * Message of the last MessageEvent received while this instance is registered with EventBus;
     * it stays null otherwise.
     */
    private String event;

    @Before
    public void open() {
        // The collector's list is a static field, so it keeps activities from earlier tests unless
        // it is cleared here.
        ActivityCollector.activities.clear();
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be found and clicked at once.
        a = Robolectric.buildActivity(RegActivity.class).setup().get();
    }

    /**
     * Receives events only while registerStoresUserAnswersLoginAndCloses has registered this
     * instance.
     */
    @Subscribe
    public void onEvent(MessageEvent e) {
        event = e.getMessage();
    }

    /**
     * Sets every field each time, so a later call fully overwrites an earlier one; the checkbox is
     * the agreement consent.
     */
    private void fill(boolean agree, String phone, String code, String pass, String invite) {
        ((CheckBox) a.findViewById(R.id.mCheckBox)).setChecked(agree);
        ((EditText) a.findViewById(R.id.et_userName)).setText(phone);
        ((EditText) a.findViewById(R.id.sms_Code)).setText(code);
        ((EditText) a.findViewById(R.id.et_passWord)).setText(pass);
        ((EditText) a.findViewById(R.id.et_inviteCode)).setText(invite);
    }

    /** Taps register and waits for the toast. */
    private void reg(String toast) {
        // Resetting first keeps the wait from being satisfied by an identical toast left over from
        // the previous tap.
        ShadowToast.reset();
        a.findViewById(R.id.reg_btn).performClick();
        // Each tap expects one exact message; if a different one arrives, waitFor keeps idling
        // until its 10-second limit and fails the test.
        TestSupport.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps send code and waits for the "sent" code. */
    private String sendCode(String phone) {
        ((EditText) a.findViewById(R.id.et_userName)).setText(phone);
        // The click starts the SMS request; the code is then taken from the backend's log line of
        // the form "SMS <phone> <code>".
        a.findViewById(R.id.resendSmsBtn).performClick();
        String code = TestSupport.backendLog("SMS", phone);
        // The counter reaching 60 shows the activity has started its countdown before the caller
        // goes on to fill the form.
        TestSupport.waitFor(() -> a.waitResendSms == 60);
        return code;
    }

    @Test
    public void registerStoresUserAnswersLoginAndCloses() {
        // A random number keeps this registration from meeting accounts that other tests create on
        // the same backend.
        String phone = TestSupport.newPhone();
        String code = sendCode(phone);
        fill(true, phone, code, "secret123", "");
        // Subscribed only around the tap, so events from other tests can't set the field; the
        // finally block unregisters even when the wait fails.
        EventBus.getDefault().register(this);
        try {
            a.findViewById(R.id.reg_btn).performClick();
            // Finishing marks the end of the register round trip; the assertions below read what
            // the activity stored before it closed.
            TestSupport.waitFor(() -> a.isFinishing());
        } finally {
            EventBus.getDefault().unregister(this);
        }
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(phone, SPUtils.getAsString(app, "phoneNumber"));
        assertEquals("SUCCESS", SPUtils.getAsString(app, "LoginState"));
        assertFalse(SPUtils.getAsString(app, "appToken").isEmpty());
        // The result tells the caller that a login happened, with the extra login set to "yes".
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("yes", shadowOf(a).getResultIntent().getStringExtra("login"));
        // Requires the activity to have posted a "login" MessageEvent while this test was
        // subscribed.
        assertEquals("login", event);
    }

    @Test
    public void registerRefusalsToast() {
        String phone = TestSupport.newPhone();
        String code = sendCode(phone);
        // A valid phone and SMS code with the invite "000000" get past the local checks, so the
        // backend answers with its invite-code refusal.
        fill(true, phone, code, "12345678", "000000");
        reg("邀请码错误，请确认后重试");
        // The same form without an invite registers the number, so the next attempt meets the
        // duplicate-account check.
        fill(true, phone, code, "12345678", "");
        a.findViewById(R.id.reg_btn).performClick();
        TestSupport.waitFor(() -> a.isFinishing());
        // A fresh screen is needed because the previous one finished after registering; open()
        // also clears the collector again.
        open();
        fill(true, phone, code, "12345678", "");
        // The SMS code is reused, and the refusal expected is the one for an existing account.
        reg("此帐号已存在，请直接登录");
        // Eleven characters starting with 1, dash included, get past the screen's own phone check,
        // so the toast comes from the backend.
        fill(true, "1390000-000", "123456", "12345678", "");
        reg("注册失败，萌主、小程序用户无需注册，请直接登录");
        // Refusals keep the screen open; only a successful registration finishes it.
        assertFalse(a.isFinishing());
    }

    @Test
    public void registerChecksInOrder() {
        // Every field is wrong, yet only the agreement message appears: checks stop at the first
        // failure, in the order agreement, phone, SMS code, password, invite code.
        fill(false, "139", "1", "1", "1");
        reg("请阅读并勾选用户协议及隐私政策");
        // Ten digits are refused as a phone number before the code is looked at.
        fill(true, "1390000000", "1", "1", "1");
        reg("请输入正确的手机号码");
        // A five-digit code fails, while the six-digit 123456 passes below.
        fill(true, "13900000000", "12345", "1", "1");
        reg("请输入正确的短信验证码");
        // Seven characters is one under the 8 to 16 password range.
        fill(true, "13900000000", "123456", "1234567", "1");
        reg("请输入8到16位的密码");
        // An invite of 5 characters is refused, while 6 characters pass below.
        fill(true, "13900000000", "123456", "1234567890123456", "12345");
        reg("请输入正确的邀请码");
        // 16 characters and a 6-character invite code pass: the backend answers.
        fill(true, TestSupport.newPhone(), "123456", "1234567890123456", "ABCDEF");
        // The unsent code 123456 reaches the backend, which answers with its code-mismatch toast.
        reg("验证码错误，请确认后重试");
    }

    @Test
    public void sendCodeChecksNumberAndCountsDown() {
        Button send = a.findViewById(R.id.resendSmsBtn);
        // A number starting with 2, ten digits and twelve digits are each refused locally; the
        // toast is there at once, with no wait.
        for (String bad : new String[] {"23900000000", "1390000000", "139000000000"}) {
            ShadowToast.reset();
            ((EditText) a.findViewById(R.id.et_userName)).setText(bad);
            send.performClick();
            assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        }
        String phone = TestSupport.newPhone();
        sendCode(phone);
        // The label follows the counter once a second: 60s after one second, 1s after sixty, and
        // the original send text after sixty-one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("60s", send.getText().toString());
        // While it counts taps are ignored: not even the number is checked.
        ShadowToast.reset();
        ((EditText) a.findViewById(R.id.et_userName)).setText("2");
        // This tap, with the invalid number "2" in the field, comes during the countdown.
        send.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals("1s", send.getText().toString());
        send.performClick();
        // Neither tap during the countdown produced a toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("发送验证码", send.getText().toString());
        // Once the countdown ends, the same invalid number is checked again and refused.
        send.performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        // The number can be sent to again; sendCode waits for a new count of 60.
        sendCode(phone);
    }

    @Test
    public void linksOpenPagesAndReturnCloses() {
        // Three parallel arrays: the link view, the title expected as pageName and a fragment
        // expected in pageUrl; index i of each belongs together.
        int[] links = {R.id.fwxyBtn, R.id.sqsyxyBtn, R.id.yszcBtn};
        String[] names = {"服务协议", "社区使用协议", "隐私政策"};
        String[] pages = {"serviceAgreement.html?t=", "communityAgreement.html?t=", "yszc.html?t="};
        for (int i = 0; i < links.length; i++) {
            a.findViewById(links[i]).performClick();
            Intent page = shadowOf(a).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(names[i], page.getStringExtra("pageName"));
            // Only the page path and the start of its t parameter are compared; the value after t=
            // is left unchecked.
            assertTrue(page.getStringExtra("pageUrl").contains(pages[i]));
        }
        a.findViewById(R.id.activity_ReturnBtn).performClick();
        // Return closes the registration screen at once.
        assertTrue(a.isFinishing());
    }
}
