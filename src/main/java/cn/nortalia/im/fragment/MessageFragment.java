/*
 * Hosts the message web page in a WebView and keeps it in step with the app's login state.
 * onCreateView inflates the layout and shows the loading overlay. It then wires pull-to-refresh,
 * configures the WebView, loads the page with a timestamp query and registers two JavaScript
 * bridges. The finishInit flag limits onPageFinished to pushing the platform name and user info
 * once per load; refresh() clears it so a reload sends them again. EventBus messages either reload
 * the page on login or pass a scroll target to it, and page script can request logout through the
 * "Android" bridge.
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

public class MessageFragment extends BaseEventBusFragment {
    private WebView4Scroll webView;
    ImageView loadingGif;
    private JsInterface jsInterface;
    /**
     * Cleared by refresh() before a reload and set by the first onPageFinished after it, so the
     * page-setup JavaScript runs once per load rather than on every finished navigation.
     */
    private boolean finishInit = false;
    private WebSettings webSettings;
    private Handler mHandler = new Handler();
    private View view;
    private View loadingBox;

    public WebView getWebView() {
        return webView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_message, container, false);
        webView = view.findViewById(R.id.mallWebView);
        // Built after the WebView lookup so the bridge object holds the real view; it is
        // registered under "AndroidWebView" in initWebViewJsInterface.
        jsInterface = new JsInterface(webView, getActivity(), getContext());
        loadingBox = view.findViewById(R.id.loadingBox);
        loadingGif = view.findViewById(R.id.loadingGif);
        // The overlay stays visible from here until the first onPageFinished calls hideLoading.
        Glide.with(this).load(R.mipmap.loading).into(loadingGif);
        showLoading();

        initPageBtnClick();
        initPullRefresh();
        initWebview();
        initWebViewJsInterface();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Removing this key before super.onCreate keeps saved child-fragment state from being
        // restored into the new instance.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the page to run backtopage() each time the fragment resumes; the try block ignores
        // any exception, so a failure here never interrupts onResume.
        try {
            String url = "javascript:backtopage();";
            webView.loadUrl(url);
        } catch (Exception e) {
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Fires when the fragment is shown or hidden within its activity, which onResume does not
        // cover; becoming visible runs the same backtopage() call.
        if (!hidden) {
            Log.i("pagecontrol", "窗口回到前台2");
            webView.loadUrl("javascript:backtopage()");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageEvent event) {
        String msg = event.getMessage();
        // On "login" the reload is posted to a new Handler on the main thread, so it runs after
        // the current event dispatch returns rather than inside it.
        if ("login".equals(event.getMessage())) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    MessageFragment.this.refresh();
                }
            });
        }

        // Only the part between the first and second colon is used, e.g. "scrollto:top" runs
        // scrollto('top') and "scrollto:a:b" runs scrollto('a'); any message containing the word
        // matches, not just ones starting with it.
        if (msg.contains("scrollto")) {
            String[] arr_msg = msg.split(":");
            msg = arr_msg[1];
            String url = "javascript:scrollto('" + msg + "')";
            webView.loadUrl(url);
        }
    }

    /**
     * Does nothing before the view exists; otherwise it resets finishInit so the reload's
     * onPageFinished sends InitPlatform and user info again.
     */
    private void refresh() {
        if (webView != null) {
            finishInit = false;
            webView.reload();
        }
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
                refresh();
                //表示刷新结束,调用此方法切停止刷新
                refreshLayout.finishRefresh();
            }
        });

        // Load-more is switched off, so only pull-down refresh is active; finishRefresh above
        // stops the spinner at once, not when the reload finishes.
        fresh.setEnableLoadMore(false);
    }

    /**
     * 初始化WebView
     */
    private void initWebview() {
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setLongClickable(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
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
                // for later loads too.
                hideLoading(); // 页面加载完成后隐藏loadingbox
                if (finishInit) {
                    return;
                } else {
                    finishInit = true;
                }
                webView.loadUrl("javascript:InitPlatform('android')");

                if (MainActivity.isLogin()) {
                    String userinfo = MainActivity.getUserInfo();
                    // JSONObject.quote turns the user info into a JavaScript string literal, e.g.
                    // abc"d becomes "abc\"d", so quotes in it cannot break the call.
                    String url2 = "javascript:InitUserInfo(" + JSONObject.quote(userinfo) + ")";
                    webView.loadUrl(url2);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: links open the dialer with the number filled in instead of navigating the
                // WebView.
                if (url.startsWith("tel:")){
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                // Pages under the app's own host stay in this WebView and every other URL goes to
                // Util.openInBrowser; returning true in both cases keeps the WebView from handling
                // the navigation itself.
                if (url.startsWith("https://www.app-host.example/")) {
                    // 本应用页面展示在h5中
                    view.loadUrl(url);
                } else {
                    Util.openInBrowser(getContext(), url);
                }
                return true;
            }
        });
        // The millisecond timestamp gives each initial load a distinct URL, e.g.
        // .../message?t=1700000000000.
        long tts = System.currentTimeMillis();
        String msg_url = "https://www.app-host.example/vueApp/message";
        msg_url += "?t=" + tts;
        webView.loadUrl(msg_url);
    }


    /**
     * Exposes jsInterface to page script as AndroidWebView and a WebAppInterface as Android.
     */
    private void initWebViewJsInterface() {
        if (webView != null) {
            webView.addJavascriptInterface(jsInterface, "AndroidWebView");
        }
        webView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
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

    private void initPageBtnClick() {

    }

    /**
     * Methods here are called by page script on the JavaBridge thread, not the main thread.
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
            // A null or empty command is ignored after logging.
            if (cmd == null || "".equals(cmd)) {
                return;
            }

            // Logout clears the SPUtils preferences and all WebView storage, posts "logout" on
            // EventBus so other subscribers such as MyFragment refresh, and sets an empty push
            // alias.
            if (cmd.equals("logout")) {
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
