package org.apache.jp.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.apache.tt.R;

import cn.nortalia.im.BaseActivity;

import org.apache.jp.comm.AdRouting;
import org.apache.jp.comm.Control;

public class GameActivity extends BaseActivity {
    LinearLayout but_1, but_2;
    LinearLayout gn1, gn2;
    public Button startbut;

    View line1, line2;
    Button startpz, sysm;
    TextView sjxh;
    MPopupwindow mPopupwindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_layout);
        initData();
        showProgressDialog();
    }

    private void initData() {
        line1 = findViewById(cn.nortalia.im.R.id.wrap_content);
        line2 = findViewById(cn.nortalia.im.R.id.tt_ad_container);

        gn1 = findViewById(cn.nortalia.im.R.id.split_action_bar);
        gn2 = findViewById(cn.nortalia.im.R.id.src_atop);

        but_1 = findViewById(cn.nortalia.im.R.id.edit_query);
        but_2 = findViewById(cn.nortalia.im.R.id.end);
        startbut = findViewById(cn.nortalia.im.R.id.tt_filer_words_lv);

        sjxh = findViewById(cn.nortalia.im.R.id.tt_dislike_comment_layout);
        startpz = findViewById(cn.nortalia.im.R.id.tt_image);
        sysm = findViewById(cn.nortalia.im.R.id.tt_install_btn_no);

        sjxh.setText(Build.BRAND + " " + Build.MODEL);
        TextView version = findViewById(R.id.version);
        version.setText("Android " + Build.VERSION.RELEASE);
        Spinner spinner_Rgb = findViewById(cn.nortalia.im.R.id.search_src_text);
        String[] rgb_data = new String[]{"关闭", "开启"};
        ArrayAdapter<String> rgb_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rgb_data);
        rgb_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_Rgb.setAdapter(rgb_adapter);

        Spinner spinner_Rgb1 = findViewById(cn.nortalia.im.R.id.spacer);
        String[] rgb_data1 = new String[]{"关闭", "开启"};
        ArrayAdapter<String> rgb_adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rgb_data1);
        rgb_adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_Rgb1.setAdapter(rgb_adapter1);

        Spinner spinner_Rgb2 = findViewById(cn.nortalia.im.R.id.fill_vertical);
        String[] rgb_data2 = new String[]{"关闭", "开启"};
        ArrayAdapter<String> rgb_adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rgb_data2);
        rgb_adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_Rgb2.setAdapter(rgb_adapter2);


        Spinner spinner_Rgb3 = findViewById(cn.nortalia.im.R.id.tt_playable_ad_mute);
        String[] rgb_data3 = new String[]{"物品透视", "人物透视", "骨骼透视", "全图透视"};
        ArrayAdapter<String> rgb_adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rgb_data3);
        rgb_adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_Rgb3.setAdapter(rgb_adapter3);


        Spinner spinner_Rgb4 = findViewById(cn.nortalia.im.R.id.tag_accessibility_pane_title);
        String[] rgb_data4 = new String[]{"最流畅(最低画质)", "清晰画质", "普通画质", "HD高清", "HDR流畅", "HDR全高清", "超高清"};
        ArrayAdapter<String> rgb_adapter4 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rgb_data4);
        rgb_adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_Rgb4.setAdapter(rgb_adapter4);

        startbut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show();
            }
        });

        but_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                line1.setVisibility(View.VISIBLE);
                line2.setVisibility(View.GONE);

                gn1.setVisibility(View.VISIBLE);
                gn2.setVisibility(View.GONE);
                AdRouting.showInterActionAd(GameActivity.this, Gravity.CENTER);
            }
        });
        but_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                line2.setVisibility(View.VISIBLE);
                line1.setVisibility(View.GONE);
                gn2.setVisibility(View.VISIBLE);
                gn1.setVisibility(View.GONE);
                AdRouting.showInterActionAd(GameActivity.this, Gravity.CENTER);
            }
        });
        startpz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show();
            }
        });
        sysm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show();

            }
        });
        Spinner spinner_Rgb5 = findViewById(cn.nortalia.im.R.id.search_voice_btn);
        String[] rgb_data5 = new String[]{"关闭", "开启"};
        ArrayAdapter<String> rgb_adapter5 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rgb_data5);
        rgb_adapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_Rgb5.setAdapter(rgb_adapter5);

        Spinner spinner_Rgb6 = findViewById(cn.nortalia.im.R.id.tt_bu_desc);
        String[] rgb_data6 = new String[]{"关闭", "开启"};
        ArrayAdapter<String> rgb_adapter6 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rgb_data6);
        rgb_adapter6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_Rgb6.setAdapter(rgb_adapter6);


        Spinner spinner_Rgb7 = findViewById(R.id.wxhl);
        String[] rgb_data7 = new String[]{"关闭", "开启"};
        ArrayAdapter<String> rgb_adapter7 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rgb_data7);
        rgb_adapter7.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_Rgb7.setAdapter(rgb_adapter7);


        Spinner spinner_Rgb8 = findViewById(cn.nortalia.im.R.id.top);
        String[] rgb_data8 = new String[]{"关闭", "开启"};
        ArrayAdapter<String> rgb_adapter8 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rgb_data8);
        rgb_adapter8.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_Rgb8.setAdapter(rgb_adapter8);

        Spinner spinner_Rgb9 = findViewById(R.id.zdmz);
        String[] rgb_data9 = new String[]{"关闭", "开启"};
        ArrayAdapter<String> rgb_adapter9 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rgb_data9);
        rgb_adapter9.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_Rgb9.setAdapter(rgb_adapter9);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdRouting.showBannerAdTX(GameActivity.this, Gravity.CENTER);
            }
        }, 200);
    }

    private void show() {
        if (mPopupwindow == null) {
            mPopupwindow = new MPopupwindow(this);
        }
        if (mPopupwindow.isShowing()) {
            return;
        }
        mPopupwindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupwindow.setFocusable(false);
        mPopupwindow.setOutsideTouchable(false);
        mPopupwindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        lightoff();
    }

    private void lightoff() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.3f;
        getWindow().setAttributes(lp);
    }

    private void lighton() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1f;
        getWindow().setAttributes(lp);
    }

    private void showProgressDialog() {
        final ProgressDialog progressDialog        = new ProgressDialog(this);
        progressDialog.setProgress(0);
        progressDialog.setTitle("正在初始化");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int progress = 0;
                while (progress < 100) {
                    try {
                        Thread.sleep(100);
                        progress += 5;
                        progressDialog.setProgress(progress);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                progressDialog.cancel();
                AdRouting.showInterActionAd(GameActivity.this, Control.INTERACTION_LOCATION);
            }
        }).start();
    }

    class MPopupwindow extends PopupWindow {
        private View mContentView;
        private int mWidth;
        private int mHeight;

        public MPopupwindow(Context context) {
            super(context);
            calWidthAndHeight(context);
            setWidth(mWidth);
            setHeight(mHeight);
            mContentView = LayoutInflater.from(context).inflate(R.layout.popupwidow, null);
            Button tt_bu_dislike = mContentView.findViewById(cn.nortalia.im.R.id.tt_bu_dislike);
            TextView number = mContentView.findViewById(R.id.tx_number);
            Button vidio = mContentView.findViewById(cn.nortalia.im.R.id.topPanel);
            number.setText("当前进度(" + Control.READ_COUNT + "/5次)");
            setContentView(mContentView);

            tt_bu_dislike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    lighton();
                }
            });

            vidio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdRouting.showRewardVideoAdnew();
                }
            });
        }

        private void calWidthAndHeight(Context context) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(outMetrics);
            mWidth = outMetrics.widthPixels;
            mHeight = outMetrics.heightPixels;
        }
    }
}
