/*
 * Stores string values by key in one private SharedPreferences file that every caller shares.
 */
package cn.nortalia.im.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储工具类，所有数据保存在同一个 SharedPreferences 文件中
 */
public class SPUtils {

    /** 保存数据的文件名 */
    public static final String FILE_NAME = "share_data";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 保存数据；value 为 null 时等同于删除该 key
     */
    public static void put(Context context, String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after sees the new value.
        getSp(context).edit().putString(key, value).apply();
    }

    /**
     * 读取数据，不存在时返回 ""（不返回 null）
     */
    public static String getAsString(Context context, String key) {
        // A missing key and a null value both come back as "", so callers cannot tell an empty
        // value from no value.
        String value = getSp(context).getString(key, "");
        return value == null ? "" : value;
    }

    /**
     * 删除某个 key
     */
    public static void remove(Context context, String key) {
        getSp(context).edit().remove(key).apply();
    }

    /**
     * 清除所有数据
     */
    public static void clear(Context context) {
        getSp(context).edit().clear().apply();
    }
}
