package cn.nortalia.im.util;

import android.app.Activity;
import android.content.Context;

import cn.nortalia.im.MainActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 页面管理
 * activities：由页面自己加入（登录页、网页页），finishAll() 一起关闭；
 * 另外所有 BaseActivity 在存活期间都登记在内，供 finishMainActivity() 和 exit() 使用。
 * 列表可在网络回调线程中遍历，所以用 CopyOnWriteArrayList。
 */
public class ActivityCollector {

    /** 可一起关闭的页面（登录页、网页页自己加入） */
    public static List<Activity> activities = new CopyOnWriteArrayList<Activity>();

    /** 所有存活的 BaseActivity */
    private static final List<Activity> aliveActivities = new CopyOnWriteArrayList<Activity>();

    /**
     * BaseActivity 创建时登记
     */
    public static void addActivity(Activity activity) {
        if (!aliveActivities.contains(activity)) {
            aliveActivities.add(activity);
        }
    }

    /**
     * BaseActivity 销毁时移除（两个列表都移除）
     */
    public static void removeActivity(Activity activity) {
        aliveActivities.remove(activity);
        // A page may have added itself more than once.
        while (activities.remove(activity)) {
            // removed one
        }
    }

    /**
     * 关闭 activities 中的所有页面
     */
    public static void finishAll() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    /**
     * 关闭已打开的首页
     */
    public static void finishMainActivity() {
        for (Activity activity : aliveActivities) {
            if (activity instanceof MainActivity && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * 退出应用：关闭所有页面。
     * 进程不被结束（不调用 killProcess 或 System.exit），由系统回收；
     * 没有页面后应用界面即已退出。
     */
    public static void exit(Context context) {
        finishAll();
        for (Activity activity : aliveActivities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            ((Activity) context).finish();
        }
    }
}
