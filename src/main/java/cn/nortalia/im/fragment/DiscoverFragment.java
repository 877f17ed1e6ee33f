/*
 * Hosts a web page in a fragment and bridges it to the native app. onCreateView inflates the
 * layout, shows a spinner, wires pull-to-refresh, configures the WebView and registers two
 * JavaScript bridges. The first onPageFinished after the initial load or a refresh passes the
 * platform name and, when logged in, the user info into the page. EventBus messages either reload
 * the page after login or forward a scroll target to it. Resuming or unhiding the fragment calls
 * the page's backtopage function. The finishInit flag, shared by refresh and the WebViewClient,
 * keeps the init calls to one per load cycle.
 */
package cn.nortalia.im.fragment;

import android.content.Context;
import android.content.Intent;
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

import cn.jpush.android.api.JPushInterface;
import cn.nortalia.im.MainActivity;
import cn.nortalia.im.R;
import cn.nortalia.im.common.SPUtils;
import cn.nortalia.im.common.Util;
import cn.nortalia.im.custom.WebView4Scroll;
import cn.nortalia.im.entity.MessageEvent;
import cn.nortalia.im.jsinterface.JsInterface;

import com.bumptech.glide.Glide;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class DiscoverFragment extends BaseEventBusFragment {

    private View view;

    private WebView4Scroll webView;
    private WebSettings webSettings;
    private View loadingBox;
    ImageView loadingGif;

    /**
     * False until the page has received InitPlatform/InitUserInfo; refresh resets it so the next
     * finished load repeats them, while later finished loads such as in-app links skip them.
     */
    private boolean finishInit = false;

    public WebView getWebView() {
        return webView;
    }

    private JsInterface jsInterface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_discover, container, false);
        webView = view.findViewById(R.id.mallWebView);
        // Built here but only attached to the WebView in initWebViewJsInterface, which runs after
        // initWebview has already started the first load.
        jsInterface = new JsInterface(webView, getActivity(), getContext());

        loadingBox = view.findViewById(R.id.loadingBox);

        // 显示旋转加载动画
        loadingGif = view.findViewById(R.id.loadingGif);
        Glide.with(this)
                .load(R.mipmap.loading)
                .into(loadingGif);

        // The box stays visible until onPageFinished hides it; refresh never shows it again, so
        // reloads run without the spinner.
        showLoading();

        initPageBtnClick();
        initPullRefresh();
        initWebview();
        initWebViewJsInterface();


        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 不恢复保存的fragment状态
        if (savedInstanceState != null) {
            // Must happen before super.onCreate, which is where the bundle is read.
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();


        // Runs on every resume; any exception thrown by the call is ignored.
        try {
            webView.loadUrl("javascript:backtopage();");
        } catch (Exception e) {

        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // With show/hide fragment switching onResume does not fire, so this path notifies the page
        // only when it becomes visible again.
        if (!hidden) {
            Log.i("pagecontrol", "窗口回到前台2");
            webView.loadUrl("javascript:backtopage()");
        }
    }

    private Handler mHandler = new Handler();

    // 在主线程执行EventBus接收到的消息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageEvent messageEvent) {

        String eventMsg = messageEvent.getMessage();
        // 登录成功后刷新h5
        if ("login".equals(messageEvent.getMessage())) {

            // Posting to a Handler created on the main thread defers the reload to a later looper
            // turn, after the current event dispatch returns.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });

        }

        // 页面重定位
        if (eventMsg.contains("scrollto")) {
            // Expected format is "scrollto:<area>", e.g. "scrollto:news" calls scrollto('news');
            // only the text between the first and second colon is used, and a message without any
            // colon has no element at index 1, so the index access throws.
            String[] msgSplit = eventMsg.split(":");
            String area = msgSplit[1];
            webView.loadUrl("javascript:scrollto('" + area + "')");
        }
    }

    private void refresh() {

        if (webView != null) {
            // Clearing the flag makes the next onPageFinished resend platform and user info, so
            // after a login event the page receives the new user.
            finishInit = false;
            webView.reload();
        }
    }

    private void initPullRefresh() {

        SmartRefreshLayout refreshLayout = view.findViewById(R.id.srl_fresh);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {

                refresh();

                // Called immediately rather than when loading ends, so the pull indicator closes
                // while the reload is still running.
                refreshLayout.finishRefresh();
            }
        });

        //禁止上拉加载
        refreshLayout.setEnableLoadMore(false);
    }

    // 初始化webview
    private void initWebview() {

        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // 开启 application Cache 功能
        webView.getSettings().setAppCacheEnabled(true);
        // 设置缩放控制
        webView.getSettings().setDisplayZoomControls(false);

        webView.setLongClickable(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // 设置编码格式
        webView.getSettings().setDefaultTextEncodingName("UTF-8");

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                //监听长按事件 返回true 不响应
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every finished page, before the finishInit check.
                hideLoading();

                if (finishInit) {
                    return;
                }
                // 安卓标识
                finishInit = true;
                webView.loadUrl("javascript:InitPlatform('android')");
                // 传入用户数据
                if (MainActivity.isLogin()) {
                    String userInfo = MainActivity.getUserInfo();
                    // JSONObject.quote makes the user info a JavaScript string literal, e.g.
                    // {"id":1} becomes "{\"id\":1}", so the page receives one string argument.
                    webView.loadUrl("javascript:InitUserInfo(" + JSONObject.quote(userInfo) + ")");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // tel: 链接打开拨号界面
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("https://www.app-site.example/")) {
                    // 本应用页面展示在h5中
                    view.loadUrl(url);
                } else {
                    Util.openInBrowser(getContext(), url);
                }

                // Returning true for every URL means the WebView never navigates on its own; pages
                // under the app site stay in the WebView only through the explicit loadUrl above.
                return true;

            }
        });

        // 加载首页面
        webView.loadUrl("https://www.app-site.example/vueApp/discover?t=" + System.currentTimeMillis());
    }

    // 初始化webView的js接口
    private void initWebViewJsInterface() {

        // 给h5调用的交互接口
        if (webView != null) {
            // Page scripts reach this object as window.AndroidWebView and the WebAppInterface
            // below as window.Android.
            webView.addJavascriptInterface(jsInterface, "AndroidWebView");
        }
        // 给h5调用的页面控制接口：退出登录
        webView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
    }

    private void showLoading() {
        loadingBox.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingBox.setVisibility(View.GONE);
    }

    //按钮点击事件
    private void initPageBtnClick() {

    }

    /**
     * Inner (non-static) so it can use the fragment's getContext and webView; its methods are
     * invoked on the WebView's JavaBridge thread, not the main thread.
     */
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void pagecontrol(String type) {
            Log.i("pagecontrol: ", type);
            // Null or empty types return early, and any type other than "logout" is also ignored.
            if (type == null || "".equals(type)) {
                return;
            }
            if (type.equals("logout")) {
                // Logout clears saved preferences and all web storage, broadcasts a "logout"
                // event, then sets the push alias to an empty string.
                SPUtils.clear(getContext());
                WebStorage.getInstance().deleteAllData();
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
        }

    }

}
