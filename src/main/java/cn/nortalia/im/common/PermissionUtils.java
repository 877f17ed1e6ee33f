/*
 * Thin wrappers over the AndroidX permission calls: one checks that every permission in an array
 * is granted, the other starts the system request dialog.
 */
package cn.nortalia.im.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 运行时权限工具类
 */
public class PermissionUtils {

    /**
     * 检查一组权限是否全部已授予
     */
    public static boolean checkPermissionsGroup(Context context, String[] permissions) {
        // Stops at the first permission not granted; an empty array returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 申请一组权限，结果回调到 activity 的 onRequestPermissionsResult
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Returns at once; the answer arrives later in the activity's onRequestPermissionsResult
        // with this requestCode.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
