package cn.nortalia.im.util;

import android.content.Context;

import cn.nortalia.im.WxPay.WXPayUtils;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信分享：创建时把应用注册到微信，之后页面发出的分享请求才会被微信接受
 */
public class WXShare {

    public WXShare(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, WXPayUtils.APP_ID, true);
        api.registerApp(WXPayUtils.APP_ID);
    }
}
