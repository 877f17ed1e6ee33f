/*
 * Receives WeChat's replies through WXPayUtils.getWXAPI().handleIntent, which calls onResp. On a
 * background thread, the code from a successful SendAuth reply is traded for an access_token and
 * openid, and those are traded for the user's profile. A profile with a unionid goes to
 * LoginActivity and WebViewActivity and is saved under wx_unionid, wx_headPic and wx_realName. The
 * activity then finishes, whether this worked or not.
 */
package cn.nortalia.im.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.nortalia.im.LoginActivity;
import cn.nortalia.im.WebViewActivity;
import cn.nortalia.im.WxPay.WXPayUtils;
import cn.nortalia.im.common.SPUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 微信回调页面：处理微信登录授权结果，获取用户信息后关闭
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String APP_SECRET = "YOUR_WX_APP_SECRET";

    /** 最近一次微信登录的 unionid */
    public static String unionid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXPayUtils.getWXAPI().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return the newest reply when the running instance is reused.
        setIntent(intent);
        WXPayUtils.getWXAPI().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i("WXEntry", "onResp errCode=" + resp.errCode);
        // Replies that are not auth replies, or that were cancelled, refused or carry no code,
        // finish at once without any request.
        if (!(resp instanceof SendAuth.Resp) || resp.errCode != BaseResp.ErrCode.ERR_OK
                || ((SendAuth.Resp) resp).code == null) {
            finish();
            return;
        }
        final String code = ((SendAuth.Resp) resp).code;
        // The two blocking requests cannot run on the main thread, so they get their own thread.
        new Thread() {
            @Override
            public void run() {
                // Any exception, including a parse or null error, is caught here so finish still
                // runs.
                try {
                    getUserInfo(code);
                } catch (Exception e) {
                    Log.e("WXEntry", "微信登录失败", e);
                }
                // finish is posted to the UI thread after every outcome, success or failure.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }.start();
    }

    /**
     * 用授权 code 换取 access_token，再取用户信息并保存
     */
    private void getUserInfo(String code) throws IOException {
        OkHttpClient client = new OkHttpClient();
        JSONObject token = get(client, "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + WXPayUtils.APP_ID
                + "&secret=" + APP_SECRET + "&code=" + code + "&grant_type=authorization_code");
        // The second request uses the access_token and openid read from the first reply.
        JSONObject user = get(client, "https://api.weixin.qq.com/sns/userinfo?access_token="
                + token.getString("access_token") + "&openid=" + token.getString("openid"));

        String id = user.getString("unionid");
        // Without a unionid nothing is announced or stored, and the earlier values remain.
        if (id == null) {
            return;
        }
        String headPic = user.getString("headimgurl");
        String realName = user.getString("nickname");
        // The static unionid changes only here.
        unionid = id;
        LoginActivity.setWXLoginNotice(id, headPic, realName);
        WebViewActivity.initWXInfo(id, headPic, realName);
        SPUtils.put(getApplicationContext(), "wx_unionid", id);
        SPUtils.put(getApplicationContext(), "wx_headPic", headPic);
        SPUtils.put(getApplicationContext(), "wx_realName", realName);
    }

    /**
     * A blocking GET; the whole body is parsed as one JSON object.
     */
    private static JSONObject get(OkHttpClient client, String url) throws IOException {
        Request request = new Request.Builder().url(url).get().build();
        return JSON.parseObject(client.newCall(request).execute().body().string());
    }
}
