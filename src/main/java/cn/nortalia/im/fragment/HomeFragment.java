/*
 * Hosts the app's home web page in a scrolling WebView and connects it to native features such as
 * push aliasing, update download, location, scanning and logout. onCreateView wires everything in
 * a fixed order: a silent location check, the loading overlay, pull-to-refresh, WebView setup with
 * the first page load, two JavaScript bridges, the menu button, push alias binding and a
 * background version check. When a load completes, the page client pushes version, platform, user
 * info and stored coordinates into the page through javascript: URLs; finishInit limits this to
 * once per load that refresh() or the initial setup starts. The page calls back through
 * Android.pagecontrol, and location results are written to SPUtils and passed back to the page.
 * EventBus login and logout events re-inject user info and reload the page.
 */
package cn.nortalia.im.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;
import cn.nortalia.im.LoginActivity;
import cn.nortalia.im.MainActivity;
import cn.nortalia.im.R;
import cn.nortalia.im.WxPay.WXPayUtils;
import cn.nortalia.im.common.PermissionUtils;
import cn.nortalia.im.common.SPUtils;
import cn.nortalia.im.common.Util;
import cn.nortalia.im.custom.WebView4Scroll;
import cn.nortalia.im.entity.MessageEvent;
import cn.nortalia.im.jsinterface.JsInterface;
import cn.nortalia.im.zxing.activity.HomeCaptureActivity;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.azhon.appupdate.config.UpdateConfiguration;
import com.azhon.appupdate.manager.DownloadManager;
import com.bumptech.glide.Glide;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.co.namee.permissiongen.PermissionGen;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class HomeFragment extends BaseEventBusFragment {

    /**
     * Root view inflated in onCreateView; initPullRefresh and initPageBtnClick look up their
     * children through it, so they must run after inflation.
     */
    private View view;
    private WebSettings webSettings;
    private WebView4Scroll webView;
    private JsInterface jsInterface;
    /**
     * False until the first onPageFinished after a load that refresh() or initWebview starts;
     * later finishes of in-page navigations then skip the init injections. refresh() sets it back
     * to false so the injections run again.
     */
    private boolean finishInit = false;
    /**
     * Overlay made visible in onCreateView and hidden on every onPageFinished, not just the first.
     */
    private View loadingBox;
    ImageView loadingGif;
    private ImageView menuicon;


    /**
     * Update fields from checkupdate through doUpdate: filled by the runnable that checkupdate
     * posts to mHandler, then read by doUpdate on the same thread.
     */
    private String updatetitle = "";
    private String updateexplain ="";
    private String downurl="";
    private String isEnforce ="";
    private String newversion ="";
    private int versionCode = 0;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment;
     * checkupdate posts the response handling through it so JSON parsing and doUpdate leave the
     * network thread.
     */
    private Handler mHandler = new Handler();

    private int isLocation = 0;
    /**
     * Coarse and fine location, checked and requested together as one group by checkPermission.
     */
    String permission[] = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * 高德定位
     */
    public AMapLocationClient mLocationClient = null;

    /**
     * Used for the grouped location request; onRequestPermissionsResult does not check request
     * codes, so every result re-runs checkPermission.
     */
    public static final int PERMISSION_REQUEST_CODE = 1001;
    /**
     * Set true once coarse location is seen as granted, either in checkPermissionWithoutAlert or
     * checkPermission; nothing here sets it back to false. sendLocationAllowed reports it to the
     * page.
     */
    private boolean isLocationAllowed = false;
    /**
     * @explain: 获取当前是否FinishInit
     * @return
     */
    public boolean getFinishInit(){
        return finishInit;
    }

    /**
     * @Name: onCreateView  View初始化方法
     * @return: View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, container, false);
        webView = (WebView4Scroll) view.findViewById(R.id.homeWebView);
        menuicon = view.findViewById(R.id.menuicon);
        jsInterface = new JsInterface(webView,getActivity(),getContext());
        loadingBox = view.findViewById(R.id.loadingBox);
        loadingGif = view.findViewById(R.id.loadingGif);
        // Glide loads the animated loading resource into the overlay image.
        Glide.with(this).load(R.mipmap.loading).into(loadingGif);
        // Only reads the current grant into isLocationAllowed; no dialog is shown here.
        checkPermissionWithoutAlert();   //检查定位权限
        showLoading();          //显示loading
        initPullRefresh();      //初始化下拉刷新方法
        initWebview();          //初始化Webview
        initWebViewJsInterface();   //初始化js交互
        initPageBtnClick();     //初始化按钮点击方法
        setJPush();             //极光推送绑定
        // Returns at once when no login info is stored, so only logged-in sessions trigger an
        // update check.
        checkupdate();  //检查版本更新
        return view;
    }

    /**
     * @param savedInstanceState
     * @explain: 清除保存的Fragment状态
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Dropping the saved fragment key before super.onCreate means the base class finds no
        // child-fragment state to restore.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-binds the push alias on each resume, so a user_id stored while the fragment was in
        // the background takes effect.
        setJPush();
        try {
            // Tells the page it is in front again; any exception is swallowed so resume continues.
            webView.loadUrl("javascript:backtopage();");
        }catch (Exception ex){

        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            //fragment从隐藏状态变为显示状态
            Log.i("pagecontrol", "窗口回到前台2");
            // Show and hide transactions call onHiddenChanged but not onResume, so the page gets
            // the same backtopage notification here.
            webView.loadUrl("javascript:backtopage()");
        }
    }


    /**
     * @Name:   checkupdate 版本更新检查
     * @explain: 请求更新接口，并做版本对比，解析json数据
     */
    private void checkupdate() {
        String loginInfo = SPUtils.getAsString(getContext(),"LoginInfo");
        // An empty stored value means not logged in; the thread is never started.
        if(loginInfo.equals("")){
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    String path = "https://www.app.example/app-dev-api/login/getAndroidVersion";
                    URL url = new URL(path);
                    connection = (HttpURLConnection) url.openConnection();
                    // Only a 5000 ms read timeout is set; the request is a POST with no body.
                    connection.setReadTimeout(5000);        //设置超时时间
                    connection.setRequestMethod("POST");    //请求方法，Post
                    StringBuffer sb = new StringBuffer();
                    // Lines are concatenated without separators, which keeps a JSON body intact.
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    String str;
                    while ((str = br.readLine()) != null) {
                        sb.append(str);
                    }
                    // sb already holds the full response, so the finally block may disconnect
                    // before this runnable runs.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String result = sb.toString();
                                Log.i("VersionUpdateA",result);
                                JSONObject jsonObject = new JSONObject(result);
                                int status = jsonObject.getInt("status");
                                // Any status other than 200 is ignored; missing keys or bad JSON
                                // throw and are only printed.
                                if (status == 200) {
                                    String currentversion = getAppVersionName(getContext());
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    newversion = data.getString("version");    //版本号，如：2.2
                                    versionCode = data.getInt("versionCode");
                                    downurl = data.getString("download");       //下载地址
                                    updatetitle = data.getString("title");
                                    updateexplain = data.getString("explain");
                                    isEnforce = data.getString("isEnforce");
                                    // Plain string comparison of version names: installed "2.2"
                                    // against server "2.3" starts an update, while "2.2" against
                                    // "2.2" does nothing. Any difference counts.
                                    if (!newversion.equals(currentversion)){
                                        doUpdate();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // 断开连接，同时关闭读取应答的流
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * @Name: doUpdate 更新方法
     * @return: void
     */
    private void doUpdate(){
        Log.i("VersionUpdate", downurl);
        //如果是强制更新的版本，会提示无法关闭更新的弹窗
        if(isEnforce.equals("true")){
            UpdateConfiguration configuration = new UpdateConfiguration()
                    .setForcedUpgrade(true);
            // The download manager gets a fixed APK file name, the URL, the icon, and the version
            // code, name and description from the server response.
            DownloadManager.getInstance(getContext())
                    .setApkName("app.apk")
                    .setApkUrl(downurl)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setConfiguration(configuration)
                    .setApkVersionCode(versionCode)
                    .setApkVersionName(newversion)
                    .setApkDescription(updateexplain)
                    .download();
        }else{
            //普通状态下
            UpdateConfiguration configuration = new UpdateConfiguration()
                    .setForcedUpgrade(false);
            DownloadManager.getInstance(getContext())
                    .setApkName("app.apk")
                    .setApkUrl(downurl)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setConfiguration(configuration)
                    .setApkVersionCode(versionCode)
                    .setApkVersionName(newversion)
                    .setApkDescription(updateexplain)
                    .download();
        }
    }

    /**
     * @param mContext
     * @return
     * @explain:获取当前版本名
     */
    public static String getAppVersionName(Context mContext) {
        // Returns an empty string when the package lookup fails or the name is null or empty;
        // callers compare it in checkupdate and embed it in GetVersion.
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    /**
     * 极光推送绑定
     */
    private void setJPush(){
        String user_id = SPUtils.getAsString(getContext(),"user_id");
        // Only a null id is skipped, so any stored string, including an empty one, becomes the
        // alias. Sequence 1000 matches the calls that clear the alias on logout.
        if (user_id != null){
            Log.i("JPushBind:",user_id);
            JPushInterface.setAlias(getContext(),1000,user_id);
        }
    }


    /**
     * @return
     * @explain:进入加载中，打开初始化Loading，网页加载完成时关闭Loading
     */
    private void showLoading() {
        loadingBox.setVisibility(View.VISIBLE);
    }

    /**
     * @return
     * @explain:监听到网页加载完成时，通知关闭Loading
     */
    private void hideLoading() {
        loadingBox.setVisibility(View.GONE);
    }

    /**
     * @param event
     * @return
     * @explain: EventBus，监听登录和退出事件，通知web端并刷新页面
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageEvent event) {
        // The subscriber already runs on the main thread; posting to a new Handler defers the work
        // until the current event dispatch returns. User info is pushed only when logged in, but
        // the page reloads in either case, and onPageFinished then injects user info again.
        if ("login".equals(event.getMessage())) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    boolean isLogin = MainActivity.isLogin();
                    if (isLogin) {
                        String userInfo = MainActivity.getUserInfo();
                        webView.loadUrl("javascript:InitUserInfo(" + JSONObject.quote(userInfo) + ")");
                    }
                    refresh();
                }
            });
        }
        // Acts only if MainActivity already reports logged out; the menu button and pagecontrol
        // post this event right after clearing stored data.
        if ("logout".equals(event.getMessage())) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    boolean isLogin = MainActivity.isLogin();
                    if (!isLogin) {
                        webView.loadUrl("javascript:InitUserInfo('')");
                        refresh();
                    }
                }
            });
        }
    }



    /**
     * @return
     * @explain: 刷新网页
     */
    private void refresh() {
        if (webView != null) {
            // Reset before loading so onPageFinished repeats the one-time page setup for the new
            // load.
            finishInit = false;
            // The millisecond timestamp makes each URL distinct, so the page cannot be served from
            // a cached copy of an earlier URL.
            webView.loadUrl("https://www.app.example/vueApp/index?t=" + System.currentTimeMillis());
        }
    }

    /**
     * @param url
     * @return
     * @explain: 是否为本应用的HTTPS页面
     */
    private boolean isAppPage(String url) {
        // Requires https and this exact host, ignoring case. Plain http, a subdomain or a URI
        // without a host such as tel: returns false.
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
                && "www.app.example".equalsIgnoreCase(uri.getHost());
    }

    /**
     * @return
     * @explain: 初始化下拉刷新方法
     */
    private void initPullRefresh() {
        SmartRefreshLayout smartRefreshLayout = view.findViewById(R.id.srl_fresh);
        smartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                refresh();
                // The spinner closes right after loadUrl is issued, not when the page finishes;
                // completion shows through the loading overlay instead.
                refreshLayout.finishRefresh();
            }
        });
        // Pull-to-refresh only; the load-more gesture at the bottom is disabled.
        smartRefreshLayout.setEnableLoadMore(false);
    }

    /**
     * @return
     * @explain: 初始化WebView
     */
    private void initWebview() {
        webSettings = webView.getSettings();
        //支持js
        webView.getSettings().setJavaScriptEnabled(true);
        //开启 DOM storage 功能
        webView.getSettings().setDomStorageEnabled(true);
        //开启 文件访问
        webView.getSettings().setAllowFileAccess(true);
        //开启 应用程序缓存
        webView.getSettings().setAppCacheEnabled(true);
        //不显示webView缩放按钮
        webView.getSettings().setDisplayZoomControls(false);
        //拦截长按事件，不做处理
        webView.setLongClickable(true);
        // Returning true consumes every long press, so the WebView shows no selection or context
        // menu.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            // Kept per client instance, and the client is set once per view, so firstOpen() fires
            // only after the first completed load. Unlike finishInit, refresh() does not reset it.
            private boolean isFirstOpen = true;

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("Home", "onPageFinished");
                hideLoading();
                // Later finishes of the same load return here, after the overlay is already
                // hidden.
                if (finishInit) {
                    return;
                }
                finishInit = true;
                String versionName = getAppVersionName(getContext());
                // The version name goes between single quotes without escaping; GetVersion and
                // InitPlatform run in this order before user info.
                webView.loadUrl("javascript:GetVersion('android','"+versionName+"')");  //给出版本
                webView.loadUrl("javascript:InitPlatform('android')");    //给出平台
                boolean isLogin = MainActivity.isLogin();
                if (isLogin) {
                    String userInfo = MainActivity.getUserInfo();
                    Log.i("Home", "InitUserInfo:" + userInfo);
                    // JSONObject.quote turns the user info into a quoted, escaped JavaScript
                    // string literal, so it cannot break the call syntax.
                    webView.loadUrl("javascript:InitUserInfo(" + JSONObject.quote(userInfo) + ")");
                } else {
                    Log.i("refreshPage: ", "exitLogin222222222222");
                    webView.loadUrl("javascript:InitUserInfo('')");
                }

                // Coordinates go into InitGeo unquoted, as numeric literals. Any exception while
                // reading or logging the stored values skips the call and logs instead.
                try {
                    String longitude = SPUtils.getAsString(getContext(),"Longitude");
                    String latitude = SPUtils.getAsString(getContext(),"Latitude");
                    Log.i("Webview Lat:", latitude);
                    Log.i("Webview Log:",longitude);
                    webView.loadUrl("javascript:InitGeo("+longitude+","+latitude+")");
                } catch (Exception e) {
                    Log.i("Webview Log:", "经纬度从mCache取值报错了....原因可能是登录页点击隐私等协议经纬度还未存入mCache...");
                }
                //第一次进入程序的控制逻辑
                if (isFirstOpen) {
                    Log.i("firstOpen", "true");
                    webView.loadUrl("javascript:firstOpen()");
                    isFirstOpen = false;
                }
            }

            //tel: 链接打开拨号界面，本应用页面在当前WebView中加载，其它链接交给系统打开
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A tel: link opens the dialer with the number filled in; the call is not placed.
                if(url.startsWith("tel:")){
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                // Every branch returns true, so the WebView never navigates on its own. App pages
                // are reloaded explicitly in this view, and all other URLs go to
                // Util.openInBrowser.
                if (isAppPage(url)) {
                    view.loadUrl(url);
                    return true;
                }

                Util.openInBrowser(getContext(), url);
                return true;
            }
        });
        // First load with a timestamped URL, the same form refresh() uses.
        webView.loadUrl("https://www.app.example/vueApp/index?t=" + System.currentTimeMillis());
    }


    /**
     * @return
     * @explain: 初始化WebView的JS交互方法
     */
    private void initWebViewJsInterface() {
        if (webView != null) {
            // Two bridge objects: the page reaches JsInterface as AndroidWebView and the inner
            // WebAppInterface as Android, through which it calls pagecontrol.
            webView.addJavascriptInterface(new JsInterface(webView, getActivity(), getContext()), "AndroidWebView");
            webView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
        }
    }

    /**
     * @return
     * @explain: 初始化按钮点击方法
     */
    private void initPageBtnClick() {
        view.findViewById(R.id.menuicon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Menu-button logout: clears preferences and web storage, posts the logout event,
                // clears the push alias with the same sequence number, then opens the login
                // screen.
                SPUtils.clear(getContext());
                WebStorage.getInstance().deleteAllData();
                EventBus.getDefault().post(new MessageEvent("logout"));
                JPushInterface.setAlias(getContext(), 1000, "");
                openLogin();
            }
        });
    }


    private void openLogin() {
        Intent intent = new Intent();
        intent.setClass(getContext(), LoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("pageName", "登录");
        bundle.putString("pageUrl", "");
        intent.putExtras(bundle);
        // Starts LoginActivity for a result with request code 10, passing a page name and an empty
        // page URL in the extras.
        startActivityForResult(intent, 10);
    }
    private void gotoSportMiniProgram(){
        IWXAPI api = WXPayUtils.getWXAPI();
        // Shows a toast and stops when WeChat is not installed; otherwise it launches the release
        // build of the mini program at its index page.
        if (!api.isWXAppInstalled()) {
            Toast.makeText(getContext(), "请先安装微信应用", Toast.LENGTH_SHORT).show();
            return;
        }else{
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = "YOUR_MINI_PROGRAM_ID";
            req.path = "/pages/index/index";
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
            api.sendReq(req);
            return;
        }
    }

    private void openScan() {
        // Without camera permission it only requests it with code 1, and the scanner is not
        // opened; the page has to send openScan again after a grant.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            Intent intent = new Intent(getActivity(), HomeCaptureActivity.class);
            startActivity(intent);
        }
    }

    /**
     * @return
     * @des 检查定位权限
     */
    private void checkPermissionWithoutAlert() {
        // Checks coarse location only and never prompts; a denied state leaves the flag unchanged.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            isLocationAllowed = true;
            Log.i("checkPermissionWithoutAlert",""+isLocationAllowed);
        }
    }




    private void checkPermission() {
        // If the location group is not fully granted, both permissions are requested. Otherwise
        // coarse location is checked again; when it is granted, the flag is set and positioning
        // starts.
        if (!PermissionUtils.checkPermissionsGroup(getContext(), permission)) {
            PermissionUtils.requestPermissions(getActivity(), permission, PERMISSION_REQUEST_CODE);
        } else {
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        1);
                Log.d("TTTT", "弹出提示");
            } else {
                isLocationAllowed = true;
                initlocation();
            }
        }
    }

    /**
     * @return
     * @des 向HTML, 返回权限信息
     */
    private void sendLocationAllowed() {
        if (webView != null ) {
            Log.i("sendLocationAllowed",""+isLocationAllowed);
            // The boolean concatenates as the JavaScript literal true or false.
            webView.loadUrl("javascript:getLocationAllowed(" + isLocationAllowed + ")");
        }
    }

    /**
     * 高德地图定位
     */
    private void initlocation() {
        try {
            // 重新定位前销毁上一个定位客户端
            if (mLocationClient != null) {
                mLocationClient.onDestroy();
            }
            mLocationClient = new AMapLocationClient(getContext());
        } catch (Exception e) {
            e.printStackTrace();
            // If client construction throws, no listener or option is set and the old client is
            // already destroyed.
            return;
        }
        //设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);
        //初始化AMapLocationClientOption对象
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // Polls every 5000 ms; the listener stops after the first successful fix, so the interval
        // matters mainly while fixes keep failing.
        mLocationOption.setInterval(5000);
        mLocationOption.setNeedAddress(true);
        //设置联网超时时间
        mLocationOption.setHttpTimeOut(20000);
        // Sport purpose with high-accuracy mode, reverse-geocoded address and a 20000 ms network
        // timeout.
        mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Sport);
        if (mLocationClient != null) {
            mLocationClient.setLocationOption(mLocationOption);
            // 重新启动定位
            mLocationClient.stopLocation();
            mLocationClient.startLocation();
            Log.i("GAODE","START");
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PermissionGen dispatches the result to any annotated handlers; then checkPermission runs
        // for every request code, so a grant starts location right away.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        checkPermission();
    }

    @Override
    public void onDestroy() {
        // 定位失败时客户端仍在轮询，页面销毁时一并销毁
        if (mLocationClient != null) {
            // Stops any polling that is still running, for example after repeated failed fixes,
            // before the fragment goes away.
            mLocationClient.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Inner bridge class, so its methods reach the fragment's webView, helpers and activity
     * directly; the page selects an action by passing a command string to pagecontrol.
     */
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void pagecontrol(String param) {
            Log.i("pagecontrol: ",param);
            // Null or empty commands are ignored; otherwise each command is compared exactly and
            // case-sensitively, and an unknown one matches no branch.
            if (param == null || "".equals(param)) {
                return;
            }
            // Same cleanup as the menu button, but it stays on this page and clears the page's
            // user info instead of opening login.
            if (param.equals("logout")) {
                SPUtils.clear(getContext());
                WebStorage.getInstance().deleteAllData();
                EventBus.getDefault().post(new MessageEvent("logout"));
                JPushInterface.setAlias(getContext(),1000,"");
                // 页面接口在JavaBridge线程调用，WebView只能在主线程操作
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:InitUserInfo('')");
                    }
                });
            }
            if (param.equals("openScan")) {
                openScan();
            }
            if(param.equals("checkLocationAllowed")){
                // UI and WebView work is moved to the main thread with runOnUiThread before the
                // flag is sent.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendLocationAllowed();  //发送此时用户的授权情况
                    }
                });
            }
            // May show a permission dialog, and starts positioning when coarse location is
            // granted.
            if(param.equals("startLocation")){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkPermission();
                    }
                });
            }
            if(param.equals("showTabbarCover")){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Static MainActivity calls that turn the bottom tab bar cover on or off.
                        MainActivity.setBottomCover(true);
                    }
                });
            }
            if (param.equals("hideTabbarCover")){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.setBottomCover(false);
                    }
                });
            }

            if (param.equals("gotoSportMiniProgram")){
                gotoSportMiniProgram();
            }
        }

    }

    /**
     * 高德地图定位监听
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null) {
                // Error code 0 is success: city, latitude and longitude are stored as strings for
                // the next InitGeo. String.valueOf turns a null city into "null".
                if (amapLocation.getErrorCode() == 0) {
                    //定位成功回调信息，设置相关消息
                    SPUtils.put(getContext(), "LocationCity", String.valueOf(amapLocation.getCity()));
                    SPUtils.put(getContext(), "Latitude", String.valueOf(amapLocation.getLatitude()));
                    SPUtils.put(getContext(), "Longitude", String.valueOf(amapLocation.getLongitude()));

                    Log.i("Gaode Log自动更新:",String.valueOf(amapLocation.getCity()));
                    Log.i("Gaode Log自动更新:",String.valueOf(amapLocation.getAoiName()));
                    Log.i("Gaode Lat自动更新:",String.valueOf(amapLocation.getLatitude()));
                    Log.i("Gaode Log自动更新:",String.valueOf(amapLocation.getLongitude()));

                    // 地名作为转义后的JS字符串传入
                    webView.loadUrl("javascript:getLocation("+amapLocation.getLatitude()+","+amapLocation.getLongitude()+","+JSONObject.quote(String.valueOf(amapLocation.getAoiName()))+","+JSONObject.quote(String.valueOf(amapLocation.getCity()))+")");
                    // One fix per start: the client stops after the first success until
                    // initlocation or startLocation runs again.
                    mLocationClient.stopLocation();
                } else {
                    Log.e("AmapError", "location Error, ErrCode:" + amapLocation.getErrorCode() + ", errInfo:" + amapLocation.getErrorInfo());
                    LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    // Polling stops only for error code 12 while the GPS provider is off; any
                    // other error keeps retrying at the 5000 ms interval until a fix succeeds or
                    // onDestroy.
                    if (amapLocation.getErrorCode() == 12 && gps == false) {
                        mLocationClient.stopLocation();
                    }
                }

            }
        }

    };


}
