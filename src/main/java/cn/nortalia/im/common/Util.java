package cn.nortalia.im.common;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * 分享用工具类
 */
public class Util {

    /**
     * 位图转为 JPEG 字节数组（用作微信分享缩略图）
     *
     * @param needRecycle 转换后是否回收位图
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
