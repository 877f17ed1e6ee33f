/*
 * Downloads a url into a file in the app's private files directory on a new thread, without
 * telling the caller when it ends or fails. The body is streamed into fileName.tmp, which is
 * renamed to fileName only after the whole body has been written. The temp file is deleted in
 * every case.
 */
package cn.nortalia.im.download;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片下载
 */
public class HttpDownloader {

    /**
     * 在后台线程下载图片，保存为应用私有目录下的文件：context.getFilesDir()/fileName。
     * 先写临时文件，完成后再改名，读取方不会读到写了一半的文件。
     */
    public static void donwloadImg(Context context, final String url, final String fileName) {
        // The application context is taken on the caller's thread, so the background thread holds
        // no activity reference.
        final File dir = context.getApplicationContext().getFilesDir();
        new Thread(new Runnable() {
            @Override
            public void run() {
                File target = new File(dir, fileName);
                File temp = new File(dir, fileName + ".tmp");
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // 6 s to connect and 10 s per read that gets no data; the download as a whole
                    // has no time limit.
                    connection.setConnectTimeout(6000);
                    connection.setReadTimeout(10000);
                    // Any status other than 200, including other 2xx codes, is logged and nothing
                    // is written.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.e("HttpDownloader", "download failed: " + connection.getResponseCode() + " " + url);
                        return;
                    }
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(temp);
                    try {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                    // If renameTo fails, any older target file stays as it was and the temp file
                    // is removed in the finally block.
                    if (!temp.renameTo(target)) {
                        Log.e("HttpDownloader", "cannot save " + target);
                    }
                } catch (Exception e) {
                    Log.e("HttpDownloader", "download failed: " + url, e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // After a successful rename the temp file no longer exists, and delete just
                    // returns false.
                    temp.delete();
                }
            }
        }).start();
    }
}
