/*
 * Bridges JavaScript calls from a WebView page to native Android actions: opening pages, login,
 * payment and share setup. Most exposed methods take one string of pipe-separated fields such as
 * "name|url|extra", check how many fields there are, and post their work to the hosting activity's
 * UI thread. JavascriptInterface methods are called on a WebView background thread, not the main
 * thread. Several navigation methods first check MainActivity.isLogin() and send the user to the
 * login screen through openpage("login"). Payments go either to the WeChat pay helper or to an
 * Alipay PayTask on a new thread. Share data is stored through the static initShareParams of
 * whichever activity class hosts the bridge.
 */
package cn.nortalia.im.jsinterface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.nortalia.im.LoginActivity;
import cn.nortalia.im.MainActivity;
import cn.nortalia.im.WebViewActivity;
import cn.nortalia.im.WebViewNoTitleActivity;
import cn.nortalia.im.WxPay.WXPayUtils;
import cn.nortalia.im.common.SPUtils;
import cn.nortalia.im.util.WXShare;

import com.alipay.sdk.app.PayTask;

import org.json.JSONObject;

import java.util.Map;

public class JsInterface {
    /**
     * The WebView this bridge is attached to, the activity that starts new screens and receives
     * their results, and a context used for SPUtils storage.
     */
    private WebView mWebView;
    private Activity mActivity;
    private Context mContext;

    /**
     * Leaves wxShare null. The constructor below is the one that also sets it.
     */
    public JsInterface(WebView webView, Activity activity,Context context) {
        this.mWebView = webView;
        this.mActivity = activity;
        this.mContext = context;
    }

    private Handler handler = new Handler();
    private WXShare wxShare;

    public JsInterface(WebView webView, Activity activity, Context context, WXShare wxShare) {
        this.mWebView = webView;
        this.mActivity = activity;
        this.mContext = context;
        this.wxShare = wxShare;
    }

    @JavascriptInterface
    public void loadurl(String PageInfo){

        // 登录拦截
        if(!MainActivity.isLogin()){
            // A caller who is not logged in gets the login screen and the request is dropped, so
            // the page has to call again after login.
            openpage("login");
            return;
        }

        Log.i("loadurl: ",PageInfo);
        // Null or empty input is ignored without any feedback to the page.
        if ((PageInfo == null) || ("".equals(PageInfo))){
            return;
        };
        // split takes a regex, so the pipe is escaped. Trailing empty fields are removed, so
        // "Name|" yields one field and is rejected, while "|url" yields two fields with an empty
        // pageName.
        String[] infoArray = PageInfo.split("\\|");
        if (infoArray.length < 2){
            return;
        };
        String pageName = infoArray[0];
        String pageUrl = infoArray[1];
        String btnStyle = "back";
        if (infoArray.length >= 3){
            btnStyle = infoArray[2];
        };
        // btnStyle is reassigned, so it is copied into a final local that the anonymous Runnable
        // can capture.
        final String btnStyleStr = btnStyle;
        // Starting an activity is posted to the UI thread because the bridge call arrives on a
        // WebView thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                // 文件类型 用自己的网页控件
                if(pageUrl.endsWith(".pdf")){
                    intent.setClass(mActivity, WebViewActivity.class);
                };
                intent.setClass(mActivity, WebViewActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString("pageName", pageName);
                bundle.putString("pageUrl", pageUrl);
                bundle.putString("btnStyle", btnStyleStr);
                intent.putExtras(bundle);

                // Request code 20 lets the host's onActivityResult tell this page apart from login
                // (10), sub-views (21) and detail pages (22).
                mActivity.startActivityForResult(intent,20);
            }
        });

    }

    /**
     * Handles three keys: "reg", "login" and "close". Any other key, including null, does nothing.
     */
    @JavascriptInterface
    public void openpage(String pageKey){
        if ("reg".equals(pageKey)){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setClass(mActivity, WebViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("pageName", "注册");
                    bundle.putString("pageUrl", "https://app.example/vueApp/register.html?v=1");
                    intent.putExtras(bundle);
                    // Started with startActivity, so no result comes back to the host.
                    mActivity.startActivity(intent);
                }
            });

        }else if ("login".equals(pageKey)){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // 已有两个登录页时关闭多余的一个
                    if(MainActivity.loginRegisterActivity.size()==2){
                        MainActivity.loginRegisterActivity.get(1).finish();
                        MainActivity.loginRegisterActivity.remove(1);
                    }else {
                        // 先清空微信相关信息
                        SPUtils.remove(mContext, "wx_unionid");
                        SPUtils.remove(mContext, "wx_headPic");
                        SPUtils.remove(mContext, "wx_realName");

                        Intent intent = new Intent();
                        intent.setClass(mActivity, LoginActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("pageName", "登录");
                        bundle.putString("pageUrl", "");
                        intent.putExtras(bundle);
                        // Request code 10 marks the login result in the host's onActivityResult.
                        mActivity.startActivityForResult(intent, 10);
                    }

                }
            });
        }else if ("close".equals(pageKey)){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.finish();
                }
            });
        }
    }

    /**
     * Parses its input the same way as loadurl, but opens WebViewNoTitleActivity. The input is
     * logged before the login check.
     */
    @JavascriptInterface
    public void openurlnotitle(String PageInfo){

        Log.i("loadurl: ",PageInfo);

        // 登录拦截
        if(!MainActivity.isLogin()){
            openpage("login");
            return;
        }

        if ((PageInfo == null) || ("".equals(PageInfo))){
            return;
        };
        String[] infoArray = PageInfo.split("\\|");
        if (infoArray.length < 2){
            return;
        };
        String pageName = infoArray[0];
        String pageUrl = infoArray[1];
        String btnStyle = "back";
        if (infoArray.length >= 3){
            btnStyle = infoArray[2];
        };
        final String btnStyleStr = btnStyle;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(mActivity, WebViewNoTitleActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("pageName", pageName);
                bundle.putString("pageUrl", pageUrl);
                bundle.putString("btnStyle", btnStyleStr);
                intent.putExtras(bundle);
                mActivity.startActivityForResult(intent,20);
            }
        });

    }

    /**
     * Opens a detail page without a title bar and asks it to show a share button. A third field is
     * ignored, and request code 22 identifies the result.
     */
    @JavascriptInterface
    public void tomartdetail(String PageInfo){

        // 登录拦截
        if(!MainActivity.isLogin()){
            openpage("login");
            return;
        }

        if ((PageInfo == null) || ("".equals(PageInfo))){
            return;
        };
        String[] infoArray = PageInfo.split("\\|");
        if (infoArray.length < 2){
            return;
        };

        String pageName = infoArray[0];
        String pageUrl = infoArray[1];

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(mActivity, WebViewNoTitleActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString("pageName", pageName);
                bundle.putString("pageUrl", pageUrl);
                bundle.putString("displayShareBtn", "yes");
                intent.putExtras(bundle);

                mActivity.startActivityForResult(intent,22);
            }
        });
    }

    /**
     * Has no login check, and the page is started without expecting a result.
     */
    @JavascriptInterface
    public void toorderdetail(String PageInfo){
        if ((PageInfo == null) || ("".equals(PageInfo))){
            return;
        };
        String[] infoArray = PageInfo.split("\\|");
        if (infoArray.length < 2){
            return;
        };

        String pageName = infoArray[0];
        String pageUrl = infoArray[1];

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(mActivity, WebViewActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString("pageName", pageName);
                bundle.putString("pageUrl", pageUrl);

                intent.putExtras(bundle);

                mActivity.startActivity(intent);
            }
        });

        // Only the field count matters here. "Order|url|x" closes the current activity, but
        // "Order|url" and "Order|url|x|y" do not. The new page is posted to the UI thread, while
        // finish is called straight from the bridge thread.
        if (infoArray.length == 3){
            mActivity.finish();
        }
    }

    /**
     * Expects a JSON object with the string keys appid, mch_id, prepay_id, nonceStr, timeStamp and
     * Sign. getString throws if any key is missing, and then no payment starts.
     */
    @JavascriptInterface
    public void weixinpay(String PageInfo){
            Log.i("tomartdetail: ","111111111111111111111111  "+PageInfo);
            JSONObject info ;
            try{
                info = new JSONObject(PageInfo);
                String appid = info.getString("appid");
                String partnerId = info.getString("mch_id");
                String prepayId = info.getString("prepay_id");
                String nonceStr = info.getString("nonceStr");
                String timeStamp = info.getString("timeStamp");
                String Sign = info.getString("Sign");


                WXPayUtils WXLib = new WXPayUtils();
                // The arguments go in the order prepayId, appid, partnerId, nonceStr, timeStamp,
                // Sign, which is not the order they are read in.
                WXLib.Pay(prepayId,appid,partnerId,nonceStr,timeStamp,Sign);
            }catch (Exception e) {
                // A parse error or an exception from Pay is only printed, and the page gets no
                // callback.
                e.printStackTrace();
            }
    }
    /**
     * Expects JSON like {"data": "..."}, where data is the signed order string that is passed
     * unchanged to the Alipay SDK.
     */
    @JavascriptInterface
    public void alipay(String PageInfo){
        Log.i("alipay: ",""+PageInfo);
        JSONObject info ;
        try{
            info = new JSONObject(PageInfo);
            String payData = info.getString("data");
            sendAliPay(payData);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no JavascriptInterface annotation, so pages can reach it only through alipay. payV2
     * blocks until the payment flow ends, so it runs on a new thread. The true argument asks the
     * SDK to show its loading indicator. The result map is only logged and is never reported to
     * the WebView.
     */
    public void sendAliPay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(mActivity);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("sendAliPay result: ", "resultresultresultresultresult: "+ result);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Opens a sub-view without a title bar and without a login check. Request code 21 identifies
     * its result.
     */
    @JavascriptInterface
    public void tomartsubview(String PageInfo){
        if ((PageInfo == null) || ("".equals(PageInfo))){
            return;
        };
        String[] infoArray = PageInfo.split("\\|");
        if (infoArray.length < 2){
            return;
        };

        String pageName = infoArray[0];
        String pageUrl = infoArray[1];

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(mActivity, WebViewNoTitleActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString("pageName", pageName);
                bundle.putString("pageUrl", pageUrl);
                intent.putExtras(bundle);

                mActivity.startActivityForResult(intent,21);
            }
        });

    }



    /**
     * Stores share data for the hosting screen. The input is
     * "url|title|description|thumb[|weiboTitle]", and fewer than four fields are ignored.
     * getLocalClassName gives the class name relative to the application package, so only hosts
     * whose names match these strings exactly are handled. Any other host does nothing.
     */
    @JavascriptInterface
    public void share(String shareContent){
        Log.i("mActivity", mActivity.getLocalClassName());

        Log.i("shareContent", shareContent);
        if (mActivity.getLocalClassName().equals("WebViewActivity")){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("shareurl", "A1");
                    String[] infoArray = shareContent.split("\\|");
                    Log.i("shareurl", ""+infoArray.length);
                    if (infoArray.length < 4){
                        return;
                    }else {
                        String shareURL = infoArray[0];
                        String shareTitle = infoArray[1];
                        String shareDescription = infoArray[2];
                        String shareThumb = infoArray[3];
                        String weiboTitle = infoArray.length > 4 ? infoArray[4] : "";
                        WebViewActivity.initShareParams(shareTitle,shareDescription,shareURL,shareThumb);
                    }
                }
            });
        }else if (mActivity.getLocalClassName().equals("WebViewNoTitleActivity")){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("shareurl", "A1");
                    String[] infoArray = shareContent.split("\\|");
                    Log.i("shareurl", ""+infoArray.length);
                    if (infoArray.length < 4){
                        return;
                    }else {
                        String shareURL = infoArray[0];
                        String shareTitle = infoArray[1];
                        String shareDescription = infoArray[2];
                        String shareThumb = infoArray[3];
                        String weiboTitle = infoArray.length > 4 ? infoArray[4] : "";
                        WebViewNoTitleActivity.initShareParams(shareTitle,shareDescription,shareURL,shareThumb);
                    }
                }
            });
        }else if (mActivity.getLocalClassName().equals("MainActivity")){
            // This branch reads only the first four fields.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("shareurl", "A1");
                    String[] infoArray = shareContent.split("\\|");
                    Log.i("shareurl", ""+infoArray.length);
                    if (infoArray.length < 4){
                        return;
                    }else {
                        String shareURL = infoArray[0];
                        String shareTitle = infoArray[1];
                        String shareDescription = infoArray[2];
                        String shareThumb = infoArray[3];
                        MainActivity.initShareParams(shareTitle,shareDescription,shareURL,shareThumb);
                    }

                }
            });

        }
    }
}
