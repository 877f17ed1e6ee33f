/*
 * Drives the home tab of MainActivity under Robolectric and checks what the fragment sends to its
 * WebView. The RecordingWebView shadow records every loadUrl, so tests can compare the exact
 * javascript: calls made after a page finishes, after a pull, after login or logout events, and
 * after page commands. The static helpers read that record, call the page bridge, pull the refresh
 * layout and read preferences; TabsTest reuses them. Each test opens the screen through open,
 * which uses MainActivityTest.start, and stop tears that activity down after the test.
 */
package cn.nortalia.im.fragment;

import static cn.nortalia.im.MainActivityTest.start;
import static cn.nortalia.im.TestSupport.bridge;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.jpush.android.api.JPushInterface;
import cn.nortalia.im.*;
import cn.nortalia.im.common.SPUtils;
import cn.nortalia.im.entity.MessageEvent;
import cn.nortalia.im.zxing.activity.HomeCaptureActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeFragmentTest.RecordingWebView.class)
public class HomeFragmentTest {
    /**
     * Loaded index URLs carry a value after "t=", so tests match them by this prefix and never by
     * the whole URL.
     */
    static final String INDEX = "https://www.app.example/vueApp/index?t=";

    /** Records every URL (and javascript: call) the app loads into a WebView; off the main thread it throws, as a WebView does. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * One list per WebView shadow; tests clear it to look only at the calls made after a given
         * step.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // A load from a background thread fails the test here, where a real WebView would also
            // refuse it.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("A WebView method was called on thread " + Thread.currentThread().getName());
            }
            urls.add(url);
            // Passing the call on keeps ShadowWebView's own record, which getLastLoadedUrl reads.
            super.loadUrl(url);
        }
    }

    static List<String> urls(WebView w) {
        // The cast holds only because the @Config on each test class installs RecordingWebView as
        // the WebView shadow.
        return ((RecordingWebView) shadowOf(w)).urls;
    }

    /** The page's call Android.pagecontrol(cmd). */
    static void pagecontrol(WebView w, String cmd) throws Exception {
        // The object registered under "Android" is called by reflection, so this helper needs no
        // compile-time type for it.
        Object js = shadowOf(w).getJavascriptInterface("Android");
        js.getClass().getMethod("pagecontrol", String.class).invoke(js, cmd);
        // Idling runs whatever the command posted to the main thread before the caller checks the
        // result.
        idle();
    }

    /** The InitUserInfo call with the stored login as a quoted script string. */
    static String initUserInfo() {
        // JSONObject.quote wraps the stored text in double quotes and escapes its inner quotes, so
        // it can be embedded as a string argument in the script.
        return "javascript:InitUserInfo(" + JSONObject.quote(sp("LoginInfo")) + ")";
    }

    /** The tab's own https pages load in place; a link to another site goes to the browser. */
    static void routesLinks(Activity a, WebView w, String ownPage) {
        WebViewClient c = shadowOf(w).getWebViewClient();
        // Clearing the queue first keeps activities started earlier from matching the checks
        // below.
        shadowOf(a).clearNextStartedActivities();
        // The tab's own page is handled by loading it into the same WebView, with no activity
        // started.
        assertTrue(c.shouldOverrideUrlLoading(w, ownPage));
        assertEquals(ownPage, shadowOf(w).getLastLoadedUrl());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Another site is also handled, but the WebView keeps its last page and an ACTION_VIEW
        // intent hands the link to the browser.
        assertTrue(c.shouldOverrideUrlLoading(w, "https://other.example/c"));
        assertEquals(ownPage, shadowOf(w).getLastLoadedUrl());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://other.example/c", i.getDataString());
    }

    /** A pull on the tab's refresh layout. */
    static void pull(View tab) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(
                tab.findViewById(R.id.srl_fresh), "mListener")).onRefresh();
        // The listener was read by reflection from SwipeRefreshLayout's private field and called
        // as a swipe would call it; idling then runs the reload it posts.
        idle();
    }

    static void idle() {
        // Runs every task that is due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean loaded(WebView w, String prefix) {
        // True when any recorded load begins with the prefix.
        return urls(w).stream().anyMatch(u -> u.startsWith(prefix));
    }

    static String sp(String key) {
        return SPUtils.getAsString(RuntimeEnvironment.getApplication(), key);
    }

    MainActivity a;
    WebView w;

    void open(boolean login) {
        // Starts the main screen logged in or out, and w is its home WebView.
        a = start(login);
        w = a.findViewById(R.id.homeWebView);
    }

    @After
    public void stop() {
        // Takes the activity opened through MainActivityTest through pause, stop and destroy, so
        // it does not carry over into the next test.
        MainActivityTest.ctl.pause().stop().destroy();
    }

    @Test
    public void pageFinishedInitsPageAndPullReloads() {
        // These stored coordinates reach the page as InitGeo(114.3,30.5).
        SPUtils.put(RuntimeEnvironment.getApplication(), "Longitude", "114.3");
        SPUtils.put(RuntimeEnvironment.getApplication(), "Latitude", "30.5");
        open(true);
        assertTrue(loaded(w, INDEX));
        // A logged-in start registers the stored user id, "u7", as the push alias.
        assertEquals("u7", JPushInterface.getAlias());
        // The calls expected on each page finish, in this order.
        List<String> init = Arrays.asList("javascript:GetVersion('android','3.2.1')",
                "javascript:InitPlatform('android')", initUserInfo(),
                "javascript:InitGeo(114.3,30.5)");
        WebViewClient c = shadowOf(w).getWebViewClient();
        // Clearing the record leaves only the calls made by the page-finish callbacks below.
        urls(w).clear();
        // The callback runs twice for the same load, yet the expected record holds the setup calls
        // and firstOpen only once, so the second run adds nothing.
        c.onPageFinished(w, INDEX);
        c.onPageFinished(w, INDEX);
        List<String> first = new ArrayList<>(init);
        first.add("javascript:firstOpen()");
        assertEquals(first, urls(w));
        assertEquals(View.GONE, a.findViewById(R.id.loadingBox).getVisibility());
        // A pull on the shown fragment reloads the index page.
        pull(MainActivityTest.shown(a).getView());
        assertTrue(loaded(w, INDEX));
        urls(w).clear();
        c.onPageFinished(w, INDEX);
        // After the reload, a page finish sends the setup calls again but not firstOpen.
        assertEquals(init, urls(w));
    }

    @Test
    public void linksRouteByKind() {
        open(false);
        shadowOf(a).clearNextStartedActivities();
        WebViewClient c = shadowOf(w).getWebViewClient();
        // A tel: link opens the dialer with the same number.
        assertTrue(c.shouldOverrideUrlLoading(w, "tel:10086"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, i.getAction());
        assertEquals("tel:10086", i.getDataString());
        // An https page under the app's vueApp path loads in place, with no activity started.
        assertTrue(c.shouldOverrideUrlLoading(w, "https://www.app.example/vueApp/a"));
        assertEquals("https://www.app.example/vueApp/a", shadowOf(w).getLastLoadedUrl());
        assertNull(shadowOf(a).getNextStartedActivity());
        // A plain http link, even on the app's host, goes to the browser just as another site
        // does.
        for (String url : new String[]{"http://www.app.example/b", "https://other.example/c"}) {
            assertTrue(c.shouldOverrideUrlLoading(w, url));
            i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(url, i.getDataString());
        }
    }

    @Test
    public void pageLogoutAndMenuIconClearLogin() throws Exception {
        open(true);
        urls(w).clear();
        // The page's logout clears the stored user and the push alias, sends an empty InitUserInfo
        // first, and reloads the index page.
        bridge(w, "logout");
        assertEquals("", sp("user_id"));
        assertEquals("", JPushInterface.getAlias());
        assertEquals("javascript:InitUserInfo('')", urls(w).get(0));
        assertTrue(loaded(w, INDEX));
        // After logging in again, the menu icon also clears the login and opens the login screen.
        MainActivityTest.login();
        a.findViewById(R.id.menuicon).performClick();
        assertEquals("", sp("user_id"));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginAndLogoutEventsReload() {
        open(false);
        MainActivityTest.login();
        urls(w).clear();
        // A login event first resends the stored login to the page, and then reloads the index
        // page.
        EventBus.getDefault().post(new MessageEvent("login"));
        idle();
        assertEquals(initUserInfo(), urls(w).get(0));
        assertTrue(urls(w).get(1).startsWith(INDEX));
        // Clearing preferences stands for the logged-out state, so the page then receives an empty
        // InitUserInfo.
        SPUtils.clear(a);
        urls(w).clear();
        EventBus.getDefault().post(new MessageEvent("logout"));
        idle();
        assertEquals("javascript:InitUserInfo('')", urls(w).get(0));
        assertTrue(urls(w).get(1).startsWith(INDEX));
    }

    @Test
    public void scanCoverAndMiniProgramCommands() throws Exception {
        open(false);
        // Without camera permission, the first openScan only asks for it.
        pagecontrol(w, "openScan");
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        pagecontrol(w, "openScan");
        assertEquals(HomeCaptureActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Showing the cover hides the add button, but keeps its place (INVISIBLE); hiding the
        // cover removes it (GONE) and shows the button again.
        pagecontrol(w, "showTabbarCover");
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottomCover).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.mIvAdd).getVisibility());
        pagecontrol(w, "hideTabbarCover");
        assertEquals(View.GONE, a.findViewById(R.id.bottomCover).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.mIvAdd).getVisibility());
        // The mini-program command ends in the toast text asserted below.
        pagecontrol(w, "gotoSportMiniProgram");
        assertEquals("请先安装微信应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationCommandsAskThenLocate() throws Exception {
        open(false);
        pagecontrol(w, "checkLocationAllowed");
        // Before any permission is granted, the page is told location is not allowed.
        assertEquals("javascript:getLocationAllowed(false)", shadowOf(w).getLastLoadedUrl());
        pagecontrol(w, "startLocation");
        // The request carries the fragment's own request code.
        assertEquals(HomeFragment.PERMISSION_REQUEST_CODE, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // A GPS fix stamped with the current time becomes the last known location for
        // startLocation to report.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(114.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(a.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        pagecontrol(w, "startLocation");
        // Only the latitude and longitude at the start of getLocation are checked; the stored
        // Latitude shows the fix was also saved.
        TestSupport.waitFor(() -> loaded(w, "javascript:getLocation(30.5,114.25,"));
        assertEquals("30.5", sp("Latitude"));
        pagecontrol(w, "checkLocationAllowed");
        assertEquals("javascript:getLocationAllowed(true)", shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void newerReleaseOffersUpdate() {
        open(true);
        // Release 3.2.2 is newer than the 3.2.1 the app reports through GetVersion, so an update
        // dialog appears that the user may cancel.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 3.2.2", shadowOf(d).getTitle().toString());
        assertEquals("修复已知问题，提升稳定性。", shadowOf(d).getMessage().toString());
        assertTrue(shadowOf(d).isCancelable());
    }
}
