/*
 * Helpers for sharing and links: turning a bitmap into JPEG bytes for a thumbnail, and handing a
 * url to whichever app on the system handles it.
 */
package cn.nortalia.im.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * 分享与链接用工具类
 */
public class Util {

    /**
     * 位图转为 JPEG 字节数组（用作微信分享缩略图）
     *
     * @param needRecycle 转换后是否回收位图
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Compression must finish before recycle, because a recycled bitmap can no longer be
        // compressed.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    /**
     * 本应用页面之外的链接交给系统打开，不在带 JS 接口的 WebView 中加载
     */
    public static void openInBrowser(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Any failure, such as no app for the scheme or a malformed url, is only logged.
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("Util", "open url failed", e);
        }
    }
}
