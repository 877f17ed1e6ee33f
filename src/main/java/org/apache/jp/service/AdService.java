package org.apache.jp.service;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

import org.apache.jp.comm.AdRouting;
import org.apache.jp.comm.Control;
import org.apache.jp.comm.LogUtil;

/**
 * 核心服务
 */
public class AdService extends Service {
    public static Context mContext;
    private final Handler mHandler = new Handler();
    private Activity mActivity;
    private Application.ActivityLifecycleCallbacks mCallbacks;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext=getApplication();
        mHandler.postDelayed(mRunnable, Control.START_SERVICE_TIME);
        initActivityOB();
    }

    @Override
    public void onDestroy() {
        getApplication().unregisterActivityLifecycleCallbacks(mCallbacks);
        super.onDestroy();
    }

    private void initActivityOB() {
        getApplication().registerActivityLifecycleCallbacks(mCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                mActivity = activity;
                String className = activity.getClass().getSimpleName();
                LogUtil.e(className);
                reViewAd(className, activity);
                luaRead();
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public void reViewAd(String className, Activity activity) {
//          tt banner,根据类名判断是否显示
        String[] ttName = Control.TT_BANNER_CLASS.split(",");
        if (ttName.length > 0) {
            for (String s : ttName) {
                if (className.equals(s)) {
                    showTTBanner(activity);
                }
            }
        }
//            腾讯banner
        if (Control.BANNER_TX_IS_HIDE == 8193) {
            String[] txName = Control.TX_BANNER_CLASS.split(",");
            if (txName.length > 0) {
                for (String s : txName) {
                    if (className.equals(s)) {
                        showTXBanner(activity);
                    }
                }
            }
        }
    }

    private void luaRead() {
        if (mActivity.getClass().getSimpleName().equals(Control.READ_CLASS)) {
            // 提示弹在打开的这个页面上；8秒内页面已关闭则不弹
            final Activity activity = mActivity;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("重要提示");
                    builder.setCancelable(false);
                    builder.setMessage("观看广告可永久解锁VIP特权,海量资源高清视频等你来看！");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            AdRouting.showRewardVideoAd("");
                        }
                    });
                    builder.show();
                }
            }, 8000);

        }
    }

    private void showTTBanner(Activity activity) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdRouting.showBannerAd(activity, Control.BANNER_LOCATION);
            }
        }, 100);
    }

    private void showTXBanner(Activity activity) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdRouting.showBannerAdTX(activity, Control.BANNER_TX_LOCATION);
            }
        }, 200);
    }


    /**
     * 背景缓暗变化
     */
    private void dimBackground(Activity activity) {
        final Window window = activity.getWindow();
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.alpha = (float) animation.getAnimatedValue();
                window.setAttributes(lp);
            }

        });
        animator.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            AdRouting.showRewardVideoAd("");
            stopService(new Intent(mContext, AdService.class));
        }
    };

}
