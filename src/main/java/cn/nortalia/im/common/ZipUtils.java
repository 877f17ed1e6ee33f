/*
 * Extracts zip archives into a directory in two ways. unzip opens a zip file from a path and reads
 * entry names as GBK. It skips entries whose resolved path leaves the target directory and writes
 * only entries with a positive size. UnZipAssetsFolder streams a zip from the app assets entry by
 * entry, creating directories and overwriting files under the output directory.
 */
package cn.nortalia.im.common;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Zip工具类
 */
public class ZipUtils {

    /**
     * Log tag used by UnZipAssetsFolder.
     */
    public static final String TAG = "ZIP";

    /**
     * 解压缩zip文件
     *
     * @param srcFile zip源文件
     * @param dstPath 目标文件路径
     * @throws IOException 解压失败时抛出
     */
    public static void unzip(String srcFile, String dstPath) throws IOException {
        ZipFile zipFile = null;
        OutputStream os = null;
        InputStream is = null;

        try {
            // Entry names are decoded as GBK, so archives whose names are stored in that encoding
            // keep their characters.
            zipFile = new ZipFile(srcFile, Charset.forName("GBK"));
            Enumeration<?> entries = zipFile.entries();
            if (null != entries) {
                // The trailing separator keeps the prefix test exact. With dstPath /data/out, an
                // entry ../out2/a resolves to /data/out2/a, which does not start with /data/out/
                // and is skipped.
                String dstCanonical = new File(dstPath).getCanonicalPath() + File.separator;
                while (entries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    // 跳过会解压到目标目录之外的条目
                    String entryCanonical = new File(dstPath + File.separator + entry.getName()).getCanonicalPath();
                    if (!entryCanonical.startsWith(dstCanonical)) {
                        continue;
                    }
                    // Only entries with a positive recorded size are written. Size 0 or -1
                    // (unknown) produces no file. Parent directories are created here, so a file
                    // entry needs no directory entry before it.
                    if (entry.getSize() > 0) {
                        File file = new File(dstPath + File.separator + entry.getName());
                        file.getParentFile().mkdirs();
                        os = new BufferedOutputStream(new FileOutputStream(file));
                        is = zipFile.getInputStream(entry);
                        byte[] buf = new byte[1024 * 4];
                        int len = 0;
                        // read returns -1 at the end of the entry; the loop writes every chunk and
                        // flushes after each block of up to 4 KB.
                        while ((len = is.read(buf, 0, buf.length)) >= 0) {
                            os.write(buf, 0, len);
                            os.flush();
                        }
                        // is and os keep this entry's streams after closing, and the finally block
                        // also closes the last pair.
                        is.close();
                        os.close();
                    }
                    // 如果指针指向的是文件夹，先建立对应文件夹
                    if (entry.isDirectory()) {
                        String dirPath = dstPath + File.separator + entry.getName();
                        File dir = new File(dirPath);
                        dir.mkdirs();
                    }
                }
            }
        } finally {
            // Runs whether extraction finished or an IOException escaped, releasing the zip file
            // and any streams still held.
            if (null != zipFile)
                zipFile.close();
            if (null != is)
                is.close();
            if (null != os)
                os.close();
        }
    }


//    将Assets中的Zip解压到相应文件夹
    /**
     * @param context
     *            上下文对象
     * @param assetName
     *            压缩包名字 如：a.zip
     * @param outputDirectory
     *            输出路径 如：/sdcard/b/
     * @throws Exception
     */
    public static void UnZipAssetsFolder(Context context, String assetName,
                                         String outputDirectory) throws Exception {
        File file;
        // 打开压缩文件  
        ZipInputStream zipInputStream = new ZipInputStream(context.getAssets().open(assetName));
        // 读取一个进入点  
        ZipEntry zipEntry = zipInputStream.getNextEntry();
        //  使用1K buffer  
        byte[] buffer = new byte[1024];
        // 如果进入点为空说明已经遍历完所有压缩包中文件和目录  
        while (zipEntry != null) {
            //如果是一个目录  
            String fileName = zipEntry.getName();
            if (zipEntry.isDirectory()) {
                // Directory names end with a slash, which is cut off, so img/ becomes img.
                fileName = fileName.substring(0, fileName.length() - 1);
                file = new File(outputDirectory + File.separator + fileName);
                // 创建空目录  
                file.mkdirs();
            } else {
                Log.e(TAG, outputDirectory + File.separator + fileName);
                file = new File(outputDirectory + File.separator + fileName);
                // Missing parent folders are created only when the file does not exist yet.
                if (!file.exists()) {
                    Log.e(TAG, "Create the file:" + outputDirectory + File.separator + fileName);
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                // 打开文件输出流  
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                int len;
                // read returns -1 at the end of the current entry, not of the whole archive, so
                // this loop copies one file at a time.
                while ((len = zipInputStream.read(buffer)) != -1) {
                    // 写入文件  
                    fileOutputStream.write(buffer, 0, len);
                    fileOutputStream.flush();
                }
                fileOutputStream.close();
            }
            // Moving to the next entry also closes the current one, and a null entry ends the
            // loop.
            zipEntry = zipInputStream.getNextEntry();
        }
        zipInputStream.close();
    }



}
