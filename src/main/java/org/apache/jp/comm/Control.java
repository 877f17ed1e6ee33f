package org.apache.jp.comm;

import android.view.Gravity;

import cn.nortalia.im.MainActivity;

public class Control {

    //弹出提示的activity类名
    public static final String READ_CLASS = "MainActivity";
    //宽度
    public static final int BANNER_WIDTH = -1;
    //点位
    public static final int BANNER_LOCATION = Gravity.BOTTOM;
    //显示高度
    public static final int BANNER_HEIGHT = 180;
    //宽度
    public static final int INTERACTION_WIDTH = -1;

    public static final int BANNER_TX_LOCATION = Gravity.CENTER;

    public static final int INTERACTION_LOCATION = Gravity.TOP;

    //显示高度
    public static final int INTERACTION_HEIGHT = 250;
    //开屏类型
    public static final int SPLASH_STATUS = 12290;
    //全屏类型
    public static final int FULLSCREEN_VIDEO_STATUS = 16386;
    //banner
    public static final int BANNER_IS_HIDE=8193;
    //腾讯banner类型
    public static final int BANNER_TX_IS_HIDE=8193;
    //插屏
    public static final int INTERACTION_IS_HIDE=4097;
    //首页类型
    public static final int HOME_STATUS = 69634;
    //开屏，模式腾讯
    public static final int SPLASH_TX_HIDE =36865;
    //开屏，模式穿山甲
    public static final int SPLASH_TT_HIDE =32770;

    //banner 快手
    public static final int BANNER_KS_HIDE =73729;

    public static  final int SERVICE_LUA_AD= 28673;

    public static  final String READ_NUMBER= "您已观看{0}次广告，再观看{1}次可获得Vip特权及海量道具";
    public static final String READ_TEXT= "只有点击广告并安装试玩，可获得Vip特权，10元红包提现";
    public static int READ_COUNT=1;
    public static  final int START_SERVICE_TIME=300000;

    public static  final String READ_OVER= "恭喜您已完成任务，已获得Vip特权及海量道具";
    public static  final int LUA_REWARD_VIDEO=65537;

    public static  final Class MAIN_ACTIVITY=MainActivity.class;
    //穿山甲banner类型
    public static final int BANNER_STATUS = 20482;


    //显示穿山甲banner的activity类名，逗号分隔
    public static final String TT_BANNER_CLASS= "xxx,xxx";

    //显示腾讯banner的activity类名，逗号分隔
    public static final String TX_BANNER_CLASS= "xxx,xxx";
    public static final String TX_INSTER_CLASS= "IndexActivity,HomeActivity";

}
