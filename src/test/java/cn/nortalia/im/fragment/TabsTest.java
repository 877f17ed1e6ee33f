/*
 * Tests the discover, message and my tabs of MainActivity, using the recording WebView shadow and
 * helpers from HomeFragmentTest. open starts the screen, taps a tab button and returns that tab's
 * WebView. pageTab runs the shared sequence for the discover and message tabs, and the my-tab
 * tests cover the scan button's login gate, the events that reload the account page, and page
 * commands.
 */
package cn.nortalia.im.fragment;

import static cn.nortalia.im.TestSupport.bridge;
import static cn.nortalia.im.fragment.HomeFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.webkit.WebView;

import cn.nortalia.im.*;
import cn.nortalia.im.entity.MessageEvent;
import cn.nortalia.im.zxing.activity.HomeCaptureActivity;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The discover, message and my tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeFragmentTest.RecordingWebView.class)
public class TabsTest {
    /**
     * The started screen and the root view of the tab it shows, which pull and findViewById use.
     */
    MainActivity a;
    View tab;

    /** Starts the main screen and taps the tab's button. */
    WebView open(boolean login, int button, int webViewId) {
        a = MainActivityTest.start(login);
        a.findViewById(button).performClick();
        // Idling lets the tab switch finish before the shown fragment is read.
        idle();
        tab = MainActivityTest.shown(a).getView();
        return tab.findViewById(webViewId);
    }

    /**
     * Posts an event on the default EventBus, then idles so any work the subscribers post to the
     * main thread has run.
     */
    static void post(String msg) {
        EventBus.getDefault().post(new MessageEvent(msg));
        idle();
    }

    @After
    public void stop() {
        MainActivityTest.ctl.pause().stop().destroy();
    }

    /** The discover and message tabs take the same steps on their own pages. */
    void pageTab(int button, String url, String ownPage) throws Exception {
        // The discover and message tabs both hold their page in a WebView with the mallWebView id.
        WebView w = open(true, button, R.id.mallWebView);
        assertTrue(loaded(w, url));
        urls(w).clear();
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
        // On page finish these tabs send only the platform and the user info, without the version
        // and location calls the home tab makes.
        assertEquals(Arrays.asList("javascript:InitPlatform('android')", initUserInfo()), urls(w));
        routesLinks(a, w, ownPage);
        pull(tab);
        // A pull reloads the WebView in place, so the reload count goes to 1, and a login event
        // adds a second reload.
        assertEquals(1, shadowOf(w).getReloadInvocations());
        post("login");
        assertEquals(2, shadowOf(w).getReloadInvocations());
        // A "scrollto:" event passes the part after the colon to the page's scrollto function.
        post("scrollto:news");
        assertEquals("javascript:scrollto('news')", shadowOf(w).getLastLoadedUrl());
        bridge(w, "logout");
        assertEquals("", sp("user_id"));
        assertEquals("javascript:InitUserInfo('')", shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void discoverTab() throws Exception {
        // Each tab loads from its own host, and its own pages there count as in-app links.
        pageTab(R.id.icon_community_btn, "https://www.app-site.example/vueApp/discover?t=",
                "https://www.app-site.example/vueApp/topic?id=1");
    }

    @Test
    public void messageTab() throws Exception {
        pageTab(R.id.icon_yuyue_btn, "https://www.app-host.example/vueApp/message?t=",
                "https://www.app-host.example/vueApp/chat?id=1");
    }

    @Test
    public void myTabScanAndEvents() {
        String account = "https://www.app-host.example/vueApp/account?t=";
        // Opened logged out, so the scan button first leads to login.
        WebView w = open(false, R.id.icon_my_btn, R.id.webView);
        assertTrue(loaded(w, account));
        routesLinks(a, w, "https://www.app-host.example/vueApp/orders");
        tab.findViewById(R.id.scanBtn).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        MainActivityTest.login();
        // Once logged in and with camera permission granted, the same button starts the capture
        // screen.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tab.findViewById(R.id.scanBtn).performClick();
        assertEquals(HomeCaptureActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Each of these events resends the current login to the page and then reloads the account
        // page.
        for (String event : new String[]{"login", "userinfo", "logout"}) {
            urls(w).clear();
            post(event);
            assertEquals(initUserInfo(), urls(w).get(0));
            assertTrue(urls(w).get(1).startsWith(account));
        }
    }

    @Test
    public void myTabPageCommands() throws Exception {
        WebView w = open(true, R.id.icon_my_btn, R.id.webView);
        pagecontrol(w, "gotoSportMiniProgram");
        assertEquals("请先安装微信应用", ShadowToast.getTextOfLatestToast());
        // openHomePage switches the main screen back to the home fragment.
        bridge(w, "openHomePage");
        assertTrue(MainActivityTest.shown(a) instanceof HomeFragment);
        urls(w).clear();
        bridge(w, "logout");
        assertEquals("", sp("user_id"));
        assertEquals("javascript:InitUserInfo('')", urls(w).get(0));
        assertTrue(loaded(w, "https://www.app-host.example/vueApp/account?t="));
    }
}
