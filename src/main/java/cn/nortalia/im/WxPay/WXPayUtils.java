/*
 * Holds one IWXAPI shared by the whole app, created and registered with WeChat on first use, and
 * sends WeChat Pay requests through it. Pay copies values the caller already has, including the
 * signature, into a PayReq and only logs whether the SDK accepted the request for sending.
 */
package cn.nortalia.im.WxPay;

import android.util.Log;

import cn.nortalia.im.LdyApplication;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信接口：应用注册的 IWXAPI 与微信支付
 */
public class WXPayUtils {

    /** 微信开放平台 AppID */
    public static final String APP_ID = "YOUR_WX_APP_ID";

    /**
     * Created lazily by getWXAPI; because that getter is static synchronized, two threads cannot
     * both create and register it.
     */
    private static IWXAPI api;

    /**
     * 获取已注册到微信的 IWXAPI（使用 Application 上下文，首次调用时创建并注册）
     */
    public static synchronized IWXAPI getWXAPI() {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(LdyApplication.getInstance(), APP_ID, true);
            api.registerApp(APP_ID);
        }
        return api;
    }

    /**
     * 发起微信支付（参数来自页面的统一下单结果，签名由页面给出）
     */
    public void Pay(String prepayId, String appid, String partnerId, String nonceStr, String timeStamp, String sign) {
        PayReq req = new PayReq();
        req.appId = appid;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.packageValue = "Sign=WXPay";
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.sign = sign;
        boolean sent = getWXAPI().sendReq(req);
        Log.i("WXPayUtils", "pay request sent: " + sent);
    }
}
