package cn.nortalia.im;

import android.os.Bundle;
import android.view.View;

/**
 * 无标题栏的网页页面：与 WebViewActivity 相同，只是隐藏标题栏。
 * initShareParams(title, description, webpageUrl, imgurl) 继承自 WebViewActivity。
 * Intent 参数 displayShareBtn 为 "yes" 时显示分享按钮。
 */
public class WebViewNoTitleActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleBar.setVisibility(View.GONE);
        if ("yes".equals(getIntent().getStringExtra("displayShareBtn"))) {
            findViewById(R.id.shareBtn).setVisibility(View.VISIBLE);
        }
    }
}
