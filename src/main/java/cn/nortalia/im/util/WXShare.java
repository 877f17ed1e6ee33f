/*
 * Constructing it only calls WXPayUtils.getWXAPI() and discards the result.
 */
package cn.nortalia.im.util;

import android.content.Context;

import cn.nortalia.im.WxPay.WXPayUtils;

/**
 * 微信分享：创建时把应用注册到微信，之后页面发出的分享请求才会被微信接受
 */
public class WXShare {

    public WXShare(Context context) {
        WXPayUtils.getWXAPI();
    }
}
