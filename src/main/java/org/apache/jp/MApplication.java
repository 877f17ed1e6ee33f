package org.apache.jp;

import android.content.Intent;

import cn.nortalia.im.R;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.lbsw.stat.LBStat;
import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.managers.setting.GlobalSetting;
import com.umeng.commonsdk.UMConfigure;

import io.flutter.app.FlutterApplication;

import org.apache.jp.comm.LogUtil;
import org.apache.jp.service.AdService;
import org.apache.jp.service.util.comm.Constant;

public class MApplication extends FlutterApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        start();
    }

    /**
     * 初始化
     */
    private void start() {
        // 启动核心服务
        startService(new Intent(this, AdService.class));
        initUM();
        initStatistics();
        initAD();
    }

    private void initUM() {
        UMConfigure.init(getApplicationContext(), UMConfigure.DEVICE_TYPE_PHONE, "");

    }

    /**
     * 优量汇初始化
     * 穿山甲初始化
     */
    private void initAD() {
        GDTADManager.getInstance().initWith(getApplicationContext(), Constant.TX_KEY);
        GlobalSetting.setEnableMediationTool(true);
        TTAdSdk.init(getApplicationContext(), new TTAdConfig.Builder()
                .appId(org.apache.jp.comm.Constant.TT_KEY)
                .useTextureView(true)
                .appName("master")
                .titleBarTheme(1)
                .allowShowNotify(true)
                .needClearTaskReset()
                .debug(false)
                .supportMultiProcess(true).build(), new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                LogUtil.e("初始化成功");
            }

            @Override
            public void fail(int i, String s) {
                LogUtil.e("初始化失败");
            }
        });
    }

    /**
     * 统计初始化
     */
    private void initStatistics() {
        LBStat.init(this, "shipingongju", "shipingongju", getString(R.string.key), "stats.example");
        LBStat.start();
        LBStat.active();
        LBStat.collect("移动盒子",getString(R.string.key));
    }
}
