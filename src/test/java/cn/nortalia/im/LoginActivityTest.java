/*
 * Robolectric tests for LoginActivity's login paths: one-key login with the device's number,
 * sending the SMS code and its countdown, SMS login and the order of its checks, WeChat login
 * through a WXEntryActivity reply, and avatar capture and upload, including refused permissions.
 * Small helpers open the page, advance the main looper, type into fields, and read the latest
 * toast and stored preferences. newPhone, backendLog and waitFor come from TestSupport; waitFor is
 * used to repeat a check until it holds.
 */
package cn.nortalia.im;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static cn.nortalia.im.TestSupport.backendLog;
import static cn.nortalia.im.TestSupport.newPhone;
import static cn.nortalia.im.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.nortalia.im.common.SPUtils;
import cn.nortalia.im.wxapi.WXEntryActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Toast texts the page shows when the agreement box is unticked or the number is invalid.
     */
    static final String AGREE_TOAST = "请阅读并勾选服务协议及社区使用协议";
    static final String BAD_PHONE_TOAST = "请输入正确的手机号码";
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start and resume; idle(0) then runs main-looper
     * tasks that are already due.
     */
    static ActivityController<LoginActivity> open() {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        idle(0);
        return c;
    }

    /**
     * Advances the paused main-looper clock and runs the tasks that fall due, so countdowns pass
     * without real waiting.
     */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String sp(String key) {
        return SPUtils.getAsString(app, key);
    }

    /**
     * The one-element array lets the lambda store the intent it polls for. The result is the class
     * name of the first activity started.
     */
    static String started(Activity a) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    /** One-key login and UserUtil.setLoginInfo: the device's number logs in on open and is stored. */
    @Test
    public void oneKeyLoginOnOpen() {
        String phone = newPhone();
        // The device number carries a +86 prefix, but the test expects the bare number to be
        // stored as mobile.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+86" + phone);
        assertEquals(MainActivity.class.getName(), started(open().get()));
        // LoginInfo must hold the same mobile, user_id and token as the separate keys, plus
        // platform android.
        JSONObject info = JSON.parseObject(sp("LoginInfo"));
        assertEquals(phone, sp("mobile"));
        assertEquals(phone, info.getString("mobile"));
        assertEquals(sp("user_id"), info.getString("user_id"));
        assertEquals(sp("token"), info.getString("token"));
        assertEquals("android", info.getString("platform"));
        // One assert covers three rules: LoginInfo has no id key, and both id and token are stored
        // non-empty.
        assertFalse(info.containsKey("id") || sp("id").isEmpty() || sp("token").isEmpty());
    }

    /** One-key login failures: the server refuses the number; no number on the device (phone_login). */
    @Test
    public void oneKeyFailuresToastAndCloseLoading() {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // The server refuses this number. The test expects the failure toast and then an emptied
        // loading box.
        shadowOf(tm).setLine1Number("12345");
        LoginActivity a = open().get();
        ViewGroup box = a.findViewById(R.id.loadingBox);
        waitFor(() -> "登录失败，请重试。".equals(toast()));
        waitFor(() -> box.getChildCount() == 0);
        // With no number on the device, a tap on phone_login adds the loading view at once. The
        // next idle removes it and toasts the init failure, and no activity starts.
        shadowOf(tm).setLine1Number(null);
        a.findViewById(R.id.phone_login).performClick();
        assertEquals(1, box.getChildCount());
        idle(0);
        assertEquals(0, box.getChildCount());
        assertEquals("一键登录初始化失败，请重试", toast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** The SMS code send and its countdown: 11 characters, code sent, "60s".."1s", taps ignored meanwhile. */
    @Test
    public void smsCodeCountdown() {
        LoginActivity a = open().get();
        TextView send = a.findViewById(R.id.resendSmsBtn);
        // Ten digits are refused before anything is sent.
        type(a, R.id.sms_userName, "1391234567");
        send.performClick();
        assertEquals(BAD_PHONE_TOAST, toast());
        String phone = newPhone();
        type(a, R.id.sms_userName, phone);
        send.performClick();
        // backendLog looks up the SMS sent to this number.
        backendLog("SMS", phone);
        // After a successful send, focus moves to the code field.
        waitFor(a.findViewById(R.id.sms_Code)::isFocused);
        // One second later the label reads 60s, after 59 more seconds 1s, and one second after
        // that the label resets.
        idle(1);
        assertEquals("60s", send.getText().toString());
        // Toasts are cleared so the count covers only the next tap. Even the invalid "1" shows no
        // toast while the countdown runs, so the tap is ignored.
        ShadowToast.reset();
        type(a, R.id.sms_userName, "1");
        send.performClick();
        assertEquals(0, ShadowToast.shownToastCount());
        idle(59);
        assertEquals("1s", send.getText().toString());
        idle(1);
        assertEquals("发送验证码", send.getText().toString());
        // Once the countdown ends, taps are validated again.
        send.performClick();
        assertEquals(BAD_PHONE_TOAST, toast());
    }

    /** SMS login: a wrong code is refused, the sent code logs in. */
    @Test
    public void smsLogin() {
        LoginActivity a = open().get();
        String phone = newPhone();
        // The box starts unticked, so one click ticks it.
        a.findViewById(R.id.mCheckBox).performClick();
        type(a, R.id.sms_userName, phone);
        a.findViewById(R.id.resendSmsBtn).performClick();
        // The string backendLog returns is later typed as the correct code.
        String code = backendLog("SMS", phone);
        // A wrong code gets the failure toast. The real code then starts MainActivity and stores
        // the number.
        type(a, R.id.sms_Code, "x");
        a.findViewById(R.id.sms_login_btn).performClick();
        waitFor(() -> "登录失败，请重试。".equals(toast()));
        type(a, R.id.sms_Code, code);
        a.findViewById(R.id.sms_login_btn).performClick();
        assertEquals(MainActivity.class.getName(), started(a));
        assertEquals(phone, sp("mobile"));
    }

    /** SMS login checks in order: agreement box, 11 characters, code; nothing is sent before. */
    @Test
    public void smsLoginChecksInOrder() {
        LoginActivity a = open().get();
        // Each row holds the box state (non-empty means ticked), the number, the code and the
        // expected toast. An unticked box wins even with a valid number and code. Then ten digits
        // give the number toast, and an empty code the code toast.
        String[][] cases = {{"", "1", "", AGREE_TOAST}, {"", "13912345678", "1", AGREE_TOAST},
            {"y", "1391234567", "", BAD_PHONE_TOAST}, {"y", "13912345678", "", "请输入正确的短信验证码"}};
        for (String[] c : cases) {
            ((CheckBox) a.findViewById(R.id.mCheckBox)).setChecked(!c[0].isEmpty());
            type(a, R.id.sms_userName, c[1]);
            type(a, R.id.sms_Code, c[2]);
            a.findViewById(R.id.sms_login_btn).performClick();
            assertEquals(c[3], toast());
            // The loading box stays empty, so no request was started for any row.
            assertEquals(0, ((ViewGroup) a.findViewById(R.id.loadingBox)).getChildCount());
        }
    }

    /** WeChat login: agreement, WeChat missing, WeChat's reply stored, info page then bind page. */
    @Test
    public void weChatLogin() {
        ActivityController<LoginActivity> c = open();
        LoginActivity a = c.get();
        // Unticked, the tap gives the agreement toast. Ticked, it reports that WeChat is not
        // installed, since the test device has none.
        a.findViewById(R.id.weixin_login).performClick();
        assertEquals(AGREE_TOAST, toast());
        a.findViewById(R.id.mCheckBox).performClick();
        a.findViewById(R.id.weixin_login).performClick();
        assertEquals("请先安装微信应用", toast());

        // A successful SendAuth reply with a unique code, written into a Bundle for the intent.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "c" + System.nanoTime();
        Bundle b = new Bundle();
        resp.toBundle(b);
        String content = "weixin://sendresp", pkg = "com.tencent.mm";
        Intent reply = new Intent(app, WXEntryActivity.class).putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_appPackage", pkg)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 1, pkg));
        // WXEntryActivity handles the reply, trades the code on its thread and finishes. The test
        // waits for that, then checks the stored values.
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get();
        waitFor(wx::isFinishing);
        assertTrue(sp("wx_unionid").startsWith("u"));
        assertTrue(sp("wx_headPic").startsWith("https://www.image-host.example/uploads/"));

        // Pausing and resuming the login page, then checking that the info page shows the nickname
        // WXEntryActivity stored.
        c.pause().resume();
        idle(0);
        assertEquals(sp("wx_realName"), ((TextView) a.findViewById(R.id.wx_realName)).getText().toString());
        a.findViewById(R.id.wx_nextBtn).performClick();
        idle(0);
        // After next, regArea exists and wx_nextBtn is gone, so the info page has been replaced.
        assertTrue(a.findViewById(R.id.regArea) != null && a.findViewById(R.id.wx_nextBtn) == null);
    }

    /** Avatar: a denied camera toasts and offers settings; granted, the cropped photo is uploaded. */
    @Test
    public void avatarUpload() throws Exception {
        // A stored wx_unionid is set before any page opens. pickCamera then taps wx_headPic on the
        // opened page.
        SPUtils.put(app, "wx_unionid", "u1");
        String[] perms = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA};
        // Storage and camera are refused, so choosing the camera triggers a permission request.
        shadowOf(app).denyPermissions(perms);
        LoginActivity a = pickCamera();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        shadowOf(a).getNextStartedActivity(); // the system's permission screen answers "deny"
        // One DENIED result for each of the three requested permissions.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED});
        assertEquals("因未被授权，拍照不可用", toast());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:cn.nortalia.im", settings.getDataString());

        // With permissions granted, two answers follow: first the camera screen, then the crop
        // screen. The test then waits for the upload to store the new wx_headPic.
        shadowOf(app).grantPermissions(perms);
        a = pickCamera();
        answerWithImage(a);
        answerWithImage(a);
        waitFor(() -> sp("wx_headPic").startsWith("https://www.image-host.example/uploads/"));
    }

    /** Opens the WeChat info page and chooses "拍照上传" in the avatar dialog. */
    private static LoginActivity pickCamera() {
        LoginActivity a = open().get();
        a.findViewById(R.id.wx_headPic).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        return a;
    }

    /** Answers the started camera or crop screen: an image at its output uri, RESULT_OK. */
    private static void answerWithImage(Activity a) throws Exception {
        // The screen's output uri comes from EXTRA_OUTPUT of the last intent started for a result.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // FileProvider's "cache" path: the file the camera or crop screen would write.
        try (OutputStream o = new FileOutputStream(new File(a.getCacheDir(), out.getPath().substring(6)))) {
            // A 60 by 60 PNG stands in for the photo.
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // RESULT_OK with an empty data intent, so the page has to read the image from its own
        // output file.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent());
    }
}
