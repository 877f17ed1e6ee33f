/*
 * Hosts a web page in a WebView and links it to native Android features. The page drives the
 * activity through strings passed to the "Android" bridge (pagecontrol, daohang), and the activity
 * answers by running named JavaScript functions through loadUrl. The native features are sharing a
 * link or a screenshot to WeChat, taking or picking a photo and then cropping and uploading it,
 * returning file-chooser results, getting the location from AMap, opening a map app for
 * directions, logging out and switching account over HTTP. Static share fields are written by
 * initShareParams and read by share. finishInit makes the one-time setup script run once per load.
 * The pending chooser callbacks wait in fields until onActivityResult delivers them.
 */
package cn.nortalia.im;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;
import cn.nortalia.im.WxPay.WXPayUtils;
import cn.nortalia.im.common.DataCleanManager;
import cn.nortalia.im.common.ImageUtils;
import cn.nortalia.im.common.LQRPhotoSelectUtils;
import cn.nortalia.im.common.PackageUtils;
import cn.nortalia.im.common.PermissionUtils;
import cn.nortalia.im.common.SPUtils;
import cn.nortalia.im.common.UserUtil;
import cn.nortalia.im.common.Util;
import cn.nortalia.im.entity.MessageEvent;
import cn.nortalia.im.jsinterface.JsInterface;
import cn.nortalia.im.util.ActivityCollector;
import cn.nortalia.im.util.WXShare;
import cn.nortalia.im.wxapi.WXEntryActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebViewActivity extends BaseEventBusActivity {

    /**
     * Request code for the location permission group; onRequestPermissionsResult matches it and
     * restarts location once the group is granted.
     */
    public static final int PERMISSION_REQUEST_CODE = 1001;
    /**
     * Holds the last link-share request built in share's Glide callback; shareImg uses its own
     * local request instead.
     */
    SendMessageToWX.Req req;
    /**
     * Read from the launch intent and given a "?t=" timestamp when it has no query. refresh,
     * initWebView and the same-host check in shouldOverrideUrlLoading all rely on it.
     */
    public String pageUrl;
    ImageView loadingGif;
    LinearLayout titleBar,webView_FreeBtn;
    /**
     * Stays false until the first onPageFinished after a load, so version, platform, location and
     * user info are injected once; refresh sets it back to false so they are injected again.
     */
    private boolean finishInit = false;
    /**
     * Created in onCreate and used by the link share; shareImg replaces it with a fresh,
     * registered instance.
     */
    private IWXAPI api;
    /**
     * Server path of the last uploaded image; written on the OkHttp thread and read inside the
     * webView.post runnable.
     */
    private String filepath = "";
    private WebView webView;
    private String pageName;
    /**
     * Static because the static initShareParams must show it; it therefore refers to the button of
     * the most recently created instance.
     */
    private static ImageView shareBtn;
    TextView freeBtnTxt;
    private View loadingBox;
    TextView lblTitle;

    private GridView gview;
    private Button shareScreenBtn;
    private SimpleAdapter sim_adapter;

    /**
     * Static like shareBtn; ShowShareWindow and CloseShareWindow toggle it between VISIBLE and
     * INVISIBLE.
     */
    private static RelativeLayout shareWindow;
    /**
     * 存放图标
     */
    private List<Map<String, Object>> data_list;
    /**
     * 图标名称
     */
    private String[] names = {"微信好友", "朋友圈"};
    /**
     * Parallel to names by index; getData pairs them, so grid item 0 becomes the chat share and
     * item 1 the timeline share in share(position).
     */
    private int[] icons = {R.drawable.share_wx, R.drawable.share_pyq};
    /**
     * 分享文章标题、描述、网址、图片
     */
    private static String share_title = "";
    /**
     * share_imgurl doubles as a mode flag: the value "screen" makes share send a screenshot of the
     * WebView instead of downloading a thumbnail.
     */
    private static String share_description = "";
    private static String share_webpageUrl = "";
    private static String share_imgurl = "";

    /**
     * Filled by initWXInfo and injected into the page by onPageFinished when the register page
     * loads.
     */
    private static String unionid = "";
    private static String headPic = "";
    private static String realName = "";

    private ImageView backBtn;

    public static final int REQUEST_SELECT_FILE = 100;
    private final static int FILECHOOSER_RESULTCODE = 2;

    /**
     * Set from an "initcloseinfo:<text>" message, keeping the text after the first colon.
     */
    private String backAlertInfo = "";

    private WXShare wxShare;

    private Handler handler = new Handler();

    /**
     * Default destination used by the three map buttons until a daohang call from the page
     * overwrites it.
     */
    private double dlat = 30.5361, dlog = 104.052;
    private String dname = "我要去的地方";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: views are bound before any listener or the WebView setup touches
        // them, and the WebView load comes last.
        super.onCreate(savedInstanceState);

        // Clears the fullscreen flag so the status bar stays visible over this page.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_webview);

        // The third argument asks the WeChat SDK to check the app signature.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);

        backBtn = findViewById(R.id.backBtn);
        shareBtn = findViewById(R.id.shareBtn);
        shareScreenBtn = findViewById(R.id.shareScreenBtn);
        titleBar = findViewById(R.id.titleBar);
        lblTitle = findViewById(R.id.activity_Title);
        // Status bar styling is applied right after the title bar views are bound.
        super.setAppStatusBar();

        wxShare = new WXShare(this);

        // Records whether coarse location is already granted, without prompting, so a later
        // "checkLocationAllowed" message can answer at once.
        checkPermissionWithoutAlert();

        Intent intent = this.getIntent();
        pageName = intent.getStringExtra("pageName");
        pageUrl = intent.getStringExtra("pageUrl");
        // Adds a cache-busting query when the URL has none; for example "page.html" becomes
        // "page.html?t=" followed by the current milliseconds. After this, pageUrl always holds a
        // "?".
        if (!pageUrl.contains("?")) {
            pageUrl += "?t=" + System.currentTimeMillis();
            Log.i("pageUrl=", pageUrl);
        }
        // Accepted styles are "back", "close" and "hide"; any other non-empty value keeps the
        // default icon, and an empty or missing style only reapplies the status bar.
        String btnStyle = intent.getStringExtra("btnStyle");
        if (btnStyle != null && !btnStyle.equals("")) {
            if ("back".equals(btnStyle))
                backBtn.setImageResource(R.mipmap.title_back_dark);
            else if ("close".equals(btnStyle))
                backBtn.setImageResource(R.mipmap.close);
            else if ("hide".equals(btnStyle)) {
                backBtn.setVisibility(View.GONE);
            }
        } else {
            super.setAppStatusBar();
        }

        shareWindow = findViewById(R.id.shareWindow);
        gview = findViewById(R.id.sharelv);

        // The share panel starts hidden and is shown by the share buttons or a "startShare"
        // message.
        shareWindow.setVisibility(View.INVISIBLE);
        data_list = new ArrayList<Map<String, Object>>();
        // getData must fill data_list before the adapter is built; SimpleAdapter then maps the
        // "image" key to R.id.image and "text" to R.id.text.
        getData();
        String[] from = {"image", "text"};
        int[] to = {R.id.image, R.id.text};
        sim_adapter = new SimpleAdapter(this, data_list, R.layout.share_list_item, from, to);

        gview.setAdapter(sim_adapter);

        gview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The clicked grid position decides the target: 0 is a chat session, anything else
                // the timeline.
                share(position);
            }

        });
        loadingBox = findViewById(R.id.loadingBox);
        loadingGif = findViewById(R.id.loadingGif);
        // Glide plays the animated loading image inside loadingBox.
        Glide.with(this).load(R.mipmap.loading).into(loadingGif);
        initPageBtnClick();

        initPhoto();
        webView_FreeBtn = findViewById(R.id.webView_FreeBtn);
        freeBtnTxt = findViewById(R.id.freeBtnTxt);
        webView_FreeBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The free button has no native action; it calls the page's freebtnclick().
                webView.loadUrl("javascript:freebtnclick()");
            }
        });

        shareScreenBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "screen" image URL switches share() to screenshot mode, and initShareParams
                // also makes shareBtn visible.
                initShareParams("分享屏幕", "分享屏幕", "-", "screen");
                ShowShareWindow();
            }
        });

        shareBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ShowShareWindow();
            }
        });
        // Tapping the mask closes the directions picker without opening any map.
        findViewById(R.id.daohangMengban).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.daohangArea).setVisibility(View.GONE);
            }
        });
        // Each map button uses dlat, dlog and dname as left by the last daohang call, or the field
        // defaults.
        findViewById(R.id.gaodeBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openGaoDeMap(dlat, dlog, dname);
            }
        });
        findViewById(R.id.baiduBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openBaiduMap(dlat, dlog, dname);
            }
        });
        findViewById(R.id.tengxunBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openTencent(dlat, dlog, dname);
            }
        });
        lblTitle.setText(pageName);
        if ("注册".equals(pageName)) {
            MainActivity.loginRegisterActivity.add(this);
        }
        // Loading is shown before the first load; onPageFinished hides it.
        showLoading();
        initWebView(pageName, pageUrl);
        // Registering here lets ActivityCollector.finishAll close this page during logout or an
        // account switch.
        ActivityCollector.activities.add(this);

    }

    /**
     * Opens the com.autonavi.minimap app on its route scheme, with the name and coordinates added
     * to the query as they are; if the package is not installed, only a toast is shown.
     */
    private void openGaoDeMap(double lat, double lng, String name) {
        if (checkMapAppsIsExist(this, "com.autonavi.minimap")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.autonavi.minimap");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("androidamap://route?sourceApplication=" + getString(R.string.app_name) + "&sname=我的位置&dlat=" + lat + "&dlon=" + lng + "&dname=" + name + "&dev=0&m=0&t=1"));
            startActivity(intent);
        } else {
            Toast.makeText(this, "高德地图未安装", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the com.baidu.BaiduMap app's directions URI, which declares its coordinates as gcj02;
     * it is launched only if the package is found.
     */
    private void openBaiduMap(double lat, double lng, String name) {
        if (checkMapAppsIsExist(this, "com.baidu.BaiduMap")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("baidumap://map/direction?origin=我的位置&destination=name:" + name + "|latlng:" + lat + "," + lng + "&mode=&sy=3&index=0&target=1&coord_type=gcj02"));
            startActivity(intent);
        } else {
            Toast.makeText(this, "百度地图未安装", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens com.tencent.map's routeplan URI with the destination coordinates; it is launched only
     * if the package is found.
     */
    private void openTencent(double lat, double lng, String name) {
        if (checkMapAppsIsExist(this, "com.tencent.map")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("qqmap://map/routeplan?type=bus&from=我的位置&fromcoord=0,0&to=" + name + "&tocoord=" + lat + "," + lng + "&policy=1&referer=myapp"));
            startActivity(intent);
        } else {
            Toast.makeText(this, "腾讯地图未安装", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true exactly when getPackageInfo finds the package; the not-found exception is
     * caught and turned into false.
     */
    public boolean checkMapAppsIsExist(Context context, String packagename) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
        } catch (Exception e) {
            e.printStackTrace();
            packageInfo = null;
        }
        return packageInfo != null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never closes the activity directly; the page's back() decides, for example by
        // sending "close" through pagecontrol.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            webView.loadUrl("javascript:back()");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Appends one map per icon on each call, so calling it again after onCreate would duplicate
     * the grid entries.
     */
    public List<Map<String, Object>> getData() {
        for (int i = 0; i < icons.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("image", icons[i]);
            map.put("text", names[i]);
            data_list.add(map);
        }

        return data_list;
    }

    /**
     * Static so the bridge can call it; it overwrites all four share fields together and reveals
     * the share button of the latest instance.
     */
    public static void initShareParams(String title, String description, String webpageUrl, String imgurl) {
        share_title = title;
        share_description = description;
        share_webpageUrl = webpageUrl;
        share_imgurl = imgurl;
        shareBtn.setVisibility(View.VISIBLE);
    }

    public void ShowShareWindow() {
        shareWindow.setVisibility(View.VISIBLE);
    }

    /**
     * Takes a View so it matches the android:onClick handler signature.
     */
    public void CloseShareWindow(View view) {
        shareWindow.setVisibility(View.INVISIBLE);
    }

    /**
     * Draws the view at its current size into an ARGB_8888 bitmap. A view not yet laid out has
     * width or height 0, and createBitmap rejects that with IllegalArgumentException.
     */
    private static Bitmap viewConversionBitmap(View v) {
        int w = v.getWidth();
        int h = v.getHeight();
        Log.e("截图", "width: " + w + " height: " + h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        /** 如果不设置canvas画布为白色，则生成透明 */
        v.draw(c);

        return bmp;
    }

    /**
     * Chooses the payload: "screen" sends the WebView bitmap as an image, and any other value is
     * loaded as a thumbnail for a link share.
     */
    private void share(final int position) {
        Log.i("sharenew", "" + share_imgurl);
        if (share_imgurl.equals("screen")) {
            shareImg(position, viewConversionBitmap(webView));
        } else {
            // Glide loads the image asynchronously; the message is built and sent only in
            // onResourceReady, so nothing is sent if the image never loads.
            Glide.with(this)
                    .asBitmap()
                    .load(share_imgurl)

                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bmp, Transition<? super Bitmap> transition) {
                            WXWebpageObject webpage = new WXWebpageObject();
                            webpage.webpageUrl = share_webpageUrl;
                            WXMediaMessage msg = new WXMediaMessage(webpage);
                            msg.title = share_title;
                            msg.description = share_description;

                            try {
                                // The thumbnail is scaled to 240x240 and compressed further; if
                                // this fails, thumbData stays unset and the link is still shared.
                                Bitmap thumbnail = ImageUtils.zoomImg(bmp, 240, 240);
                                thumbnail = ImageUtils.compressImageToSize(thumbnail, 30);
                                msg.thumbData = Util.bmpToByteArray(thumbnail, true);
                            } catch (Exception e) {
                                Log.e("sharenew", e.getLocalizedMessage());
                                e.printStackTrace();
                            }


                            req = new SendMessageToWX.Req();
                            // The current time in milliseconds acts as a unique transaction id for
                            // the request.
                            req.transaction = String.valueOf(System.currentTimeMillis());
                            req.message = msg;
                            if (position == 0)
                                req.scene = SendMessageToWX.Req.WXSceneSession;
                            else
                                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                            api.sendReq(req);
                        }
                    });
        }
    }

    /**
     * Builds an image message from the bitmap and sends it to the chat (position 0) or the
     * timeline (any other position).
     */
    private void shareImg(final int position, Bitmap bmp) {
        // Recreates and registers the API instance before sending, replacing the one made in
        // onCreate.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        api.registerApp("YOUR_WX_APP_ID");

        WXWebpageObject webpage = new WXWebpageObject();

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = new WXImageObject(bmp);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;


        if (position == 0)
            req.scene = SendMessageToWX.Req.WXSceneSession;
        else
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }

    /**
     * Only the "login" message triggers a reload; the post defers refresh until the current event
     * dispatch returns.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageEvent event) {
        Log.d("WebViewEvent", "WebViewActvity onEventMainThread收到了消息：" + event.getMessage());
        if ("login".equals(event.getMessage())) {

            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });

        }
    }

    //刷新界面
    private void refresh() {
        // Reloads with a new timestamp and resets finishInit, so onPageFinished injects the setup
        // calls again. For example "page.html?t=1" becomes "page.html?t=1&t=" plus the current
        // milliseconds.
        if (webView != null) {
            finishInit = false;
            webView.loadUrl(pageUrl + "&t=" + System.currentTimeMillis());
        }
    }

    //**************************************************绑定按钮事件************************************************/
    private void initPageBtnClick() {
        // The title-bar return button behaves like the hardware back key and leaves the decision
        // to the page.
        findViewById(R.id.activity_ReturnBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.loadUrl("javascript:back()");
            }
        });

    }

    //初始化微信用户信息
    public static void initWXInfo(String _unionid, String _headPic, String _realName) {
        // Static so it can be set before this activity exists; the values are read only on the
        // "注册" page load.
        unionid = _unionid;
        headPic = _headPic;
        realName = _realName;
        Log.i("initWXInfo: ", "11111111111111111111  " + _realName + "','" + _headPic + "','" + _unionid);
    }

    /**
     * Enables JavaScript and DOM storage, adds both bridges, sets the chrome and view clients,
     * then starts the first load.
     */
    private void initWebView(final String pageName, String pageUrl) {
        //加载需要显示的网页
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.setLongClickable(true);
        Log.i("initWebView: ", pageUrl);

        // Two bridge objects are exposed: "AndroidWebView" backed by JsInterface, and "Android"
        // backed by WebAppInterface below.
        webView.addJavascriptInterface(new JsInterface(webView, this, this), "AndroidWebView");
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        // Returning true consumes long presses, which suppresses the WebView's default long-press
        // behaviour.
        webView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // onShowFileChooser returns true, meaning this activity now owns the callback and must
        // call it later, even with null, from onActivityResult.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Callback used to send a selected file back to the JavaScript.
                openFileChooseProcess5(filePathCallback, fileChooserParams);
                return true;
            }

            // These openFileChooser overloads carry no @Override; they keep the single-Uri
            // callback in mUploadMessage and open a generic image picker.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            protected void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            private void openFileChooseProcess5(ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The callback is kept until onActivityResult case 0 delivers the selection or
                // null.
                uploadMessage = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // Multiple selection is allowed only when the page's input asks for
                // MODE_OPEN_MULTIPLE.
                if (fileChooserParams != null && fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                // Request code 0 routes the result to the web-chooser branch of onActivityResult.
                startActivityForResult(intent, 0);
            }

            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

            // Also uses request code 0, so its result goes through the same chooser branch as the
            // newer path.
            private void openFileChooseProcess(ValueCallback<Uri> filePathCallback) {
                mUploadMessage = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "Image Chooser"), 0);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Loading is hidden on every page finish, while the setup below runs once per load
                // cycle because of finishInit.
                hideLoading();
                if (finishInit)
                    return;
                finishInit = true;


                Log.i("getVersionCode", PackageUtils.getVersionName(getApplicationContext()));
                // Passes the app version and the platform name to the page.
                webView.loadUrl("javascript:setAppVersion('" + PackageUtils.getVersionName(getApplicationContext()) + "')");
                webView.loadUrl("javascript:InitPlatform('android')");
                // On the register page, when WXEntryActivity.unionid is non-empty, the stored
                // name, avatar and union id are passed; JSON.toJSONString turns each into a
                // quoted, escaped JavaScript string literal.
                if ("注册".equals(pageName) && !"".equals(WXEntryActivity.unionid)) {
                    /*
                        进入注册页面时显示微信头像和昵称
                     */
                    webView.loadUrl("javascript:InitWxLoginInfo(" + JSON.toJSONString(realName) + "," + JSON.toJSONString(headPic) + "," + JSON.toJSONString(unionid) + ")");
                }

                //初始化当前经纬度
                try {
                    // The stored coordinates are put into the call unquoted, as numbers; if they
                    // are missing, the catch only logs a message and skips this call.
                    String Longitude = SPUtils.getAsString(getApplicationContext(), "Longitude");
                    String Latitude = SPUtils.getAsString(getApplicationContext(), "Latitude");
                    Log.i("Webview Lat:", Latitude);
                    Log.i("Webview Log:", Longitude);
                    webView.loadUrl("javascript:InitGeo(" + Longitude + "," + Latitude + ")");
                } catch (Exception e) {
                    Log.i("Webview Log:", "经纬度从mCache取值报错了....原因可能是登录页点击隐私等协议经纬度还未存入mCache...");
                }

                //初始化登录成功的用户信息
                try {
                    // User info is sent only when a non-empty user_id is stored; the LoginInfo
                    // string is passed as one quoted string literal.
                    String userId = SPUtils.getAsString(getBaseContext(), "user_id");
                    if (userId != null && !"".equals(userId)) {
                        String LoginInfo = SPUtils.getAsString(getBaseContext(), "LoginInfo");
                        webView.loadUrl("javascript:InitUserInfo(" + JSON.toJSONString(LoginInfo) + ")");
                    }

                } catch (Exception e) {
                }

            }

            // Always returns true, so the WebView never navigates by itself. tel: links open the
            // dialer, links on pageUrl's host load in place, and every other URL (including ones
            // with no host) goes to Util.openInBrowser.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String host = Uri.parse(url).getHost();
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } else if (host != null && host.equalsIgnoreCase(Uri.parse(pageUrl).getHost())) {
                    // 与当前页面同一站点的页面在当前WebView中加载
                    view.loadUrl(url);
                } else {
                    Util.openInBrowser(WebViewActivity.this, url);
                }
                return true;
            }
        });
        // pageUrl always has a query after onCreate, so the first branch adds a second "&t="
        // timestamp; the "?t=" branch covers a URL without one.
        if (pageUrl != null && pageUrl.contains("?"))
            webView.loadUrl(pageUrl + "&t=" + System.currentTimeMillis());
        else
            webView.loadUrl(pageUrl + "?t=" + System.currentTimeMillis());
    }

    //********************************************************************************************************
    public class WebAppInterface {

        /**
         * Stored context passed in from initWebView.
         */
        Context mContext;

        /**
         * JavaScript接口实例话上下文
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        //webview添加js回调接口方法
        @JavascriptInterface
        public void pagecontrol(final String info) {
            // Runs on the WebView's bridge thread, so each view change is wrapped in
            // runOnUiThread. The first block is an if/else chain in the order shown; the checks
            // after it are independent, so one message may match several of them.
            Log.i("pagecontrol: ", info);
            if (info == null || "".equals(info))
                return;
            if (info.equals("upload")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPopueWindow();
                    }
                });
            } else if (info.contains("initcloseinfo")) {
                // For example, "initcloseinfo:Leave?" stores "Leave?"; text after a second colon
                // is dropped.
                String[] strings = info.split("\\:");
                if (strings.length < 2)
                    return;
                backAlertInfo = strings[1];
            } else if (info.equals("closeandrefresh")) {
                EventBus.getDefault().post(new MessageEvent("userinfo"));
                finish();
            } else if (info.equals("close")) {
                finish();
            } else if (info.equals("closeAll")) {
                ActivityCollector.finishAll();
            } else if (info.contains("login")) {
                // "login:name:password" stores both values for LoginActivity before opening it;
                // with fewer parts, login still opens and this page still finishes.
                String[] strings = info.split("\\:");
                Log.i("login", "" + strings.length);
                if (strings.length >= 3) {
                    String name = strings[1];
                    String psd = strings[2];
                    //将账号密码存入缓存
                    SPUtils.put(getApplicationContext(), "regUserName", name);
                    SPUtils.put(getApplicationContext(), "regPasswird", psd);
                }
                Intent intent = new Intent();
                intent.setClass(WebViewActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();

            } else if (info.contains("changeuser")) {
                // "changeuser:id:token" starts the account switch; messages with fewer than three
                // parts are ignored.
                String[] strings = info.split("\\:");
                Log.i("changeuser", "" + strings.length);
                if (strings.length >= 3) {
                    String id = strings[1];
                    String token = strings[2];
                    changeuser(id, token);
                }
            }

            // Clears the WebView cache and the app data, then reports the new size back through
            // getCacheSize.
            if (info.equals("clearCache")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.clearCache(true);
                        DataCleanManager.cleanApplicationData(getApplicationContext());
                        Toast toast = Toast.makeText(WebViewActivity.this, "缓存清理完成", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        InitCacheDataSize();
                    }
                });

            }

            if (info.equals("getCacheSize")) {
                // Called from the bridge thread; InitCacheDataSize moves the JavaScript call onto
                // the UI thread itself.
                InitCacheDataSize();
            }

            if (info.equals("gotoSportMiniProgram")) {
                gotoSportMiniProgram();
            }

            if (info.equals("logout")) {
                logout();
            }

            // Expected form is "initshare:title|description|imgurl|webpageUrl", with an optional
            // fifth field. The limit of 2 in the split keeps colons inside the URLs, and fewer
            // than four fields leaves the share data unchanged.
            if (info.contains("initshare")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For example, "initshare:T|D|screen|-" sets screenshot mode, just like
                        // the share-screen button.
                        String shareInfo = info.split(":", 2)[1];
                        String[] s = shareInfo.split("\\|");
                        if (s.length < 4) {
                            return;
                        }
                        String title = s[0];
                        String description = s[1];
                        String imgurl = s[2];
                        String webpageUrl = s[3];
                        String imgType = s.length > 4 ? s[4] : "";
                        initShareParams(title, description, webpageUrl, imgurl);
                        shareBtn.setVisibility(View.VISIBLE);
                    }
                });
            }

            //显示底部自由按钮
            if (info.contains("showfreebtn")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The label is the text between the first and second colons, for example
                        // "showfreebtn:Buy" shows "Buy".
                        String strText = info.split(":")[1];
                        freeBtnTxt.setText(strText);
                        webView_FreeBtn.setVisibility(View.VISIBLE);
                    }
                });
            }

            //显示分享屏幕按钮
            if (info.contains("shareScreen")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same "shareScreen:<label>" form; the label goes on the share-screen
                        // button before it is shown.
                        String strText = info.split(":")[1];
                        shareScreenBtn.setText(strText);
                        shareScreenBtn.setVisibility(View.VISIBLE);
                    }
                });
            }

            //隐藏底部自由按钮
            if (info.contains("hidefreebtn")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView_FreeBtn.setVisibility(View.GONE);
                    }
                });

            }

            // Asks for location permission if needed; once it is granted, the location client
            // starts.
            if (info.contains("startLocation")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkPermission();
                    }
                });
            }

            if (info.contains("setTitle")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For example, "setTitle:Orders" sets the title bar to "Orders".
                        String titleText = info.split(":")[1];
                        Log.i("pagecontrol", titleText);
                        lblTitle.setText(titleText);
                    }
                });
            }

            if (info.equals("startShare")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShowShareWindow();
                    }
                });
            }

            if (info.equals("hideShareBtn")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        shareBtn.setVisibility(View.GONE);
                    }
                });
            }

            // Replies through getLocationAllowed with the flag recorded so far.
            if (info.equals("checkLocationAllowed")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendLocationAllowed();
                    }
                });
            }

        }

        //显示导航
        @JavascriptInterface
        public void daohang(final String info) {

            // Expects "lat,lng,name", for example "30.5,104.0,Station"; it stores the destination
            // and opens the map picker, and a name containing commas keeps only its first part.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String[] s = info.split(",");
                    dlat = Double.parseDouble(s[0]);
                    dlog = Double.parseDouble(s[1]);
                    dname = s[2];
                    findViewById(R.id.daohangArea).setVisibility(View.VISIBLE);
                }
            });
        }


    }


    /*****************************************************开始获取App的缓存数据大小*********************************/
    private String cacheSize;

    @Override
    public void onResume() {
        super.onResume();
        // Tells the page on each resume, the first one included, so it can refresh itself.
        try {
            /* 回到页面时通知WebView */
            webView.loadUrl("javascript:backtopage();");
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // 定位失败时客户端仍在轮询，页面销毁时一并销毁
        if (mLocationClient != null) {
            // A client started by initlocation may still be polling after a failure, so it is
            // destroyed with the page.
            mLocationClient.onDestroy();
        }
        super.onDestroy();
    }


    /**
     * Computes the size on the calling thread, keeps it in cacheSize, then passes it to the page's
     * getCacheSize on the UI thread.
     */
    public void InitCacheDataSize() {
        try {

            cacheSize = DataCleanManager.getTotalCacheSize(getApplicationContext());
            Log.i("getCacheSize:", "dataSize=" + cacheSize);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:getCacheSize('" + cacheSize + "')");
                }
            });
        } catch (Exception e) {
            Log.i("getCacheSize:", "error=" + e);
        }
    }

    //************************************************用户登录退出相关********************************************
    //打开运动小程序
    private void gotoSportMiniProgram() {
        // Uses the API instance from WXPayUtils; if WeChat is not installed, a toast is shown and
        // nothing is sent.
        IWXAPI api = WXPayUtils.getWXAPI();
        if (!api.isWXAppInstalled()) {
            Toast.makeText(this, "请先安装微信应用", Toast.LENGTH_SHORT).show();
            return;
        }

        // Opens the release build of the mini program at its index page.
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "YOUR_MINI_PROGRAM_ID";
        // rawid
        req.path = "/pages/index/index";
        // 可带参数
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        // 可选打开 开发版，体验版和正式版
        api.sendReq(req);
    }

    /**
     * Order matters: stored prefs and web storage are wiped, the push alias is cleared, the
     * agreement flag is written back after the wipe so it survives, every tracked activity is
     * finished, and then login opens.
     */
    private void logout() {
        SPUtils.clear(getBaseContext());
        WebStorage.getInstance().deleteAllData();
        JPushInterface.setAlias(getBaseContext(), 1000, "");
        SPUtils.put(getApplicationContext(), "isIndexAgreementShown", "true");
        ActivityCollector.finishAll();
        openLogin();
    }


////////////////////////////////////////////////////////用于清除登录信息改变注册用户的方法////////////////////////////////////////////////////////////////////////

    private void changeuser(String userId, String userToken) {
        // Loading stays visible until the finally block in onResponse or the failure callback
        // hides it.
        showLoading();

        FormBody.Builder fb = new FormBody.Builder();
        fb.add("userId", userId);
        fb.add("userToken", userToken);
        RequestBody body = fb.build();
        Log.i("LOGIN", "https://app.example/app-dev-api/login/pdLogin");
        OkHttpClient okHttpClient = new OkHttpClient();
        // Posts the user id and token as a form. The callbacks run on an OkHttp thread, which is
        // why UI work goes through runOnUiThread, toast and hideLoading.
        Request request = new Request.Builder().url("https://app.example/app-dev-api/login/pdLogin").post(body).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("changeuser", "onFailure: ");
                hideLoading();
                toast("网络异常，请重试");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The response body can be read only once, so it is read into a string first.
                    final String responseJsonStr = response.body().string();
                    Log.i("run: ", "res length = " + responseJsonStr.length());
                    JSONObject responseObj = JSON.parseObject(responseJsonStr);
                    String resCode = responseObj.getString("status");
                    Log.i("changeuser", resCode);
                    // Status "200" saves the returned user and token, clears web storage and
                    // restarts at the main page; any other status or a parse error only shows a
                    // toast.
                    if (resCode.equals("200")) {
                        JSONObject dataJson = responseObj.getJSONObject("data");
                        String token = dataJson.getString("token");

                        JSONObject user = responseObj.getJSONObject("data").getJSONObject("user");
                        Log.i("changeuser", user.toJSONString());

                        UserUtil.setLoginInfo(getBaseContext(), user, token);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                WebStorage.getInstance().deleteAllData();
                                toMainActivity();
                            }
                        });
                    } else
                        toast("登录失败，请重试。");
                } catch (Exception e) {
                    toast("登录失败，请重试。");
                    e.printStackTrace();
                } finally {
                    hideLoading();
                }
            }
        });

    }

    private void toMainActivity() {

        // The transition is disabled before the switch; tracked activities are finished, then
        // MainActivity starts.
        overridePendingTransition(0, 0);
        Intent intent = new Intent(WebViewActivity.this, MainActivity.class);
        ActivityCollector.finishAll();
        startActivity(intent);
    }

    /**
     * Posts to the UI thread, so it can be called from OkHttp callbacks.
     */
    private void toast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Opens LoginActivity with request code 10, the page name "登录" and an empty pageUrl.
     */
    private void openLogin() {
        Intent intent = new Intent();

        //设置跳转到LoginActivity
        intent.setClass(getBaseContext(), LoginActivity.class);

    /*通过Bundle存放数据*/
        Bundle bundle = new Bundle();
        bundle.putString("pageName", "登录");
        bundle.putString("pageUrl", "");
        intent.putExtras(bundle);//把bundle放进intent里
        startActivityForResult(intent, 10);

    }

    ///////////////////////////////////////////////////////////////////头像相机选择相关////////////////////////////////////////////////////////////////////
    //**************************************************相机头像库选择****************************************************************************///////////
    private LQRPhotoSelectUtils mLqrPhotoSelectUtils;

    /**
     * When a photo is taken or picked, its path is kept in beUploadpath and UCrop opens on it with
     * a square ratio and at most 1000x1000, writing to the same URI. The result comes back in
     * onActivityResult as UCrop.REQUEST_CROP.
     */
    private void initPhoto() {
        mLqrPhotoSelectUtils = new LQRPhotoSelectUtils(this, new LQRPhotoSelectUtils.PhotoSelectListener() {
            @Override
            public void onFinish(File outputFile, Uri outputUri) {
                //拍照或选图已完成
                /*********************************************************裁剪代码部分*****************************************************/
                Log.i("pagecontrol", outputFile.getAbsolutePath());
                beUploadpath = outputFile.getAbsolutePath();
                UCrop.of(outputUri, outputUri)
                        .withAspectRatio(1, 1)
                        .withMaxResultSize(1000, 1000)
                        .start(WebViewActivity.this);
            }
        }, false);
    }

    //获取上一个事件的激活时间
    Date lastOpenTime = null;

    /**
     * Ignores a call less than a whole second after the last accepted one. The difference is
     * divided by 1000 as a long: at 999 ms it gives 0 and the call is dropped, at 1000 ms it gives
     * 1 and the dialog opens.
     */
    private void showPopueWindow() {
        Date newDate = new Date();
        if (lastOpenTime != null) {
            long diff = newDate.getTime() - lastOpenTime.getTime();//这样得到的差值是毫秒级别
            long seconds = diff / 1000;
            if (seconds < 1) {
                return;
            }
        }
        lastOpenTime = new Date();

        final String[] items = {"拍照上传", "上传本地图片", "取消"};
        AlertDialog.Builder listDialog =
                new AlertDialog.Builder(this);
        listDialog.setTitle("选择图片").setCancelable(true);
        listDialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // The camera path needs storage and camera permissions; PermissionGen then
                    // calls takePhoto or showTip1 through their request code 10001.
                    PermissionGen.with(WebViewActivity.this)
                            .addRequestCode(10001)
                            .permissions(
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.CAMERA)
                            .request();
                } else if (which == 1) {
                    // The gallery path needs storage permissions only, and the outcome goes to
                    // selectPhoto or showTip2 through code 10002.
                    PermissionGen.needPermission(WebViewActivity.this, 10002, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                } else if (which == 2) {
                    dialog.dismiss();
                }
            }
        });
        listDialog.show();
    }


    @PermissionSuccess(requestCode = 10001)
    private void takePhoto() {
        Log.i("pagecontrol: ", "start take photo");
        mLqrPhotoSelectUtils.takePhoto();
    }

    @PermissionSuccess(requestCode = 10002)
    private void selectPhoto() {
        mLqrPhotoSelectUtils.selectPhoto();
    }

    @PermissionFail(requestCode = 10001)
    private void showTip1() {
        Toast.makeText(getApplicationContext(), "因未被授权，拍照不可用", Toast.LENGTH_SHORT).show();
        // After the toast, the settings dialog explains how to grant the permissions by hand.
        showDialog();
    }

    @PermissionFail(requestCode = 10002)
    private void showTip2() {
        Toast.makeText(getApplicationContext(), "因未被授权，无法上传图片", Toast.LENGTH_SHORT).show();
        showDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding is required for the @PermissionSuccess and @PermissionFail methods to run;
        // location restarts only when the whole group was granted.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        // 只在定位权限获准后开始定位，拒绝时不再重复申请
        if (requestCode == PERMISSION_REQUEST_CODE && PermissionUtils.checkPermissionsGroup(this, permission)) {
            checkPermission();
        }
    }

    /**
     * Single-Uri callback from the openFileChooser overloads; it is cleared after the value is
     * delivered.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Multi-Uri callback from onShowFileChooser; it stays set until onActivityResultAboveL or a
     * cancel delivers a value.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Path of the last photo from LQRPhotoSelectUtils; the crop branch of onActivityResult reads
     * it back.
     */
    private String beUploadpath = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("requestCode", "" + requestCode);
        // Code 0 is the web file chooser, UCrop.REQUEST_CROP is the avatar crop, and every other
        // code goes to LQRPhotoSelectUtils for its camera or gallery results.
        switch (requestCode) {
            case 0:
                //网页文件选择结果
                Uri result = null;
                // On cancel, null must be delivered, or the WebView will not open another chooser
                // for the page.
                if (resultCode == RESULT_CANCELED) {
                    if (mUploadMessage != null) {
                        mUploadMessage.onReceiveValue(null);
                        mUploadMessage = null;
                    }
                    if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(null);
                        uploadMessage = null;
                    }
                }
                if (resultCode == RESULT_OK) {
                    if ((mUploadMessage == null) && (uploadMessage == null)) {
                        return;
                    }
                    // For the single-Uri callback, data may be null, and then null is delivered.
                    if (data != null && resultCode == RESULT_OK) {
                        result = data.getData();
                    }
                    if (uploadMessage != null) {
                        onActivityResultAboveL(data);
                    } else if (mUploadMessage != null) {
                        mUploadMessage.onReceiveValue(result);
                    }
                }
                break;
            case UCrop.REQUEST_CROP:
                Log.e("uploadParamsA", requestCode + " " + resultCode + " " + data);
                if (resultCode == RESULT_OK) {
                    final Uri resultUri = UCrop.getOutput(data);
                    try {
                        // The upload image is read from beUploadpath, scaled to at most 1000x1000,
                        // compressed into a file and posted; any failure is only printed.
                        Bitmap bitmap = ImageUtils.zoomImg(beUploadpath, 1000, 1000);
                        File file = ImageUtils.compressImage(bitmap);
                        postFile(file);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                // Camera and gallery results reach the helper here, which then calls the onFinish
                // callback set in initPhoto.
                mLqrPhotoSelectUtils.attachToActivityForResult(requestCode, resultCode, data);
                Log.e("uploadParams", requestCode + " " + resultCode + " " + data);
                break;

        }
    }

    /**
     * A multi-select ClipData fills the array, but a non-null data string replaces it with a
     * single URI. A null intent delivers null; the callback is cleared afterwards either way.
     */
    private void onActivityResultAboveL(Intent intent) {
        Uri[] results = null;
        if (intent != null) {
            String dataString = intent.getDataString();
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }
            if (dataString != null)
                results = new Uri[]{Uri.parse(dataString)};
        }
        uploadMessage.onReceiveValue(results);
        uploadMessage = null;
    }

    /**
     * Offers a button that opens this app's system settings page in a new task; the cancel button
     * only closes the dialog.
     */
    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("权限申请");
        builder.setMessage("在设置-应用-示例应用-权限 中开启相机、存储权限，才能正常使用拍照或图片选择功能");

        //前往设置页面
        builder.setPositiveButton("去设置",
                new DialogInterface.OnClickListener() {

                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });

        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.create().show();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////


    public void postFile(File file) {
        // Both the user id and the token come from SPUtils and go into the form and the headers.
        String userId = SPUtils.getAsString(this, "user_id");
        String token = SPUtils.getAsString(this, "token");
        // The part filename is the last path segment, for example ".../cache/abc.jpg" gives
        // "abc.jpg"; the content type is always image/png.
        String[] temp = file.getAbsolutePath().split("\\/");
        final MediaType fileType = MediaType.parse("image/png");
        OkHttpClient okHttpClient = new OkHttpClient();
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user_id", userId)
                .addFormDataPart("file", temp[temp.length - 1], RequestBody.create(fileType, file))
                .build();

        Request request = new Request.Builder().addHeader("headerUserId", userId).addHeader("headerUserToken", token).post(requestBody).url("https://app.example/app-dev-api//account/uploadLogo").build();

        Call call = okHttpClient.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                toast("图片上传失败，请重试");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // The body is read on the OkHttp thread. Only status 200 is handled: its data.path
                // is stored and passed to the page's GetFile on the UI thread, and other statuses
                // do nothing.
                String resStr = response.body().string();
                System.out.println("postFile:" + resStr);
                JSONObject json = JSON.parseObject(resStr);
                int code = json.getInteger("status");
                if (code == 200) {
                    // 失败的应答不带 data
                    filepath = json.getJSONObject("data").getString("path");
                    System.out.println("filepath = " + filepath);
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            //把上传后的文件路径传给页面
                            webView.loadUrl("javascript:GetFile('" + filepath + "')");
                        }
                    });
                }
            }
        });
    }


    ///////////////////////////////////////////////////////////////////权限相关////////////////////////////////////////////////////////////////////
    String[] permission = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Only ever sets the flag to true; if permission is missing, it stays as it was.
     */
    private void checkPermissionWithoutAlert() {
        //权限判断
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            isLocationAllowed = true;
            Log.i("checkPermissionWithoutAlert", "" + isLocationAllowed);
        }
    }

    /**
     * If the location group is missing, it is requested with PERMISSION_REQUEST_CODE and the grant
     * re-enters here; otherwise coarse location is checked again and the client starts.
     */
    private void checkPermission() {
        if (!PermissionUtils.checkPermissionsGroup(this, permission)) {
            PermissionUtils.requestPermissions(this, permission, PERMISSION_REQUEST_CODE);
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                Log.d("TTTT", "弹出提示");
            } else {
                isLocationAllowed = true;
                initlocation();
            }
        }
    }

    //////////////////////////////////////////////////////////////////高德定位部分/////////////////////////////////////////////////////////////////////////

    public AMapLocationClient mLocationClient = null;
    /**
     * Reported to the page by sendLocationAllowed; set when coarse location is found granted.
     */
    private boolean isLocationAllowed = false;

    public AMapLocationListener mLocationListener = new AMapLocationListener() {

        @Override

        public void onLocationChanged(AMapLocation location) {

            // On success, city, latitude and longitude are stored as strings for InitGeo on later
            // loads, sent to the page's getLocation, and polling stops. On error code 12 with the
            // GPS provider off, polling stops; any other error keeps the 5-second polling going.
            if (location != null) {

                if (location.getErrorCode() == 0) {

                    SPUtils.put(getBaseContext(), "LocationCity", String.valueOf(location.getCity()));
                    SPUtils.put(getBaseContext(), "Latitude", String.valueOf(location.getLatitude()));
                    SPUtils.put(getBaseContext(), "Longitude", String.valueOf(location.getLongitude()));

                    Log.i("Gaode Log自动更新:", String.valueOf(location.getCity()));
                    Log.i("Gaode Log自动更新:", String.valueOf(location.getAoiName()));

                    Log.i("Gaode Lat自动更新:", String.valueOf(location.getLatitude()));
                    Log.i("Gaode Log自动更新:", String.valueOf(location.getLongitude()));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The AOI name and city are passed as quoted literals; String.valueOf
                            // turns a null into the text "null".
                            webView.loadUrl("javascript:getLocation(" + location.getLatitude() + "," + location.getLongitude() + "," + JSON.toJSONString(String.valueOf(location.getAoiName())) + "," + JSON.toJSONString(String.valueOf(location.getCity())) + ")");
                        }
                    });

                    mLocationClient.stopLocation();
                } else {
                    //定位失败
                    Log.e("AmapError", "location Error, ErrCode:"
                            + location.getErrorCode() + ", errInfo:"
                            + location.getErrorInfo());
                    boolean gps_enabled = false;

                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    gps_enabled = locationManager
                            .isProviderEnabled(LocationManager.GPS_PROVIDER); //判断GPS是否正常启动

                    if (location.getErrorCode() == 12 && !gps_enabled) {
                        mLocationClient.stopLocation();
                    }

                }

            }

        }

    };

    /**
     * Destroys any previous client first, so repeated "startLocation" messages never leave two
     * clients polling. If the constructor throws, the method returns before any option is set.
     */
    private void initlocation() {

        try {
            // 重新定位前销毁上一个定位客户端
            if (mLocationClient != null) {
                mLocationClient.onDestroy();
            }
            mLocationClient = new AMapLocationClient(getBaseContext());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        AMapLocationClientOption option = null;

        mLocationClient.setLocationListener(mLocationListener);
        option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // High accuracy with address lookup, a 5 s interval between fixes, a 20 s HTTP timeout and
        // the sport purpose.
        option.setInterval(5 * 1000);
        option.setNeedAddress(true);
        option.setHttpTimeOut(20 * 1000);
        option.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Sport);

        if (mLocationClient != null) {
            mLocationClient.setLocationOption(option);
            // Stopping before starting restarts the client cleanly with the new options.
            mLocationClient.stopLocation();
            mLocationClient.startLocation();
            Log.i("GAODE", "START");

        }


    }

    private void sendLocationAllowed() {
        if (webView != null) {
            Log.i("getLocationAllowed", "" + isLocationAllowed);
            // The boolean becomes a bare true or false argument in the JavaScript call.
            webView.loadUrl("javascript:getLocationAllowed(" + isLocationAllowed + ")");
        }
    }


    /**
     * Both loading helpers post to the UI thread, so the OkHttp callbacks in changeuser can call
     * them directly.
     */
    private void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingBox.setVisibility(View.VISIBLE);
            }
        });

    }

    private void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingBox.setVisibility(View.GONE);
            }
        });

    }


}
