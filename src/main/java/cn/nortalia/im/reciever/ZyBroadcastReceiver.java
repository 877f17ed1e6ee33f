/*
 * Turns each connectivity-change broadcast into one of three codes and passes it to
 * MainActivity.evevt, if that is set. getNetWorkState returns -1 when there is no manager, no
 * active network or no connection, 1 for Wi-Fi, and 0 for any other connected type.
 */
package cn.nortalia.im.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.nortalia.im.MainActivity;

/**
 * 网络状态变化广播（LdyApplication 中动态注册）
 */
public class ZyBroadcastReceiver extends BroadcastReceiver {

    public static final int NETWORK_NONE = -1;
    public static final int NETWORK_MOBILE = 0;
    public static final int NETWORK_WIFI = 1;

    public interface NetEvevt {
        /**
         * @param netMobile 1 WiFi，0 移动数据（或其他已连接网络），-1 无网络
         */
        void onNetChange(int netMobile);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored.
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        int netMobile = getNetWorkState(context);
        // With no listener set, the change is dropped, not queued.
        if (MainActivity.evevt != null) {
            MainActivity.evevt.onNetChange(netMobile);
        }
    }

    private static int getNetWorkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_WIFI;
        }
        return NETWORK_MOBILE;
    }
}
