/*
 * Measures and empties the app's internal and external cache directories. Both the size query and
 * the clean always take the internal cache, and take the external one only while external storage
 * is mounted, so the size shown covers the same folders that cleaning empties. Sizes are summed
 * recursively and shown as KB, MB or GB with one decimal.
 */
package cn.nortalia.im.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * 应用缓存大小统计与清理
 * 统计和清理的都是内部缓存目录和外部缓存目录（WebView 的缓存也在内部缓存目录下）
 */
public class DataCleanManager {

    /**
     * 获取缓存总大小，格式如 "0KB"、"12.5KB"、"1.2MB"
     */
    public static String getTotalCacheSize(Context context) {
        long size = getFolderSize(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            size += getFolderSize(context.getExternalCacheDir());
        }
        return getFormatSize(size);
    }

    /**
     * 清除缓存：内部缓存目录和外部缓存目录下的所有文件
     */
    public static void cleanApplicationData(Context context) {
        deleteContents(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteContents(context.getExternalCacheDir());
        }
    }

    /**
     * Recursive sum of file lengths. A null or missing path counts as 0, and a directory whose
     * listFiles returns null adds nothing.
     */
    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /**
     * 删除目录下的内容，保留目录本身
     */
    private static void deleteContents(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // A directory is emptied before it is deleted because File.delete only removes
                // empty directories. Failed deletes are ignored.
                deleteContents(child);
            }
            child.delete();
        }
    }

    private static String getFormatSize(long size) {
        // For example, 1536 bytes is 1.5 KB and shows as "1.5KB", and anything under 1024 bytes
        // shows as "0KB". Locale.US keeps the decimal separator a dot.
        double kb = size / 1024.0;
        if (kb < 1) {
            return "0KB";
        }
        if (kb < 1024) {
            return String.format(Locale.US, "%.1fKB", kb);
        }
        double mb = kb / 1024;
        if (mb < 1024) {
            return String.format(Locale.US, "%.1fMB", mb);
        }
        return String.format(Locale.US, "%.1fGB", mb / 1024);
    }
}
