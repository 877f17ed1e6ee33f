package cn.nortalia.im;

import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;

/**
 * 接收 EventBus 消息的页面基类：创建时注册，销毁时注销
 */
public class BaseEventBusActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole life of the page, so events posted while another page is in
        // front (a login, for example) still arrive.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
