package org.apache.jp.service.util.comm;

public class Constant {

    //腾讯id
    public static String TX_KEY = "1111111111";
    //开屏广告id
    public static String TX_SPLASH_KEY = "1111111111";
    //banner广告id
    public static String TX_BANNER_KEY = "11111111111";
    //插屏广告id
    public static String TX_INTERACTION_KEY = "33333333333333333";
    //激励广告id
    public static String TX_REWARD_VIDEO_KEY = "2222222222222222";
    //模板广告
    public static String TX_NATIVE_EXPRESS_KEY="111111111111";
}
