/*
 * Calls the JsInterface object that a screen registers on its WebView as "AndroidWebView"
 * directly, as page script would, and checks the screens it opens and their extras, the payment
 * hand-offs, how openpage tracks open login pages, and how share fills the share fields. home
 * builds MainActivity; androidWebView records the screen, idles and drains the intents the screen
 * started by itself; opened then idles and takes the next intent that screen started. Page
 * arguments are pipe-separated fields such as name|url|extra.
 */
package cn.nortalia.im.jsinterface;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import cn.nortalia.im.LoginActivity;
import cn.nortalia.im.MainActivity;
import cn.nortalia.im.R;
import cn.nortalia.im.TestSupport;
import cn.nortalia.im.WebViewActivity;
import cn.nortalia.im.WebViewNoTitleActivity;
import cn.nortalia.im.common.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JsInterfaceTest {
    /**
     * Four fields: page URL, title, description and image URL, which the last test finds in the
     * matching share fields.
     */
    private static final String SHARE = "https://app.example/p|标题|描述|https://i.example/t.png";
    /**
     * The screen whose started intents opened reads; each androidWebView call replaces it.
     */
    private Activity screen;

    /** Opens the main screen (logged in or not) and returns the home tab page's AndroidWebView. */
    private JsInterface home(boolean loggedIn) {
        MainActivity.clearLoginRegisterActivity(); // login pages that other tests left open (Robolectric destroys none)
        if (loggedIn) {
            // A stored user_id is what makes these screens treat the user as logged in.
            SPUtils.put(RuntimeEnvironment.getApplication(), "user_id", "100001");
        }
        return androidWebView(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.homeWebView);
    }

    private JsInterface androidWebView(Activity a, int webViewId) {
        screen = a;
        // Idling first lets the screen's startup work start whatever it starts.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call takes one recorded intent, so the loop empties the queue and opened later sees
        // only what the test's own calls start.
        while (shadowOf(a).getNextStartedActivity() != null) {
            // what the screen opened by itself
        }
        // The registered object is the JsInterface itself, so its methods can be called directly.
        return (JsInterface) shadowOf((WebView) a.findViewById(webViewId)).getJavascriptInterface("AndroidWebView");
    }

    /** The screen opened next: its class and (when name is given) its page name and URL. */
    private Intent opened(Class<?> type, String name, String url) {
        // Idling lets a call that posts its work start the screen before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(screen).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        if (name != null) {
            assertEquals(name, i.getStringExtra("pageName"));
            assertEquals(url, i.getStringExtra("pageUrl"));
        }
        return i;
    }

    private static boolean logged(String tag, String text) {
        // True when any log line under the tag contains the text.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void pageCallsOpenScreens() {
        JsInterface js = home(true);
        // A third field becomes the btnStyle extra; openurlnotitle, given only two fields, passes
        // "back".
        js.loadurl("活动|https://app.example/x|close");
        assertEquals("close", opened(WebViewActivity.class, "活动", "https://app.example/x").getStringExtra("btnStyle"));
        js.openurlnotitle("商品|https://app.example/m");
        assertEquals("back", opened(WebViewNoTitleActivity.class, "商品", "https://app.example/m").getStringExtra("btnStyle"));
        js.tomartdetail("详情|https://app.example/d");
        assertEquals("yes", opened(WebViewNoTitleActivity.class, "详情", "https://app.example/d").getStringExtra("displayShareBtn"));
        js.tomartsubview("子页|https://app.example/s");
        opened(WebViewNoTitleActivity.class, "子页", "https://app.example/s");
        js.toorderdetail("订单|https://app.example/o");
        opened(WebViewActivity.class, "订单", "https://app.example/o");
        // "reg" opens the web screen with a fixed register URL, whatever the page passes.
        js.openpage("reg");
        opened(WebViewActivity.class, "注册", "https://app.example/vueApp/register.html?v=1");
        // A stored wx_unionid shows that opening login clears it.
        SPUtils.put(screen, "wx_unionid", "u1");
        js.openpage("login");
        opened(LoginActivity.class, "登录", "");
        assertEquals("", SPUtils.getAsString(screen, "wx_unionid"));
        assertFalse(screen.isFinishing());
        // "close" finishes the screen the page is on.
        js.openpage("close");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loginGateSendsLoggedOutPagesToLogin() {
        JsInterface js = home(false);
        // While logged out, the first three calls open the login screen instead of the page, but
        // tomartsubview still opens its page.
        js.loadurl("活动|https://app.example/x");
        opened(LoginActivity.class, null, null);
        js.openurlnotitle("商品|https://app.example/m");
        opened(LoginActivity.class, null, null);
        js.tomartdetail("详情|https://app.example/d");
        opened(LoginActivity.class, null, null);
        js.tomartsubview("子页|https://app.example/s");
        opened(WebViewNoTitleActivity.class, "子页", "https://app.example/s");
    }

    @Test
    public void paymentsReachWeChatAndAlipay() throws Exception {
        // The installed package carries the signature constant from the SDK class and a pay entry
        // class in its meta-data, giving the pay request an app and an activity to reach.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[] {new Signature((String) ReflectionHelpers.getStaticField(
                Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        JsInterface js = home(true);
        // The order lacks its closing brace, which each call below adds; without a prepay_id no
        // activity is started.
        String order = "{'appid':'wx1','mch_id':'m','nonceStr':'n','timeStamp':'1','Sign':'s1'";
        js.weixinpay(order + "}");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        js.weixinpay(order + ",'prepay_id':'p'}");
        // The request goes out as an intent from the application, with Sign and prepay_id carried
        // in the SDK's extras.
        Intent pay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm.plugin.base.stub.WXPayEntryActivity", pay.getComponent().getClassName());
        assertEquals("s1", pay.getStringExtra("_wxapi_payreq_sign"));
        assertEquals("p", pay.getStringExtra("_wxapi_payreq_prepayid"));
        js.alipay("{'data':'order=1'}");
        // The Alipay result arrives later, so the test waits for the log line that carries this
        // status.
        TestSupport.waitFor(() -> logged("sendAliPay result: ", "resultStatus=6001"));
    }

    /** Closed login pages leave the list: openpage("login") opens a login page after two SMS logins with a
     * logout between, and over an open login page it closes the 注册 page instead. */
    @Test
    public void openpageLoginFollowsTheOpenLoginPages() throws Exception {
        JsInterface js = home(false);
        WebView home = screen.findViewById(R.id.homeWebView);
        // Each round logs in by SMS on a login page the page opened, then logs out, leaving that
        // page closed.
        for (int i = 0; i < 2; i++) {
            js.openpage("login");
            ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class,
                    opened(LoginActivity.class, "登录", "")).setup();
            LoginActivity a = c.get();
            String phone = TestSupport.newPhone();
            // Ticks the checkbox, enters a fresh phone number, requests a code and types the code
            // found in the backend log.
            a.findViewById(R.id.mCheckBox).performClick();
            ((TextView) a.findViewById(R.id.sms_userName)).setText(phone);
            a.findViewById(R.id.resendSmsBtn).performClick();
            ((TextView) a.findViewById(R.id.sms_Code)).setText(TestSupport.backendLog("SMS", phone));
            a.findViewById(R.id.sms_login_btn).performClick();
            // A successful login finishes the login page and returns to the main screen.
            TestSupport.waitFor(a::isFinishing);
            opened(MainActivity.class, null, null);
            // Destroying the finished login page is the step that removes it from the list of open
            // login pages.
            c.pause().stop().destroy();
            TestSupport.bridge(home, "logout");
        }
        // With no login page left open, openpage("login") still opens one, and this one stays
        // open.
        js.openpage("login");
        Robolectric.buildActivity(LoginActivity.class, opened(LoginActivity.class, "登录", "")).setup();
        js.openpage("reg");
        Activity reg = Robolectric.buildActivity(WebViewActivity.class, opened(WebViewActivity.class, "注册",
                "https://app.example/vueApp/register.html?v=1")).setup().get();
        // With that login page open, the call closes the register page and starts nothing new.
        js.openpage("login");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reg.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void shareFillsTheCurrentScreensShare() {
        // Sharing on the home screen shows its share window and sets MainActivity's static page
        // URL.
        home(true).share(SHARE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VISIBLE, screen.findViewById(R.id.shareWindow).getVisibility());
        assertEquals("https://app.example/p", ReflectionHelpers.getStaticField(MainActivity.class, "share_webpageUrl"));
        Intent i = new Intent(screen, WebViewNoTitleActivity.class).putExtra("pageName", "A").putExtra("pageUrl", "https://app.example/a");
        // Switches to a no-title web screen; screen now refers to it.
        JsInterface js = androidWebView(Robolectric.buildActivity(WebViewNoTitleActivity.class, i).setup().get(), R.id.webView);
        // With only three fields, the share button stays hidden.
        js.share("https://app.example/p|标题|描述");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GONE, screen.findViewById(R.id.shareBtn).getVisibility());
        // With all four fields, the button shows and each value lands in the matching static field
        // read from WebViewActivity.
        js.share(SHARE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VISIBLE, screen.findViewById(R.id.shareBtn).getVisibility());
        for (String[] f : new String[][] {{"share_title", "标题"}, {"share_description", "描述"},
                {"share_webpageUrl", "https://app.example/p"}, {"share_imgurl", "https://i.example/t.png"}}) {
            assertEquals(f[1], ReflectionHelpers.getStaticField(WebViewActivity.class, f[0]));
        }
    }
}
