/*
 * Robolectric tests for MainActivity: a logged-out start, the launch-image countdown, tab
 * switching, the share grid's WeChat request, the login-error dialog, the loading dialog, the
 * lost-network toast and the double back press. start() can first store a login through
 * UserUtil.setLoginInfo, builds the activity and drains the main looper. shown() finds the visible
 * tab fragment. The controller is kept in ctl so the @After method can destroy the activity each
 * test started.
 */
package cn.nortalia.im;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.nortalia.im.common.SPUtils;
import cn.nortalia.im.common.UserUtil;
import cn.nortalia.im.fragment.*;
import cn.nortalia.im.jsinterface.JsInterface;

import com.alibaba.fastjson.JSON;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The controller from the last start; stop() uses it, so every test must call start.
     */
    public static ActivityController<MainActivity> ctl;

    /** Stores a login as the app does. */
    public static void login() {
        // Stores user u7 with token tk7; the nickname contains an apostrophe.
        UserUtil.setLoginInfo(RuntimeEnvironment.getApplication(),
                JSON.parseObject("{\"user_id\":\"u7\",\"mobile\":\"13900000007\",\"nickname\":\"O'Neil\"}"), "tk7");
    }

    /** Starts the main screen, logged in or not. */
    public static MainActivity start(boolean login) {
        if (login) {
            login();
        }
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return ctl.get();
    }

    /** The tab fragment that shows. */
    public static Fragment shown(MainActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // The first BaseEventBusFragment that is not hidden counts as the shown tab; null if
            // there is none.
            if (f instanceof BaseEventBusFragment && !f.isHidden()) return f;
        }
        return null;
    }

    /** Closes the screen, so its tabs leave EventBus. */
    @After
    public void stop() {
        ctl.pause().stop().destroy();
    }

    static String sp(String key) {
        return SPUtils.getAsString(RuntimeEnvironment.getApplication(), key);
    }

    @Test
    public void loggedOutStartClearsLoginKeysAndAsksPermissions() {
        // Stale userToken and phone values that a logged-out start must clear.
        SPUtils.put(RuntimeEnvironment.getApplication(), "userToken", "old");
        SPUtils.put(RuntimeEnvironment.getApplication(), "phone", "13900000000");
        MainActivity a = start(false);
        assertEquals("", sp("userToken"));
        assertEquals("", sp("phone"));
        assertEquals(MainActivity.PERMISSION_REQUEST_CODE, shadowOf(a).getLastRequestedPermission().requestCode);
        // The fourth permission requested must be fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[3]);
    }

    @Test
    public void launchImageCountsDownAndSkips() {
        MainActivity a = start(false);
        TextView btn = a.findViewById(R.id.starter_btn);
        View img = a.findViewById(R.id.launchImg);
        String[] texts = {"跳过(3s)", "跳过(2s)", "跳过(1s)"};
        // Each second the label counts 3, 2, 1, while the image stays visible.
        for (int i = 0; i < texts.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(texts[i], btn.getText().toString());
            assertEquals(View.VISIBLE, img.getVisibility());
        }
        // Skip hides the image at once. A second later the image and the button are both gone.
        btn.performClick();
        assertEquals(View.INVISIBLE, img.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, img.getVisibility());
        assertEquals(View.GONE, btn.getVisibility());
        // Three more seconds leave the label at 1s, so the countdown stopped at the skip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("跳过(1s)", btn.getText().toString());
    }

    @Test
    public void tabsShowTheirFragmentsAndPlusOpensPublish() {
        MainActivity a = start(false);
        assertTrue(shown(a) instanceof HomeFragment);
        // ids and tabs are parallel arrays; the last click returns to home.
        int[] ids = {R.id.icon_community_btn, R.id.icon_yuyue_btn, R.id.icon_my_btn, R.id.icon_home_btn};
        Class<?>[] tabs = {DiscoverFragment.class, MessageFragment.class, MyFragment.class, HomeFragment.class};
        for (int i = 0; i < ids.length; i++) {
            a.findViewById(ids[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tabs[i], shown(a).getClass());
        }
        a.findViewById(R.id.mIvAdd).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://www.app-host.example/vueApp/special", next.getStringExtra("pageUrl"));
    }

    @Test
    public void shareGridBuildsWeChatRequest() throws Exception {
        MainActivity a = start(false);
        File img = new File(a.getCacheDir(), "thumb.png");
        try (FileOutputStream out = new FileOutputStream(img)) {
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WebView home = a.findViewById(R.id.homeWebView);
        ((JsInterface) shadowOf(home).getJavascriptInterface("AndroidWebView"))
                .share("https://www.app.example/p|T|D|" + img.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup window = a.findViewById(R.id.shareWindow);
        assertEquals(View.VISIBLE, window.getVisibility());
        GridView grid = a.findViewById(R.id.sharelv);
        // Item 1 must build a request for WXSceneTimeline with the shared title; waitFor polls
        // until a.req is set.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        TestSupport.waitFor(() -> a.req != null);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, a.req.scene);
        assertEquals("T", a.req.message.title);
        // The window's first child closes it, which only makes it invisible.
        window.getChildAt(0).performClick();
        assertEquals(View.INVISIBLE, window.getVisibility());
    }

    @Test
    public void loginErrorDialogFollowsNextStep() {
        MainActivity a = start(false);
        // Each row holds the next step, the token and the appToken expected after OK. setToken
        // stores t1, other keeps t1, and relogin clears it.
        String[][] steps = {{"setToken", "t1", "t1"}, {"other", "t2", "t1"}, {"relogin", "t3", ""}};
        for (String[] s : steps) {
            MainActivity.openLoginErrDialog("msg " + s[0], s[1], s[0]);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("msg " + s[0], shadowOf(d).getMessage().toString());
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(d.isShowing());
            assertEquals(s[2], sp("appToken"));
        }
        // The relogin step also opened LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loadingDialogShowsAndHides() {
        start(false);
        MainActivity.showLoadingDialog();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        MainActivity.hideLoadingDialog();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void lostNetworkToasts() {
        MainActivity a = start(false);
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        // With no active network, ZyBroadcastReceiver reports NETWORK_NONE, and the main screen
        // toasts.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("网络异常，请检查你的网络连接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondBackWithinTwoSecondsExits() throws Exception {
        MainActivity a = start(false);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100); // the app reads the wall clock
        // A press more than 2 s after the first only shows the hint again; the third press, within
        // 2 s, exits.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
    }
}
