package org.apache.jp.comm;

public class Constant {

    //穿山甲id
    public static String TT_KEY = "YOUR_TT_APP_ID";
    //开屏广告id
    public static String SPLASH_KEY = "YOUR_SPLASH_SLOT_ID";
    //banner广告id
    public static String BANNER_KEY = "YOUR_BANNER_SLOT_ID";
    //全屏视频id
    public static String FULL_VIDEO_KEY = "YOUR_FULL_VIDEO_SLOT_ID";
    //激励视频广告id
    public static String REWARD_VIDEO_KEY = "YOUR_REWARD_VIDEO_SLOT_ID";
    //插屏id
    public static String INTERACTION_KEY = "YOUR_INTERACTION_SLOT_ID";
}
