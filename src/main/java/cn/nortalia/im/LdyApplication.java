/*
 * Keeps the process-wide Application object in a static field, starts Bugly crash reporting, and
 * registers a receiver for connectivity changes when the process starts.
 */
package cn.nortalia.im;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.nortalia.im.reciever.ZyBroadcastReceiver;

import com.tencent.bugly.crashreport.CrashReport;

public class LdyApplication extends Application {

    private static LdyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        //第三个参数为SDK调试模式开关
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        registerReceiver(new ZyBroadcastReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Returns null until onCreate has run.
     */
    public static LdyApplication getInstance() {
        return instance;
    }
}
