/*
 * Writes error messages to the log under the fixed tag LogUtil.
 */
package org.apache.jp.comm;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {

    private static final String TAG = "LogUtil";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
