/*
 * Shrinks images to fit a box and recompresses bitmaps as JPEG under a size limit. The file form
 * of zoomImg first decodes a subsampled bitmap to save memory, then hands it to the bitmap form
 * for exact scaling. compressImage and compressImageToSize share the quality-stepping loop in
 * compressToBytes.
 */
package cn.nortalia.im.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.nortalia.im.LdyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片缩放、压缩工具类
 */
public class ImageUtils {

    /** compressImage 压缩后的目标大小（KB） */
    private static final int UPLOAD_MAX_KB = 100;

    /**
     * 读取图片文件并缩小到 width x height 以内（保持宽高比），读取失败返回 null
     */
    public static Bitmap zoomImg(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the dimensions, with no pixels, so the sample size can be chosen before the
        // real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Decode at the largest power-of-two reduction that still covers the bounds.
        int sampleSize = 1;
        // Example: a 4000x3000 image into 1000x1000. With sample 1, 2000 and 1500 both reach the
        // box, so the sample becomes 2. With sample 2, 3000/4 = 750 falls short of 1000, so the
        // loop stops and the image decodes at 2000x1500.
        while (options.outWidth / (sampleSize * 2) >= width
                && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        return zoomImg(bitmap, width, height);
    }

    /**
     * 把位图缩小到 width x height 以内（保持宽高比）；已在范围内时原样返回
     */
    public static Bitmap zoomImg(Bitmap bm, int width, int height) {
        // Takes the scale of the tighter side. For 2000x1500 into 1000x1000 that is min(0.5,
        // 0.667) = 0.5, giving 1000x750. A scale of 1 or more returns the bitmap unchanged, so
        // images are never enlarged.
        float scale = Math.min((float) width / bm.getWidth(), (float) height / bm.getHeight());
        if (scale >= 1) {
            return bm;
        }
        // Clamped to at least 1 so a very thin image never asks for a zero-size bitmap.
        int newWidth = Math.max(1, Math.round(bm.getWidth() * scale));
        int newHeight = Math.max(1, Math.round(bm.getHeight() * scale));
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }

    /**
     * 把位图压缩为 JPEG（约 100KB 以内）并保存到应用缓存目录，返回该文件（用于上传）
     */
    public static File compressImage(Bitmap image) throws IOException {
        byte[] bytes = compressToBytes(image, UPLOAD_MAX_KB);
        // The millisecond timestamp gives each call its own file name; nothing here deletes these
        // files later.
        File file = new File(LdyApplication.getInstance().getCacheDir(),
                "upload_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(bytes);
        } finally {
            fos.close();
        }
        return file;
    }

    /**
     * 把位图压缩为 JPEG（maxKb KB 以内，最低质量 10）后返回压缩后的新位图
     */
    public static Bitmap compressImageToSize(Bitmap image, int maxKb) {
        byte[] bytes = compressToBytes(image, maxKb);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * 从质量 100 起每次降低 10，直到不超过 maxKb KB 或质量降到 10
     */
    private static byte[] compressToBytes(Bitmap image, int maxKb) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // Size is compared in whole KB, so 100.9 KB counts as 100. Quality goes 100, 90, ... down
        // to 10, which is at most ten compressions; at 10 the bytes are returned even if still
        // over the limit.
        while (baos.size() / 1024 > maxKb && quality > 10) {
            baos.reset();
            quality -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        return baos.toByteArray();
    }
}
