/*
 * Checks whether the device has an active, available network. When it does not, it can pop up a
 * dialog offering to open the system settings. The check and the dialog happen in one call, and
 * the result is returned at once, without waiting for the user's choice.
 */
package cn.nortalia.im.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import cn.nortalia.im.R;

/**
 * 网络状态工具类
 */

public class NetworkUtils {

    /**
     * 获取网络状态true:网络连接;false:没有网络
     *
     * @param currActivity 用于弹出提示框的Activity
     * @param context 上下文
     * @param showDialog 没有网络时是否弹出提示框
     * @return 网络是否可用
     */
    public static Boolean isNetworkConnected(final Activity currActivity, final Context context, final boolean showDialog) {
        // Returns false when there is no ConnectivityManager, no active network, or the network is
        // not available. currActivity is only used when showDialog is true.
        Boolean connected = false;
        // The system service is looked up through the application context, so any context works
        // here; only the dialog needs a real Activity.
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return connected;
        }

        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        if (networkinfo == null || !networkinfo.isAvailable()) {
            // The Builder is tied to currActivity, which must be an Activity with a window, not a
            // plain context.
            if (showDialog == true) {
                // 当前网络不可用
                AlertDialog.Builder builder = new AlertDialog.Builder(currActivity)
                        .setIcon(R.mipmap.ic_launcher).setTitle("没有可用的网络")
                        .setMessage("打开设置开启网络连接");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the general system settings screen, not a specific network page.
                        currActivity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                }).setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel(); // 关闭提示框窗口
                    }
                }).create();
                // builder.show() builds and displays a dialog, and the method then returns false
                // straight away.
                builder.show();// 显示提示框窗口
            }
            return connected;
        } else {
            return true;
        }
    }
}
