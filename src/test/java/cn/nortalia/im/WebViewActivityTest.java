/*
 * Exercises the web page screens, WebViewActivity and its untitled subclass, from outside. open()
 * builds one from intent extras, and js() plays a page calling the Android.pagecontrol bridge on
 * the main thread. The screen's replies are read back as the WebView's last loaded URL, which
 * records both navigations and javascript: calls. Views, toasts, started intents, preferences and
 * EventBus events show the other effects. Tests that need the backend prepare users and images
 * with post() and upload() over OkHttp, and TestSupport waits while network or location callbacks
 * arrive.
 */
package cn.nortalia.im;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nortalia.im.common.SPUtils;
import cn.nortalia.im.entity.MessageEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private static final String API = "https://app.example/app-dev-api/";
    /**
     * Controller of the latest opened screen, kept so a test can drive it through pause, stop and
     * destroy.
     */
    private ActivityController<? extends WebViewActivity> ctl;
    /**
     * Latest screen from open(); earlier screens stay alive unless a command finishes them.
     */
    private WebViewActivity page;
    private WebView web;
    /**
     * Message of the last MessageEvent seen while this instance is registered.
     */
    private String event;

    /** Opens a page screen with extras given as name, value pairs. */
    private WebViewActivity open(Class<? extends WebViewActivity> type, String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), type);
        // Expects an even number of strings: a name at k and its value at k + 1.
        for (int k = 0; k < extras.length; k += 2) {
            i.putExtra(extras[k], extras[k + 1]);
        }
        ctl = Robolectric.buildActivity(type, i).setup();
        page = ctl.get();
        web = page.findViewById(R.id.webView);
        return page;
    }

    /** The page's Android.pagecontrol(cmd). */
    private void js(String cmd) {
        ((WebViewActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("Android")).pagecontrol(cmd);
        // Idling runs whatever the command posted to the main looper, so its effects are visible
        // to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String url() {
        // The last URL given to loadUrl, including the javascript: calls the screen makes to
        // answer the page.
        return shadowOf(web).getLastLoadedUrl();
    }

    private int visibility(int id) {
        return page.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private Intent next() {
        // Intents recorded by the application, so activities started from any screen are seen in
        // order, each returned once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** POSTs a body to the backend stand-in and returns its answer. */
    public static JSONObject post(String path, RequestBody body) throws Exception {
        // A synchronous request on the test thread, outside the app, to the backend's API root.
        Request r = new Request.Builder().url(API + path).post(body).build();
        // The answer must be JSON; callers read its data fields.
        return JSON.parseObject(new OkHttpClient().newCall(r).execute().body().string());
    }

    /** Uploads a 40x40 PNG to the backend stand-in; returns the URL it serves it under. */
    public static String upload() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An all-black 40x40 image, encoded as PNG in memory.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        // A multipart form with one part named file; the served URL is read from data.path of the
        // answer.
        return post("account/uploadLogo", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "a.png", RequestBody.create(MediaType.parse("image/png"), png.toByteArray()))
                .build()).getJSONObject("data").getString("path");
    }

    @Subscribe
    public void onEvent(MessageEvent e) {
        event = e.getMessage();
    }

    @Test
    public void titleAndBackStylesAndLoginReload() {
        // btnStyle "close" swaps the back icon for the close drawable.
        open(WebViewActivity.class, "pageName", "订单", "pageUrl", "https://app.example/a", "btnStyle", "close");
        assertEquals("订单", text(R.id.activity_Title));
        ImageView back = page.findViewById(R.id.backBtn);
        assertEquals(R.mipmap.close, shadowOf(back.getDrawable()).getCreatedFromResId());
        // A login event makes the screen reload its URL; the pattern expects a second t parameter
        // after the one added at opening.
        EventBus.getDefault().post(new MessageEvent("login"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(url().matches("https://app.example/a\\?t=\\d+&t=\\d+"));
    }

    @Test
    public void backKeyAsksThePage() {
        open(WebViewActivity.class, "pageName", "A", "pageUrl", "https://app.example/a?x=1");
        // Back is not handled natively: the page's back() is called and the screen stays open.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:back()", url());
        assertFalse(page.isFinishing());
        // Clearing the last URL proves that the return button makes its own back() call.
        web.loadUrl("about:blank");
        page.findViewById(R.id.activity_ReturnBtn).performClick();
        assertEquals("javascript:back()", url());
        assertFalse(page.isFinishing());
    }

    @Test
    public void pageCommandsDriveTheScreen() throws Exception {
        open(WebViewActivity.class, "pageName", "A", "pageUrl", "https://app.example/a");
        // Commands are "name" or "name:argument"; here the argument becomes the free button's
        // label.
        js("showfreebtn:去支付");
        assertEquals(VISIBLE, visibility(R.id.webView_FreeBtn));
        assertEquals("去支付", text(R.id.freeBtnTxt));
        page.findViewById(R.id.webView_FreeBtn).performClick();
        // Clicking the free button calls the page's freebtnclick().
        assertEquals("javascript:freebtnclick()", url());
        js("hidefreebtn");
        assertEquals(GONE, visibility(R.id.webView_FreeBtn));
        js("shareScreen:截图分享");
        assertEquals(VISIBLE, visibility(R.id.shareScreenBtn));
        assertEquals("截图分享", text(R.id.shareScreenBtn));
        js("startShare");
        assertEquals(VISIBLE, visibility(R.id.shareWindow));
        js("initshare:a|b|c|d");
        // The hide comes after initshare, so the result doesn't depend on what initshare did to
        // the button.
        js("hideShareBtn");
        assertEquals(GONE, visibility(R.id.shareBtn));
        js("checkLocationAllowed");
        // No location permission is granted in this test, so the page is told false.
        assertEquals("javascript:getLocationAllowed(false)", url());
        File junk = new File(page.getCacheDir(), "junk");
        // 4096 bytes in the cache directory make the size non-zero; the page gets it as a quoted
        // string of digits and dots followed by KB.
        Files.write(junk.toPath(), new byte[4096]);
        js("getCacheSize");
        assertTrue(url().matches("javascript:getCacheSize\\('[\\d.]+KB'\\)"));
        js("clearCache");
        assertEquals("缓存清理完成", ShadowToast.getTextOfLatestToast());
        // clearCache deleted the file and toasted when done.
        assertFalse(junk.exists());
        // Sent like a real page call, from another thread; the dialog it opens is then checked by
        // the label of its second item.
        TestSupport.bridge(web, "upload");
        ShadowAlertDialog popup = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("上传本地图片", popup.getItems()[1].toString());
        // With storage permissions granted, choosing the second item starts an ACTION_PICK for a
        // result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        popup.clickOnItem(1);
        assertEquals(Intent.ACTION_PICK, shadowOf(page).getNextStartedActivityForResult().intent.getAction());
        js("close");
        assertTrue(page.isFinishing());
    }

    @Test
    public void startLocationSendsTheFixToThePage() {
        // Permissions are granted before opening, so checkLocationAllowed answers true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        open(WebViewActivity.class, "pageName", "A", "pageUrl", "https://app.example/a");
        // A fix at 30.5, 104.25 stamped with the current time, set as the GPS provider's last
        // known location.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(104.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(page.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        js("checkLocationAllowed");
        assertEquals("javascript:getLocationAllowed(true)", url());
        js("startLocation");
        // The page gets getLocation(lat,lng,...) asynchronously; the remaining arguments are
        // unchecked, and the latitude is also stored as a string.
        TestSupport.waitFor(() -> url().startsWith("javascript:getLocation(30.5,104.25,"));
        assertEquals("30.5", SPUtils.getAsString(page, "Latitude"));
    }

    /** A denied location is not asked for again; failing location stops polling with the page. */
    @Test
    public void locationAsksOnceAndStopsWithThePage() throws Exception {
        open(WebViewActivity.class, "pageName", "A", "pageUrl", "https://app.example/a");
        js("startLocation");
        // Without permission, startLocation asks for the location permissions under the activity's
        // request code.
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        assertEquals(WebViewActivity.PERMISSION_REQUEST_CODE, asked.requestCode);
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Answering with both denied must not bring a new request: the last request is still the
        // same object.
        assertSame(asked, shadowOf(page).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(page.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        js("startLocation");
        js("startLocation");
        // Waits until at least one AmapError line has been logged with the provider enabled and
        // permissions granted.
        TestSupport.waitFor(() -> !ShadowLog.getLogsForTag("AmapError").isEmpty());
        // After destroy, the failure count must stay the same over six simulated seconds plus half
        // a real second, which also gives other threads time to log.
        ctl.pause().stop().destroy();
        int failures = ShadowLog.getLogsForTag("AmapError").size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(failures, ShadowLog.getLogsForTag("AmapError").size());
    }

    /** The finished page gets the login as a quoted script string; links to other sites go to the browser. */
    @Test
    public void pageFinishedAndLinks() {
        // Logs in first, so LoginInfo holds a value.
        MainActivityTest.login();
        open(WebViewActivity.class, "pageName", "A", "pageUrl", "https://app.example/a");
        WebViewClient c = shadowOf(web).getWebViewClient();
        // Calling the client directly plays the end of a page load.
        c.onPageFinished(web, "https://app.example/a");
        // The stored LoginInfo passes through JSON.toJSONString, so InitUserInfo receives it as
        // one quoted, escaped string literal.
        assertEquals("javascript:InitUserInfo(" + JSON.toJSONString(SPUtils.getAsString(page, "LoginInfo")) + ")", url());
        // Clears the intents started so far, so next() below sees only the browser intent.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The same host over http is loaded in the WebView itself.
        assertTrue(c.shouldOverrideUrlLoading(web, "http://app.example/b"));
        assertEquals("http://app.example/b", url());
        // Another host is handled too, but the WebView URL stays as it was and an ACTION_VIEW
        // intent is started instead.
        assertTrue(c.shouldOverrideUrlLoading(web, "https://other.example/c"));
        assertEquals("http://app.example/b", url());
        Intent browser = next();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/c", browser.getDataString());
    }

    @Test
    public void daohangOffersTheMapApps() {
        open(WebViewActivity.class, "pageName", "A", "pageUrl", "https://app.example/a");
        // Only the Amap package is installed, so the other two map buttons must toast.
        PackageInfo gaode = new PackageInfo();
        gaode.packageName = "com.autonavi.minimap";
        shadowOf(page.getPackageManager()).installPackage(gaode);
        ((WebViewActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("Android")).daohang("30.6,104.1,春熙路");
        shadowOf(Looper.getMainLooper()).idle();
        // daohang takes "lat,lng,name" and shows the navigation panel.
        assertEquals(VISIBLE, visibility(R.id.daohangArea));
        page.findViewById(R.id.gaodeBtn).performClick();
        Intent map = next();
        assertEquals("com.autonavi.minimap", map.getPackage());
        // The coordinates and name arrive as dlat, dlon and dname in the intent's URI, with the
        // app's name as sourceApplication.
        assertTrue(map.getDataString().contains("dlat=30.6&dlon=104.1&dname=春熙路"));
        assertEquals("绿豆芽", map.getData().getQueryParameter("sourceApplication"));
        page.findViewById(R.id.baiduBtn).performClick();
        assertEquals("百度地图未安装", ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.tengxunBtn).performClick();
        assertEquals("腾讯地图未安装", ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.daohangMengban).performClick();
        // Tapping the overlay hides the panel again.
        assertEquals(GONE, visibility(R.id.daohangArea));
    }

    @Test
    public void changeuserLogsInAsTheBackendsUser() throws Exception {
        String phone = TestSupport.newPhone();
        // Creates a real session on the backend: send an SMS code, read it from the log and log in
        // with it to get a user id and token.
        post("login/SendSMS", RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), "phoneNumber=" + phone));
        JSONObject data = post("login/loginForMobile", RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"),
                "mobile=" + phone + "&valiCode=" + TestSupport.backendLog("SMS", phone))).getJSONObject("data");
        String userId = data.getJSONObject("user").getString("user_id");
        open(WebViewActivity.class, "pageName", "A", "pageUrl", "https://app.example/a");
        // The format is changeuser:<id>:<token>; a wrong token gets the login-failure toast.
        js("changeuser:" + userId + ":wrongtoken");
        TestSupport.waitFor(() -> "登录失败，请重试。".equals(ShadowToast.getTextOfLatestToast()));
        js("changeuser:" + userId + ":" + data.getString("token"));
        // A valid token finishes the screen, opens the main screen and stores the backend's user
        // id.
        TestSupport.waitFor(page::isFinishing);
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(userId, SPUtils.getAsString(page, "user_id"));
    }

    @Test
    public void logoutCloseAllAndCloseAndRefresh() {
        // A user id is stored so that logout clearing it can be seen.
        SPUtils.put(RuntimeEnvironment.getApplication(), "user_id", "1");
        WebViewActivity first = open(WebViewActivity.class, "pageName", "A", "pageUrl", "https://app.example/a");
        open(WebViewActivity.class, "pageName", "B", "pageUrl", "https://app.example/b");
        // Two screens are open, and closeAll finishes both the first and the current one.
        js("closeAll");
        assertTrue(first.isFinishing() && page.isFinishing());
        open(WebViewActivity.class, "pageName", "C", "pageUrl", "https://app.example/c");
        // Subscribed only across closeandrefresh, which posts a "userinfo" event and finishes the
        // screen.
        EventBus.getDefault().register(this);
        js("closeandrefresh");
        EventBus.getDefault().unregister(this);
        assertEquals("userinfo", event);
        assertTrue(page.isFinishing());
        open(WebViewActivity.class, "pageName", "D", "pageUrl", "https://app.example/d");
        // Logout empties user_id, keeps consent as "true" and opens login.
        js("logout");
        assertEquals("", SPUtils.getAsString(page, "user_id"));
        assertEquals("true", SPUtils.getAsString(page, "isIndexAgreementShown"));
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void untitledPageShowsItsShareButton() {
        // With btnStyle "hide" and displayShareBtn "yes", the untitled screen hides its title bar
        // and back button but shows share.
        open(WebViewNoTitleActivity.class, "pageName", "商品", "pageUrl", "https://app.example/m",
                "displayShareBtn", "yes", "btnStyle", "hide");
        assertEquals(GONE, visibility(R.id.titleBar));
        assertEquals(GONE, visibility(R.id.backBtn));
        assertEquals(VISIBLE, visibility(R.id.shareBtn));
        // The share button opens the share window directly.
        page.findViewById(R.id.shareBtn).performClick();
        assertEquals(VISIBLE, visibility(R.id.shareWindow));
        js("close");
        assertTrue(page.isFinishing());
    }

    @Test
    public void weChatShareBuildsTheRequestAndMiniProgramNeedsWeChat() throws Exception {
        open(WebViewActivity.class, "pageName", "A", "pageUrl", "https://app.example/a");
        // initshare gets a title, a description, the image URL served by the backend and a link,
        // so a real thumbnail can be fetched.
        js("initshare:好文|一起看|" + upload() + "|https://app.example/n?id=1");
        page.findViewById(R.id.shareBtn).performClick();
        GridView grid = page.findViewById(R.id.sharelv);
        // Grid position 1 is the timeline target, as the scene asserted below shows.
        grid.performItemClick(grid, 1, 1);
        // The request is built asynchronously, so the test waits until the screen's req field is
        // set.
        TestSupport.waitFor(() -> page.req != null);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, page.req.scene);
        assertEquals("好文", page.req.message.title);
        assertEquals("一起看", page.req.message.description);
        assertEquals("https://app.example/n?id=1", ((WXWebpageObject) page.req.message.mediaObject).webpageUrl);
        // Thumbnail bytes come from the uploaded image.
        assertNotNull(page.req.message.thumbData);
        js("gotoSportMiniProgram");
        // No WeChat package is installed, so the mini program command only toasts.
        assertEquals("请先安装微信应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageCommandParsing() {
        open(WebViewActivity.class, "pageName", "A", "pageUrl", "https://app.example/a");
        // The setTitle argument replaces the title text.
        js("setTitle:我的订单");
        assertEquals("我的订单", text(R.id.activity_Title));
        js("initshare:标题|描述|https://img");
        // Three fields are not enough: the share button stays hidden.
        assertEquals(GONE, visibility(R.id.shareBtn));
        js("initshare:标题|描述|https://i.example/t.png|https://app.example/s?a=1|1");
        // Five fields show the button; the first four are title, description, image and link.
        assertEquals(VISIBLE, visibility(R.id.shareBtn));
        for (String[] f : new String[][] {{"share_title", "标题"}, {"share_description", "描述"},
                {"share_imgurl", "https://i.example/t.png"}, {"share_webpageUrl", "https://app.example/s?a=1"}}) {
            // Share data lives in static fields, so it outlives this screen and is shared by every
            // WebViewActivity.
            assertEquals(f[1], ReflectionHelpers.getStaticField(WebViewActivity.class, f[0]));
        }
        // The format is login:<user>:<password>; both are stored under regUserName and
        // regPasswird, then login opens and this screen finishes.
        js("login:13900000001:pw123");
        assertEquals("13900000001", SPUtils.getAsString(page, "regUserName"));
        assertEquals("pw123", SPUtils.getAsString(page, "regPasswird"));
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(page.isFinishing());
        open(WebViewActivity.class, "pageName", "B", "pageUrl", "https://app.example/b");
        // Removed first, so the empty value below can only come from the bare login command.
        SPUtils.remove(page, "regUserName");
        js("login");
        assertEquals("", SPUtils.getAsString(page, "regUserName"));
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
    }
}
