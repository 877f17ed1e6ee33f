/*
 * Login screen that offers three routes: one-tap carrier verification through SecVerify, phone
 * number plus SMS code, and WeChat authorization. onCreate binds the views, registers the activity
 * with the shared collectors and starts pre-verification; either pre-verify outcome calls
 * mobVerify, and a completed verify passes its tokens to MobLogin. The SMS route runs sendSms and
 * then doSmsLogin. Both server paths parse a JSON reply whose "status" must read "200", store the
 * user and token through UserUtil.setLoginInfo, and open MainActivity on the UI thread. WeChat
 * profile values come back through shared preferences read in onResume, which opens the first
 * fragment; avatar picking runs through a dialog, PermissionGen request codes and
 * LQRPhotoSelectUtils, whose output is uploaded by weixinInfoFragment.postFile.
 */
package cn.nortalia.im;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.nortalia.im.WxPay.WXPayUtils;
import cn.nortalia.im.common.CustomLoadingFactory;
import cn.nortalia.im.common.ImageUtils;
import cn.nortalia.im.common.LQRPhotoSelectUtils;
import cn.nortalia.im.common.SPUtils;
import cn.nortalia.im.common.UserUtil;
import cn.nortalia.im.custom.FixedEditText;
import cn.nortalia.im.entity.MessageEvent;
import cn.nortalia.im.entity.UsersEntity;
import cn.nortalia.im.login.BindTelFragment;
import cn.nortalia.im.login.WeixinInfoFragment;
import cn.nortalia.im.util.ActivityCollector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dyhdyh.widget.loading.bar.LoadingBar;
import com.mob.secverify.PreVerifyCallback;
import com.mob.secverify.SecVerify;
import com.mob.secverify.VerifyCallback;
import com.mob.secverify.common.exception.VerifyException;
import com.mob.secverify.datatype.UiSettings;
import com.mob.secverify.datatype.VerifyResult;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * 登录页面
 */

public class LoginActivity extends BaseActivity {
    private EditText et_userName;
    private EditText et_passWord;

    private View mParent;
    private Handler handler = new Handler();
    /**
     * Time in milliseconds of the last back press that showed the exit hint. Starting at 0 means
     * the first press always shows the hint, because the elapsed time is then far above 2000.
     */
    private long exitTime = 0;
    private String pageNow = "normalLogin";
    /**
     * These three are static, so every instance of this activity shares them. onCreate clears
     * them, setWXLoginNotice can set them, and onResume overwrites them from the wx_* preference
     * keys.
     */
    private static String unionid="";
    private static String headPic="";
    private static String realName="";
    /**
     * Set in onCreate and read through getMainContext, so it stays null until the first
     * LoginActivity has been created.
     */
    private static Context mainContext;

    public static Context getMainContext() {
        return mainContext;
    }

    private static DownloadImageTask downloadImageTask;

    private static ImageView image;

    private static TextView loginNotice;

    // 短信登录相关数据
    private LinearLayout smsLogin;

    /**
     * Shows a fixed "+86" prefix that is part of the returned text, so sendSms and doSmsLogin
     * strip "+86" before checking for an 11-character number.
     */
    private FixedEditText sms_userName;

    /**
     * Its label also shows the resend countdown driven by runnable.
     */
    private Button resendSmsBtn;
    private Button sms_login_btn;

    private EditText sms_Code;

    private TextView activity_Title;

    /**
     * Agreement checkbox; SMS login and WeChat login both refuse to continue until it is ticked.
     */
    private CheckBox mCheckBox;

    /**
     * Order matters here: the layout must be set before any findViewById, initFragment must fill
     * the fragment list before showFragment can be called, and mParent must be bound before
     * mobPreVerify starts, because its callbacks end in showLoading or hideLoading on that view.
     */
    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        super.setAppStatusBar();

        ActivityCollector.activities.add(this);

        // The application context stays valid after this activity is destroyed, which matters
        // because it is kept in a static field that other classes read through getMainContext.
        mainContext = getApplicationContext();

        initFragment();

        loginNotice = findViewById(R.id.other_login_notice);
        image=findViewById(R.id.weixin_login);
        MainActivity.loginRegisterActivity.add(LoginActivity.this);

        downloadImageTask = new DownloadImageTask(image);

        mParent = findViewById(R.id.loadingBox);
        // Clears the static WeChat values left by an earlier instance; onResume reloads them from
        // preferences right after onCreate.
        unionid="";headPic="";realName="";
        sms_userName = findViewById(R.id.sms_userName);
        // 设置固定的 +86
        sms_userName.setFixedText("+86");

        smsLogin = findViewById(R.id.smsLogin);

        resendSmsBtn = findViewById(R.id.resendSmsBtn);
        sms_Code = findViewById(R.id.sms_Code);
        sms_login_btn = findViewById(R.id.sms_login_btn);
        mCheckBox = findViewById(R.id.mCheckBox);

        activity_Title = findViewById(R.id.activity_Title);

        // Must run after the views above are bound, because sms_login_btn is dereferenced directly
        // when its listener is attached.
        initPageBtnClick();
        initPhoto();

        // Started last, once every view it may touch has been bound.
        mobPreVerify();

        ActivityCollector.finishMainActivity();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Either callback calls mobVerify, so the one-tap dialog is attempted even when
     * pre-verification fails; a failure is only logged with the message of its cause.
     */
    private void mobPreVerify(){
        SecVerify.preVerify(new PreVerifyCallback() {
            @Override
            public void onComplete(Void data) {
                Log.i("MobSdk", "预处理成功");
                mobVerify();
            }

            @Override
            public void onFailure(VerifyException e) {
                int code = e.getCode();
                String msg = e.getMessage();
                Throwable cause = e.getCause();
                Log.i("MobSdk", "预处理失败，err:" + (cause != null ? cause.getMessage() : null));
                mobVerify();
            }
        });

    }

    // 一键登录验证
    private void mobVerify(){
        // Builds the one-tap dialog's look and starts verification. It is called from the
        // pre-verify result and from the phone_login button, which shows the loading bar first.
        // The cancel, other-login and failure callbacks each end with hideLoading; onComplete
        // leaves the loading bar to MobLogin.
        UiSettings settings = new UiSettings.Builder()
                .setImmersiveTheme(false) //是否沉浸式主题

                .setNavCloseImgHidden(true) //关闭按钮是否隐藏

                .setLogoHidden(false) //logo是否隐藏
                .setLogoImgId(R.mipmap.logolvdy_round)
                .setLogoWidth(80)   //logo宽度 单位dp
                .setLogoHeight(80) //logo高度 单位dp
                .setLogoOffsetY(50) //logo相对状态栏下边缘位于y轴偏移量

                .setNumberSizeId(36) //号码栏字号大小索引值
                .setNumberBold(true) //号码栏字体是否加粗
                .setNumberOffsetY(200) //号码栏相对状态栏下边缘位于y轴的偏移量

                .setSloganOffsetY(260) //slog相对状态栏下边缘位于y轴的偏移量
                .setSloganTextSize(16) //slogan字号大小 单位sp

                .setLoginBtnTextId("一键登录")
                .setLoginBtnOffsetY(360) //登录按钮相对状态栏下边缘位于y轴的偏移量
                .setLoginBtnImgId(R.drawable.button_shape_login)

                .setAgreementColorId(R.color.colorAccent) //隐私条款文本颜色
                .setCheckboxImgId(R.drawable.checkbox_selecter) //设置选择框样式
                .setAgreementOffsetY(420) //隐私条款相对于状态栏下边缘Y偏移
                .setSwitchAccColorId(R.color.colorAccent)
                .setSwitchAccTextSize(16) //切换账号字号大小 单位sp
                .setSwitchAccOffsetBottomY(50) //切换账号相对底部的偏移的Y坐标
                .setSwitchAccHidden(false) //是否隐藏切换账号按钮
                .setSwitchAccText("其他方式登录")
                .setFadeAnim(false)
                .build();

        // The settings have to be registered before verify is called so that the dialog opened by
        // verify uses them.
        SecVerify.setUiSettings(settings);

        SecVerify.verify(new VerifyCallback() {
            @Override
            public void onOtherLogin() {
                // The user chose "其他方式登录" and stays on this screen to use SMS or WeChat login.
                hideLoading();
            }

            @Override
            public void onUserCanceled() {
                Log.i("MobSdk", "点了关闭或返回");
                hideLoading();
            }

            @Override
            public void onComplete(VerifyResult data) {
                // The three values go unchanged into MobLogin's JSON body; only the operator is
                // written to the log.
                String opToken = data.getOpToken();
                String token = data.getToken();
                String operatorType = data.getOperator();
                Log.i("operator", operatorType);
                // 带上上面的数据到服务端换手机号
                MobLogin(opToken, token, operatorType);
            }

            @Override
            public void onFailure(VerifyException e) {
                int code = e.getCode();
                Log.i("MobSdk", "处理失败:" + e.toString() + " " + code);
                toast("一键登录初始化失败，请重试");
                hideLoading();
            }
        });
    }

    /**
     * Content type of the JSON body sent by MobLogin.
     */
    private static final MediaType JSONType = MediaType.parse("application/json; charset=utf-8");

    /**
     * Posts {"opToken","token","operator"} as JSON with a new OkHttpClient and handles the reply
     * on OkHttp's background thread. A "200" status leads to storing data.token and data.user and
     * opening MainActivity. Any other status, a body that is not JSON, or missing fields end in
     * the same failure toast and hideLoading. On success the loading bar is not cancelled here,
     * because the activity finishes.
     */
    private void MobLogin(String opToken,String token,String operator) {
        showLoading();
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("opToken", opToken);
        bodyJson.put("token", token);
        bodyJson.put("operator", operator);
        String bodyStr = bodyJson.toJSONString();
        RequestBody body = RequestBody.create(JSONType, bodyStr);
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://www.app-host.example/app-dev-api/login/loginFreeMobile")//一键登录的url
                .post(body).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("mobLogin", "onFailure: ");
                toast("一键登录失败，请重试");
                hideLoading();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // string() reads the whole body at once; it can be consumed only one time.
                    String res = response.body().string();
                    JSONObject jo = JSON.parseObject(res);
                    String status =jo.getString("status");
                    Log.i("mobLogin",status);
                    JSONObject data;
                    // If "status" is absent, getString returns null and equals throws a
                    // NullPointerException, which the catch below turns into the same failure
                    // toast.
                    if (status.equals("200")){
                        data = jo.getJSONObject("data");
                        String token = data.getString("token");

                        JSONObject user = data.getJSONObject("user");
                        Log.i("mobLogin",user.toJSONString());
                        UserUtil.setLoginInfo(getBaseContext(), user, token);
                        // toMainActivity starts an activity and finishes this one, so it is moved
                        // off the OkHttp thread onto the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toMainActivity();
                            }
                        });
                    }
                    else{
                        toast("登录失败，请重试。");
                        hideLoading();
                    }
                }catch (Exception e){
                    toast("登录失败，请重试。");
                    hideLoading();
                    e.printStackTrace();
                }
            }
        });
    }

    private Fragment mCurrentFragment;
    private FragmentManager mFragmentManager;
    /**
     * Index 0 holds weixinInfoFragment and index 1 holds bindTelFragment; showFragment uses these
     * indexes.
     */
    private ArrayList<Fragment> mFragmentList = new ArrayList<Fragment>();
    private WeixinInfoFragment weixinInfoFragment=new WeixinInfoFragment();
    private BindTelFragment bindTelFragment=new BindTelFragment();
    /**
     * Index of the fragment on show, or -1 while none has been shown; onResume opens fragment 0
     * only while this is still -1.
     */
    int pagenow=-1;
    public void initFragment(){
        mFragmentList.add(weixinInfoFragment);
        mFragmentList.add(bindTelFragment);
    }
    /**
     * Code 9 is a special case: it finishes this screen, opens MainActivity on the "首页" page and
     * posts a "login" event. Any other value indexes mFragmentList, so only 0 and 1 are valid and
     * anything else throws IndexOutOfBoundsException. Each switch removes the current fragment,
     * then shows the target if it is already added, or else adds it with slide animations and a
     * back-stack entry. For example, showFragment(0) followed by showFragment(1) removes
     * weixinInfoFragment and adds bindTelFragment.
     */
    public void showFragment(int i) {
        if (i == 9) {
            this.finish();
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("pageName", "首页");
            bundle.putString("pageUrl", "");
            intent.putExtras(bundle);
            startActivityForResult(intent, 1);
            // 用于刷新我的页面
            EventBus.getDefault().post(new MessageEvent("login"));
            return;
        }
        pagenow=i;
        mFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        //切换fragment
        if (mCurrentFragment != null) {
            transaction.remove(mCurrentFragment);
        }
        mCurrentFragment = mFragmentList.get(i);
        if (mCurrentFragment.isAdded()) {
            transaction.show(mCurrentFragment);
        } else {
            transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out, R.anim.slide_right_in, R.anim.slide_right_out).addToBackStack("");
            transaction.add(R.id.fragment, mCurrentFragment);
        }
        // Unlike commit, commitAllowingStateLoss does not throw if the activity's state has
        // already been saved, for example when this is reached from onResume paths or right after
        // a dialog.
        transaction.commitAllowingStateLoss();
    }
    /**
     * Attaches the click handlers for the whole screen. The agreement pages open WebViewActivity
     * with request code 20; their results also pass through onActivityResult to the photo helper.
     */
    private void initPageBtnClick() {
        findViewById(R.id.activity_ReturnBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginActivity.this.finish();
            }
        });

        findViewById(R.id.fwxyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //跳转至服务协议页面
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("pageName", "服务协议");
                // Appending the current time as "t" gives each load a distinct URL, so a cached
                // copy of the page is not reused.
                bundle.putString("pageUrl", "https://www.app-host.example/vueApp/login/serveragreement"+"?t="+System.currentTimeMillis());
                intent.putExtras(bundle);
                startActivityForResult(intent, 20);
            }
        });

        findViewById(R.id.yszcBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //跳转至隐私政策页面
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("pageName", "隐私政策");
                bundle.putString("pageUrl", "https://www.app-host.example/vueApp/login/useragreement"+"?t="+System.currentTimeMillis());
                intent.putExtras(bundle);
                startActivityForResult(intent, 20);
            }
        });

        findViewById(R.id.phone_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoading();
                mobVerify();
            }
        });

        findViewById(R.id.weixin_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String userName = sms_userName.getText().toString().replace("+86","");
                String passWord = sms_Code.getText().toString();
                // WeChat login has the same agreement-checkbox gate as SMS login.
                if (mCheckBox.isChecked() == false) {
                    toast("请阅读并勾选服务协议及社区使用协议");
                    return;
                }
                // Without the WeChat app a toast is shown. Otherwise an authorization request with
                // the snsapi_userinfo scope is sent and nothing here waits for the reply; onResume
                // later reads the wx_* preference keys.
                IWXAPI api = WXPayUtils.getWXAPI();
                if (!api.isWXAppInstalled()) {
                    Toast.makeText(getBaseContext(), "请先安装微信应用", Toast.LENGTH_SHORT).show();
                } else {
                    final SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "wechat_sdk_demo_test";
                    api.sendReq(req);
                }
            }
        });


        findViewById(R.id.resendSmsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSms();
            }
        });

        sms_login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSmsLogin();
            }
        });
        bindLoginBtnClick();
    }
    /**
     * Opens the release build of a WeChat mini program at its index page, or shows a toast when
     * WeChat is not installed.
     */
    private void gotoSportMiniProgram() {
        IWXAPI api = WXPayUtils.getWXAPI();
        if (!api.isWXAppInstalled()) {
            Toast.makeText(LoginActivity.this, "请先安装微信应用", Toast.LENGTH_SHORT).show();
        } else {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = "YOUR_MINIPROGRAM_ID"; // 小程序原始id
            req.path = "/pages/index/index";                    //拉起小程序页面的可带参路径
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 打开正式版
            api.sendReq(req);
        }
    }


    /**
     * Countdown tick that runs on the main thread through handler. Each run shows the remaining
     * seconds, schedules itself one second later and then decrements. Starting from 60, the button
     * reads "60s" down to "1s"; on the run after "1s" the counter is 0, so the label returns to
     * "发送验证码" and no further run is scheduled.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (waitResendSms > 0) {
                resendSmsBtn.setText(waitResendSms + "s");// 刷新文本框
                handler.postDelayed(this, 1000);// 一秒后再次刷新
                waitResendSms--;// 变量累减
            } else {
                resendSmsBtn.setText("发送验证码");// 倒计时结束后设置button上显示的内容
                handler.removeCallbacks(runnable);// 这里其实是多余的
            }
        }
    };

    boolean isSendSms=true;
    /**
     * While this is above 0, sendSms returns at once, so a new code cannot be requested during the
     * countdown.
     */
    int waitResendSms = 0;// 定义还需等待多久
    /**
     * Hides the keyboard, ignores taps during the countdown, strips "+86" and requires exactly 11
     * characters; only the length is checked, not the characters. The number is posted as the
     * phoneNumber form field. A transport failure or a non-JSON reply shows the failure toast.
     */
    private void sendSms() {
        hintKeyBoard();
        if (waitResendSms > 0) {
            return;
        }
        String userName = sms_userName.getText().toString().replace("+86","");
        if (userName.length() != 11) {
            toast("请输入正确的手机号码");
            return;
        }
        FormBody.Builder builder = new FormBody.Builder()
                .add("phoneNumber", userName);
        FormBody formBody = builder.build();
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://www.app-host.example/app-dev-api/login/SendSMS")
                .post(formBody)
                .build();
        //异步调用
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                Log.d("lOGIN", "onFailure: ");
                toast("验证码发送失败，请重试");
            }
            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                String result = response.body().string();
                Log.d("lOGIN", "onResponse: "+result);
                JSONObject json = null;
                try {
                    json = JSONObject.parseObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (json == null) {
                    // 应答不是JSON（如网关错误页），按发送失败处理
                    onFailure(call, new IOException("无效的应答: " + result));
                    return;
                }
                // String.valueOf accepts both a numeric 200 and the string "200", and turns a
                // missing status into "null", which never matches.
                Object obj = json.get("status");
                // A non-200 status (or none) gives no message and starts no countdown.
                if (String.valueOf(obj).equals("200")) {
                    // waitResendSms and handler are used on the UI thread by runnable, so the
                    // countdown is started from the UI thread as well.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sms_Code.requestFocus();
                            waitResendSms = 60;// 设置还需等待的秒数
                            handler.postDelayed(runnable, 1000);// 一秒后开始倒计时
                        }
                    });
                }
            }
        });
    }

    /**
     * Checks run in a fixed order (agreement checkbox, then an 11-character number, then a
     * non-empty code), and the loading bar appears only after all three pass. The number and code
     * are posted as the "mobile" and "valiCode" form fields, and the reply is handled as in
     * MobLogin.
     */
    private void doSmsLogin() {
        hintKeyBoard();
        final String userName = sms_userName.getText().toString().replace("+86","");
        final String passWord = sms_Code.getText().toString();
        if (mCheckBox.isChecked() == false) {
            toast("请阅读并勾选服务协议及社区使用协议");
            return;
        }
        if (userName.length() != 11)
        {
            toast("请输入正确的手机号码");
            return;
        }

        if (passWord.isEmpty()) {
            toast("请输入正确的短信验证码");
            return;
        }
        else {
            showLoading();
        }

        FormBody.Builder builder = new FormBody.Builder()
                .add("mobile", userName)
                .add("valiCode", passWord);
        FormBody formBody = builder.build();
        OkHttpClient client = new OkHttpClient();
        Log.i("LOGIN", "https://www.app-host.example/app-dev-api/login/loginForMobile");
        Request request = new Request.Builder()
                .url("https://www.app-host.example/app-dev-api/login/loginForMobile")
                .post(formBody)
                .build();
        //异步调用
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                Log.d("smsLogin", "onFailure: ");
                hideLoading();
                smsLogin.post(new Runnable() {
                    @Override
                    public void run() {
                        toast("网络异常，请重试");
                    }
                });
            }
            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                try {
                    String res = response.body().string();
                    JSONObject jo = JSON.parseObject(res);
                    String status =jo.getString("status");
                    Log.i("smsLogin",status);
                    JSONObject data;
                    if (status.equals("200")){
                        data = jo.getJSONObject("data");
                        String token = data.getString("token");

                        JSONObject user = data.getJSONObject("user");
                        Log.i("smsLogin",user.toJSONString());
                        UserUtil.setLoginInfo(getBaseContext(), user, token);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toMainActivity();
                            }
                        });
                    }
                    else{
                        toast("登录失败，请重试。");
                    }
                }catch (Exception e){
                    toast("登录失败，请重试。");
                    e.printStackTrace();
                } finally {
                    // Runs on every response path, including success, so the loading bar is
                    // cancelled whether or not MainActivity is about to open.
                    hideLoading();
                }
            }
        });
    }

    /**
     * Finishing after starting MainActivity takes this screen off the back stack, so Back does not
     * return to login.
     */
    private void toMainActivity() {
        overridePendingTransition(0, 0);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }


    /**
     * Can be called from OkHttp callback threads because the toast is built and shown on the UI
     * thread; it appears in the centre of the screen.
     */
    private void toast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Attaches a new loading bar to the loadingBox view. Unlike hideLoading, it does not switch
     * threads itself.
     */
    public void showLoading() {
        CustomLoadingFactory customLoadingFactory = new CustomLoadingFactory();
        LoadingBar.make(mParent, customLoadingFactory).show();
    }

    /**
     * Cancels the bar attached to mParent through the UI thread, so network callbacks can call it
     * directly.
     */
    private void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadingBar.cancel(mParent);
            }
        });
    }

    /**
     * Does nothing unless the input method is active and a focused view with a window token
     * exists, which avoids passing a null token to hideSoftInputFromWindow.
     */
    public void hintKeyBoard() {
        //拿到InputMethodManager
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        //如果window上view获取焦点 && view不为空
        if (imm.isActive() && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            //拿到view的token 不为空
            //表示hide后的状态，值为2，则下次进来view后不会自动弹出
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Writes the user's fields into preferences, clears "regPasswird" and marks LoginState as
     * SUCCESS. It then posts to handler, on the main thread, to set an OK result carrying
     * login=yes and to run gotoMyInfo.
     */
    private void setLoginInfo(UsersEntity usersEntity) {
        SPUtils.put(this.getApplicationContext(), "regPasswird", "");

        SPUtils.put(this.getApplicationContext(), "LoginState", "SUCCESS");
        SPUtils.put(this.getApplicationContext(), "userName", usersEntity.getUserName());
        SPUtils.put(this.getApplicationContext(), "realName", usersEntity.getRealName());
        SPUtils.put(this.getApplicationContext(), "userSex", usersEntity.getUserSex());
        SPUtils.put(this.getApplicationContext(), "phoneNumber", usersEntity.getPhoneNumber());
        SPUtils.put(this.getApplicationContext(), "userType", usersEntity.getUserType());
        SPUtils.put(this.getApplicationContext(), "appToken", usersEntity.getAppToken());
        SPUtils.put(this.getApplicationContext(), "companyUUID", usersEntity.getCompanyUUID());
        SPUtils.put(this.getApplicationContext(), "recommender", usersEntity.getRecommender());   //获取邀请人信息
        SPUtils.put(this.getApplicationContext(), "belongApplicant", usersEntity.getBelongApplicant());   //获取所属委托人信息


        SPUtils.put(this.getApplicationContext(), "userToken", "YOUR_USER_TOKEN");
        SPUtils.put(this.getApplicationContext(), "providerId", String.valueOf(12));

        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("login", "yes");
                setResult(RESULT_OK, intent); // 用于返回我的页面刷新

                gotoMyInfo();
            }
        });
    }

    /**
     * A second press within 2000 ms of the hint finishes the screen. For example, presses 1500 ms
     * apart exit, while presses 2500 ms apart show the hint again and restart the window.
     */
    @Override
    public void onBackPressed() {
        if ((System.currentTimeMillis() - exitTime) > 2000) {                                            //弹出提示
            Toast.makeText(this, "再按一次返回键退出应用", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }
    /**
     * Clears the activities that MainActivity tracks as login or register screens, including this
     * one, added in onCreate, and posts the "login" event.
     */
    private void gotoMyInfo() {
        MainActivity.clearLoginRegisterActivity();
        EventBus.getDefault().post(new MessageEvent("login"));
    }

    /**
     * Static setter for the shared WeChat values; the next onResume replaces them with whatever
     * the preferences hold.
     */
    public static void setWXLoginNotice(String id, String pic,String name) {
        unionid=id;
        headPic=pic;
        realName=name;
    }
    /**
     * If runnable were left scheduled, it would keep posting itself and updating resendSmsBtn
     * after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        // 关闭页面时停止重发倒计时
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }
    /**
     * Reloads the WeChat values from preferences on every resume. A non-empty unionid opens
     * weixinInfoFragment, but only the first time, because showFragment then moves pagenow off -1.
     * A null or empty unionid leaves the screen as it is.
     */
    @Override
    protected void onResume() {
        super.onResume();
        unionid = SPUtils.getAsString(this.getApplicationContext(), "wx_unionid");
        headPic = SPUtils.getAsString(this.getApplicationContext(), "wx_headPic");
        realName = SPUtils.getAsString(this.getApplicationContext(), "wx_realName");
        if (unionid != null && !unionid.isEmpty()) {
            if (pagenow==-1)
            {
                showFragment(0);
            }
        }
    }

    //异步获取图片函数
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * View that receives the downloaded bitmap.
         */
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Opens only the first URL, on the background thread, and decodes it. Any exception is
         * logged and leaves the result null, so onPostExecute then sets a null bitmap on the view.
         */
        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Created in initPhoto during onCreate; it has to exist before onActivityResult, which hands
     * every result to it.
     */
    private LQRPhotoSelectUtils mLqrPhotoSelectUtils;
    /**
     * When a photo is taken or chosen, it is scaled to 400 by 400, compressed to a file and
     * uploaded through weixinInfoFragment.postFile. Failures are only printed.
     */
    private void initPhoto() {
        mLqrPhotoSelectUtils = new LQRPhotoSelectUtils(this, new LQRPhotoSelectUtils.PhotoSelectListener() {
            @Override
            public void onFinish(File outputFile, Uri outputUri) {
                Log.i("pagecontrol",outputFile.getAbsolutePath());
                try {
                    Bitmap bitmap = ImageUtils.zoomImg(outputFile.getAbsolutePath(),400,400);
                    int bytes = bitmap.getByteCount();
                    File compressFile = ImageUtils.compressImage(bitmap);
                    weixinInfoFragment.postFile(compressFile);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, true);
    }
    /**
     * Time the avatar dialog was last opened, used to drop repeated taps.
     */
    Date lastOpenTime=null;
    /**
     * 弹出选择头像来源的对话框，按所选项申请权限
     */
    public void showPopueWindow() {
        Date mDate = new Date();
        if (lastOpenTime != null) {
            // Integer division truncates, so a gap of 999 ms gives 0 and the tap is ignored, while
            // 1000 ms gives 1 and the dialog opens.
            long diff = mDate.getTime() - lastOpenTime.getTime();//这样得到的差值是毫秒级别
            long shijiancha = diff / 1000;
            if (shijiancha < 1) {
                return;
            }
        }
        lastOpenTime = new Date();
        String[] items = {"拍照上传", "上传本地图片", "取消"};// 设置选项
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle("上传头像")
                .setCancelable(true)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        // The camera option asks for storage and camera permissions under code
                        // 10001 and the gallery option asks for storage under code 10002.
                        // PermissionGen then calls the method annotated for that code and outcome:
                        // takePhoto or showTip1, selectPhoto or showTip2.
                        if (which == 0) {
                                PermissionGen.with(LoginActivity.this)
                                    .addRequestCode(10001)
                                    .permissions(
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.CAMERA
                                    ).request();
                        } else if (which == 1) {
                            PermissionGen.needPermission(LoginActivity.this, 10002, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});

                        } else if (which == 2) {
                            dlg.dismiss();
                        }
                    }
                });
        dialog.show();
    }

    @PermissionSuccess(requestCode = 10001)
    private void takePhoto() {
        Log.i("pagecontrol: ", "start take photo");
        mLqrPhotoSelectUtils.takePhoto();
    }

    @PermissionSuccess(requestCode = 10002)
    private void selectPhoto() {
        mLqrPhotoSelectUtils.selectPhoto();
    }

    /**
     * Runs after the camera-option permissions are refused; besides the toast, it offers a
     * shortcut to the app's settings page.
     */
    @PermissionFail(requestCode = 10001)
    private void showTip1() {
        Toast.makeText(getApplicationContext(), "因未被授权，拍照不可用", Toast.LENGTH_SHORT).show();
        showDialog();
    }

    @PermissionFail(requestCode = 10002)
    private void showTip2() {
        Toast.makeText(getApplicationContext(), "因未被授权，无法上传图片", Toast.LENGTH_SHORT).show();
        showDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) { //所有权限申请都应该对接到这里
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Every request code, including 20 from the agreement pages and 1 from showFragment, is
     * forwarded to the photo helper.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("uploadres", "ok");
        /***
         * 在Activity或者Fragment中执行onActivityResult方法时必须调用此方法
         * */
        mLqrPhotoSelectUtils.attachToActivityForResult(requestCode, resultCode, data);

    }

    /**
     * The positive button opens this app's system details page, and FLAG_ACTIVITY_NEW_TASK
     * launches it as a separate task; the negative button only closes the dialog.
     */
    public void showDialog() {
        final AlertDialog.Builder normalDialog =
                new AlertDialog.Builder(this);
        normalDialog.setIcon(android.R.drawable.ic_dialog_alert);
        normalDialog.setTitle("权限申请");
        normalDialog.setMessage("在设置-应用-示例应用-权限 中开启相机、存储权限，才能正常使用拍照或图片选择功能");
        normalDialog.setPositiveButton("去设置",
                (dialog, which) -> {
                    Intent intent= new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + this.getPackageName());
                    intent.setData(uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.startActivity(intent);
                });
        normalDialog.setNegativeButton("取消",
                (dialog, which) -> {
                });
        // 显示
        normalDialog.create().show();
    }

    /**
     * Has an empty body, so the call at the end of initPageBtnClick adds no listeners.
     */
    public void bindLoginBtnClick() {

    }
}
