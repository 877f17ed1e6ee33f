/*
 * Hosts the account web page in a WebView, with a native scan button and bridges that let the page
 * log out, switch to the home tab or open a mini program. onCreateView inflates the layout, shows
 * the loading overlay and sets up pull-to-refresh. It then has initWebview look up, configure and
 * load the WebView before registering the JavaScript bridges and wiring the scan button.
 * refreshPage pushes the current login state into the page and reloads it with a new timestamp;
 * pull-down and the "login", "logout" and "userinfo" events all trigger it. As in the message
 * page, finishInit limits onPageFinished to sending platform and user info once per load.
 */
package cn.nortalia.im.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;
import cn.nortalia.im.MainActivity;
import cn.nortalia.im.R;
import cn.nortalia.im.WxPay.WXPayUtils;
import cn.nortalia.im.common.SPUtils;
import cn.nortalia.im.common.Util;
import cn.nortalia.im.entity.MessageEvent;
import cn.nortalia.im.jsinterface.JsInterface;
import cn.nortalia.im.util.WXShare;
import cn.nortalia.im.zxing.activity.HomeCaptureActivity;

import com.bumptech.glide.Glide;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MyFragment extends BaseEventBusFragment {
    private WebView webView;
    private JsInterface jsInterface;
    private boolean finishInit = false;
    private WebSettings webSettings;
    private View view;
    private View loadingBox;
    ImageView loadingGif;
    /**
     * Created in onCreateView before the bridges and handed to the JsInterface that
     * initWebViewJsInterface registers.
     */
    private WXShare wxShare;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my, container, false);
        wxShare = new WXShare(getContext());
        jsInterface = new JsInterface(webView, getActivity(), getContext());
        loadingBox = view.findViewById(R.id.loadingBox);
        loadingGif = view.findViewById(R.id.loadingGif);
        Glide.with(this).load(R.mipmap.loading).into(loadingGif);
        showLoading();

        // initWebview must run before initWebViewJsInterface because it assigns webView, and the
        // bridge setup skips registration while webView is null.
        initPullRefresh();
        initWebview();
        initWebViewJsInterface();

        View scanBtn = view.findViewById(R.id.scanBtn);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-out user is sent to the login page through jsInterface; only a
                // logged-in user reaches openScan.
                if (!MainActivity.isLogin()){
                    jsInterface.openpage("login");
                }else {
                    openScan();
                }
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Dropping this key before super.onCreate keeps saved child-fragment state from being
        // restored.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);
    }


    // 打开小程序
    private void gotoSportMiniProgram(){

        // When the WXAPI reports the app is not installed, only a toast is shown; otherwise a
        // release-type request opens the mini program at /pages/index/index.
        IWXAPI wxapi = WXPayUtils.getWXAPI();
        if(!wxapi.isWXAppInstalled()){
            Toast.makeText(getContext(),"请先安装微信应用",Toast.LENGTH_SHORT).show();
        }else{
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = "MINI_PROGRAM_ORIGINAL_ID"; // 小程序原始id
            req.path = "/pages/index/index";//拉起小程序首页
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版

            wxapi.sendReq(req);
        }
    }

    private void gotoMySettingActivity() {
    }

    private void openScan(){
        // 检测相机权限是否开启，没有开启则申请权限
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
        }else{
            Intent intent = new Intent(getActivity(), HomeCaptureActivity.class);
            startActivity(intent);

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageEvent event) {
        // All three events lead to the same refreshPage, posted to a new main-thread Handler so it
        // runs after the current event dispatch returns.
        if ("login".equals(event.getMessage()) || "logout".equals(event.getMessage())
                || "userinfo".equals(event.getMessage())) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    MyFragment.this.refreshPage();
                }
            });
        }
    }

    /**
     * 初始化WebView
     */
    private void initWebview() {
        // The WebView is looked up here rather than in onCreateView, so webView stays null until
        // this method runs.
        webView = view.findViewById(R.id.webView);
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setLongClickable(true);
        // Returning true consumes every long press, so the WebView's own long-press handling never
        // starts.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // do nothing
                return true; // very important
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on every page finish, before the finishInit check, so the overlay is hidden
                // for every load.
                hideLoading();
                if (finishInit) {
                    return;
                } else {
                    finishInit = true;
                }
                webView.loadUrl("javascript:InitPlatform('android')");

                if (MainActivity.isLogin()) {
                    String userinfo = MainActivity.getUserInfo();
                    // JSONObject.quote turns the user info into a JavaScript string literal, e.g.
                    // {"id":1} arrives as "{\"id\":1}".
                    String url2 = "javascript:InitUserInfo(" + JSONObject.quote(userinfo) + ")";
                    webView.loadUrl(url2);
                }
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: links open the dialer instead of navigating the WebView.
                if (url.startsWith("tel:")){
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                // Own-host URLs stay in this WebView and anything else opens through
                // Util.openInBrowser; true is returned either way.
                if (url.startsWith("https://www.app-host.example/")) {
                    // 本应用页面展示在h5中
                    view.loadUrl(url);
                } else {
                    Util.openInBrowser(getContext(), url);
                }
                return true;
            }
        });
        // The timestamp query gives each load a distinct URL, e.g. .../account?t=1700000000000.
        long tts = System.currentTimeMillis();
        String msg_url = "https://www.app-host.example/vueApp/account";
        msg_url += "?t=" + tts;
        webView.loadUrl(msg_url);
    }

    @Override
    public void onResume() {
        // Asks the page to run backtopage() on every resume; any exception from the call is
        // ignored.
        super.onResume();
        try {
            String url = "javascript:backtopage();";
            webView.loadUrl(url);
        } catch (Exception e) {
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Covers show and hide within the activity, which onResume does not; becoming visible runs
        // the same backtopage() call.
        if (!hidden) {
            Log.i("pagecontrol", "窗口回到前台2");
            webView.loadUrl("javascript:backtopage()");
        }
    }

    /**
     * 显示等待动画部件
     */
    private void showLoading() {
        loadingBox.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏等待动画部件
     */
    private void hideLoading() {
        loadingBox.setVisibility(View.GONE);
    }


    private void initWebViewJsInterface() {
        if (webView != null) {
            // This bridge is a separate JsInterface built with wxShare, not the jsInterface field
            // the scan button uses.
            JsInterface clientclass = new JsInterface(webView, getActivity(), getContext(), wxShare);
            webView.addJavascriptInterface(clientclass, "AndroidWebView");
            webView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
        }
    }

    /**
     * Hands the current login state to the page that is already loaded, then reloads the account
     * URL with a new timestamp. Resetting finishInit first makes the new load's onPageFinished
     * repeat InitPlatform and InitUserInfo.
     */
    public void refreshPage() {
        // 刷新页面
        Log.i("refreshPage: ", "   webView " + webView);
        if (webView == null) {
            return;
        }
        finishInit = false;

        if (MainActivity.isLogin()) {
            String userinfo = MainActivity.getUserInfo();
            String url = "javascript:InitUserInfo(" + JSONObject.quote(userinfo) + ")";
            webView.loadUrl(url);
        } else {
            Log.i("refreshPage: ", "exitLogin");
            // A logged-out state is passed as an empty string rather than skipped, so the page can
            // clear its user data.
            webView.loadUrl("javascript:InitUserInfo('')");
        }
        long tts = System.currentTimeMillis();
        String msg_url = "https://www.app-host.example/vueApp/account";
        msg_url += "?t=" + tts;
        webView.loadUrl(msg_url);
    }

    /**
     * 初始化下拉刷新
     */
    private void initPullRefresh() {
        SmartRefreshLayout fresh = view.findViewById(R.id.srl_fresh);
        //刷新
        fresh.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                //刷新数据
                refreshPage();

                //表示刷新结束,调用此方法切停止刷新
                refreshLayout.finishRefresh();
            }
        });

        // Only pull-down refresh stays active; finishRefresh above stops the spinner at once, not
        // when the reload completes.
        fresh.setEnableLoadMore(false);
    }

    /**
     * Page script calls these methods on the JavaBridge thread; the three commands are checked
     * independently, and any other string is ignored after logging.
     */
    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void pagecontrol(String cmd) {
            Log.i("pagecontrol: ", cmd);
            // A null or empty command is ignored.
            if (cmd == null || "".equals(cmd)) {
                return;
            }

            if (cmd.equals("logout")) {
                SPUtils.clear(getContext());
                WebStorage.getInstance().deleteAllData();
                // This fragment also subscribes to "logout", so after this post its own
                // onEventMainThread runs refreshPage as well.
                EventBus.getDefault().post(new MessageEvent("logout"));
                JPushInterface.setAlias(getContext(), 1000, "");
                // 页面接口在JavaBridge线程调用，WebView只能在主线程操作
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:InitUserInfo('')");
                    }
                });
            }

            if (cmd.equals("openHomePage")) {
                // 首页的模块卡片
                MainActivity activity = (MainActivity) MyFragment.this.getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.showHomePage();
                        activity.showFragment(0);
                    }
                });
            }

            if (cmd.equals("gotoSportMiniProgram")) {
                // 打开小程序
                gotoSportMiniProgram();
            }
        }
    }
}
