/*
 * Writes a byte array as a file in a zdimg folder on external storage and records the saved path
 * in preferences under the key wechatImg.
 */
package cn.nortalia.im.common;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * SD卡读写SD（设置SD卡的权限 ）
 *
 */
public class SDFileHelper {

    private Context context;

    public SDFileHelper() {

    }

    public SDFileHelper(Context context) {
        super();
        this.context = context;
    }


    //保存图片

    public void savaFileToSD(String filename, byte[] bytes) throws Exception {
        //如果手机已插入sd卡且可读写
        String state = Environment.getExternalStorageState();
        // If storage is not mounted, the bytes are dropped with only a log line, and no exception
        // reaches the caller.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            String filepath = Environment.getExternalStorageDirectory().getCanonicalPath() + "/zdimg";
            File file = new File(filepath);
            if (!file.exists()) {
                file.mkdirs();
            }
            filepath = filepath + "/" +filename;
            // FileOutputStream replaces any existing file with the same name.
            FileOutputStream fos = new FileOutputStream(filepath);
            try {
                fos.write(bytes);
            } finally {
                fos.close();
            }
            Log.i("imgdown", "图片已成功保存到" + filepath);
            // The path is recorded only after the write succeeds; context comes from the
            // one-argument constructor.
            SPUtils.put(context,"wechatImg",filepath);
        } else {
            Log.i("imgdown", "SD卡不存在或者不可读写");
        }
    }
}
