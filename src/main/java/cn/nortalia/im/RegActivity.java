/*
 * Drives phone-number registration: the user can open three agreement pages, request an SMS code,
 * then submit the form. sendSms and the countdown runnable share isSendSms and waitResendSms to
 * block repeat code requests until the countdown ends. doReg checks the fields locally, posts
 * them, and turns the server's result string into a toast. On SUCCESS it closes all collected
 * activities, stores the returned user fields through setLoginInfo, then on the UI thread sets
 * RESULT_OK, posts a "login" MessageEvent and finishes. OkHttp callbacks run off the UI thread, so
 * every view or toast change is posted back to it.
 */
package cn.nortalia.im;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import cn.nortalia.im.common.MD5Utils;
import cn.nortalia.im.common.SPUtils;
import cn.nortalia.im.custom.FixedEditText;
import cn.nortalia.im.entity.MessageEvent;
import cn.nortalia.im.entity.ResponseEntity;
import cn.nortalia.im.entity.UsersEntity;
import cn.nortalia.im.util.ActivityCollector;

import com.alibaba.fastjson.TypeReference;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class RegActivity extends BaseActivity {
    private EditText et_inviteCode;
    private EditText et_passWord;
    private FixedEditText et_userName;
    private  CheckBox mCheckBox;
    private Button resendSmsBtn;
    private EditText sms_Code;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);
        super.setAppStatusBar();
        //初始化基础数据
        et_userName = findViewById(R.id.et_userName);
        et_passWord = findViewById(R.id.et_passWord);
        resendSmsBtn = findViewById(R.id.resendSmsBtn);
        et_inviteCode = findViewById(R.id.et_inviteCode);
        sms_Code = findViewById(R.id.sms_Code);
        mCheckBox = findViewById(R.id.mCheckBox);

        initPageBtnClick();
    }
    /**
     * 初始化页面按钮点击事件
     */
    private void initPageBtnClick() {
        // Each of the three agreement buttons opens WebViewActivity with a title under pageName
        // and a URL under pageUrl, all with request code 20. The t= query is the current time in
        // milliseconds, so every open requests a distinct URL and a cache keyed on the URL isn't
        // reused.
        findViewById(R.id.fwxyBtn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(RegActivity.this, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("pageName", "服务协议");
                bundle.putString("pageUrl", "https://www.app-host.example/app-dev-api/app/serviceAgreement.html?t="+System.currentTimeMillis());
                intent.putExtras(bundle);
                RegActivity.this.startActivityForResult(intent, 20);
            }
        });
        findViewById(R.id.sqsyxyBtn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(RegActivity.this,WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("pageName","社区使用协议");
                bundle.putString("pageUrl","https://www.app-host.example/app-dev-api/app/communityAgreement.html?t="+System.currentTimeMillis());
                intent.putExtras(bundle);
                RegActivity.this.startActivityForResult(intent,20);
            }
        });
        findViewById(R.id.yszcBtn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(RegActivity.this,WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("pageName","隐私政策");
                bundle.putString("pageUrl","https://www.app-host.example/app-dev-api/app/yszc.html?t="+System.currentTimeMillis());
                intent.putExtras(bundle);
                RegActivity.this.startActivityForResult(intent,20);
            }
        });
        findViewById(R.id.activity_ReturnBtn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                RegActivity.this.finish();
            }
        });
        // Taps during a countdown are ignored here. sendSms checks isSendSms as a second gate,
        // which also covers the gap between sending the request and the server's answer.
        findViewById(R.id.resendSmsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //发送短信
                if(waitResendSms <= 0){
                    sendSms();
                }
            }
        });
        findViewById(R.id.reg_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doReg();
            }
        });
    }

    /**
     * Only the length and the first character are checked: exactly 11 characters starting with
     * "1". Callers strip "+86" before calling.
     */
    private boolean isMobileNO(String mobile) {
        if (mobile.indexOf("1") == 0 && mobile.length() == 11) {
            return true;
        }
        return false;
    }
    /**
     * Cleared once a code request is queued and set again only by a failed request or by the end
     * of the countdown, so a second tap can't queue another request in the meantime.
     */
    boolean isSendSms = true;
    /**
     * Seconds left before a resend is allowed. It is set to 60 after the server answers and
     * lowered by runnable once per second.
     */
    int waitResendSms = 0;
    private void sendSms(){
        if(!isSendSms){
            return;
        }
        // replace removes every "+86", so a 14-character "+86" followed by 11 digits becomes the
        // 11-digit number that isMobileNO and the request expect.
        String userName = et_userName.getText().toString().replace("+86","");
        if(!isMobileNO(userName)){
            toast("请输入正确的手机号码");
            return;
        }
        String url = "https://www.app-host.example/app-dev-api/sendSmsCode?phoneNumber="+ userName;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //请求失败时执行的操作
                Log.d("lOGIN","onFailure: ");
                RegActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isSendSms = true;
                        toast("验证码发送失败，请重试");
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //请求成功时执行的操作
                Log.d("lOGIN","onResponse: "+ response.body().string());
                RegActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The first tick comes one second later and shows "60s".
                        waitResendSms = 60;
                        handler.postDelayed(runnable,1000);
                    }
                });
            }
        });
        // This is set right after enqueue, still on the UI thread and before either callback's
        // runnable can run there, so both callbacks see it already false.
        isSendSms = false;
    }
    private void doReg() {
        //验证输入的参数
        final String userName = et_userName.getText().toString().replace("+86","");
        String smsCode = sms_Code.getText().toString();
        final String passWord = et_passWord.getText().toString();
        String inviteCode = et_inviteCode.getText().toString();
        // Checks run in this order and stop at the first failure with its own toast. Unlike
        // sendSms, the number is checked here only for length 11, not for a leading "1".
        if(!mCheckBox.isChecked()){
            toast("请阅读并勾选用户协议及隐私政策");
            return;
        }
        if(userName.length()!=11){
            toast("请输入正确的手机号码");
            return;
        }
        if(smsCode.length()!=6){
            toast("请输入正确的短信验证码");
            return;
        }
        if(passWord.length()<8||passWord.length()>16){
            toast("请输入8到16位的密码");
            return;
        }
        // The invite code is optional: an empty code passes and is still sent, otherwise it must
        // be exactly 6 characters.
        if(inviteCode.length()>0&&inviteCode.length()!=6){
            toast("请输入正确的邀请码");
            return;
        }
        //开始注册请求
        FormBody body = new FormBody.Builder()
                .add("userName", userName)
                .add("userPass", MD5Utils.toMD5Pre16(passWord))
                .add("userType", "user")
                .add("phoneNumber", userName)
                .add("smsCode", smsCode)
                .add("realName", "").add("inviteCode", inviteCode)
                .build();
        // The form sends the phone number as both userName and phoneNumber, and the password only
        // as MD5Utils.toMD5Pre16's result. It also sends userType "user" and an empty realName.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url("https://www.app-host.example/app-dev-api/saveUsersRegisteredWithSms")
                .post(body).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) { //请求失败时执行的操作
                Log.d("lOGIN","onFailure: ");
                RegActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast("注册失败，请重试");
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // This runs on an OkHttp worker thread. The body can be read only once, so it is
                // kept in str for both parsing and the failure message.
                final String str = response.body().string();
                Log.d("lOGIN", "onResponse: " + response.code());
                ResponseEntity<UsersEntity> res = ResponseEntity.parse(str, new TypeReference<ResponseEntity<UsersEntity>>() {});
                if (res == null) {
                    // 应答不是注册结果（如网关错误页），按注册失败处理
                    onFailure(call, new IOException("无效的应答: " + str));
                    return;
                }
                final String result = res.getResult();
                if (result.equals("SUCCESS")) {
                    // finishAll runs before the login data is saved. setLoginInfo is then called
                    // from this worker thread and moves to the UI thread itself for setResult and
                    // finish.
                    ActivityCollector.finishAll();
                    UsersEntity datalist = res.getDatalist();
                    setLoginInfo(datalist);
                }else{
                    if(result.equals("Existed")){
                        // Toasts are posted through a view so they run on the UI thread. Any
                        // result other than the three named codes falls through to the last
                        // branch.
                        resendSmsBtn.post(new Runnable() {
                            @Override
                            public void run() {
                                toast("此帐号已存在，请直接登录");
                            }
                        });
                    }else if(result.equals("CHECKCODE_ERROR")){
                        resendSmsBtn.post(new Runnable() {
                            @Override
                            public void run() {
                                toast("验证码错误，请确认后重试");
                            }
                        });
                    }else if(result.equals("CHECK_FAIL")){
                        resendSmsBtn.post(new Runnable() {
                            @Override
                            public void run() {
                                toast("邀请码错误，请确认后重试");
                            }
                        });
                    }else {
                        resendSmsBtn.post(new Runnable() {
                            @Override
                            public void run() {
                                toast("注册失败，萌主、小程序用户无需注册，请直接登录");

                            }
                        });
                    }
                }
            }
        });
    }
    /**
     * Overwrites the stored session fields with the server's UsersEntity, clears regPasswird and
     * marks LoginState as SUCCESS. userToken and providerId (12) are written as constants, not
     * taken from the response.
     */
    private void setLoginInfo(UsersEntity usersEntity) {
        //保存登录信息
        SPUtils.put(getApplicationContext(), "regPasswird", "");
        SPUtils.put(getApplicationContext(), "LoginState", "SUCCESS");//登录状态
        SPUtils.put(getApplicationContext(), "userName", usersEntity.getUserName());
        SPUtils.put(getApplicationContext(), "realName", usersEntity.getRealName());
        SPUtils.put(getApplicationContext(), "userSex", usersEntity.getUserSex());
        SPUtils.put(getApplicationContext(), "phoneNumber", usersEntity.getPhoneNumber());
        SPUtils.put(getApplicationContext(), "userType", usersEntity.getUserType());//是用户还是萌主（生态合作商户）
        SPUtils.put(getApplicationContext(), "appToken", usersEntity.getAppToken());//APP_Token
        SPUtils.put(getApplicationContext(), "companyUUID", usersEntity.getCompanyUUID());//companyUUID
        SPUtils.put(getApplicationContext(), "recommender", usersEntity.getRecommender());//recommender
        SPUtils.put(getApplicationContext(), "belongApplicant", usersEntity.getBelongApplicant());//belongApplicant
        SPUtils.put(getApplicationContext(), "userToken", "YOUR_USER_TOKEN");//userToken
        SPUtils.put(getApplicationContext(), "providerId", String.valueOf(12));
        // handler is created with the activity on the main thread, so it posts to the main looper.
        // That puts setResult and finish on the UI thread even though this method is reached from
        // the network callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent data = new Intent();
                data.putExtra("login", "yes"); //需要返回的值
                setResult(RESULT_OK, data);
                gotoMyInfo();
            }
        });
    }
    private void gotoMyInfo(){
        // Posts a MessageEvent carrying "login" to EventBus subscribers, then closes this screen.
        EventBus.getDefault().post(new MessageEvent("login"));
        finish();
    }
    @Override
    protected void onDestroy() {
        // 关闭页面时停止重发倒计时
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }
    private Handler handler = new Handler();
    /**
     * Each tick shows the remaining seconds, schedules itself again, then decrements. Starting
     * from 60, it shows "60s" down to "1s" over 60 ticks. The 61st tick finds 0, restores the
     * button text and sets isSendSms, so sendSms works again.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            //重发验证码倒计时
            if(waitResendSms > 0){
                resendSmsBtn.setText(waitResendSms+"s");
                handler.postDelayed(this,1000);
                waitResendSms--;
            }else{
                resendSmsBtn.setText("发送验证码");
                handler.removeCallbacks(runnable);
                isSendSms = true;
            }
        }
    };
    /**
     * 显示提示信息
     */
    private void toast(String msg){
        // Centres the short toast on screen instead of showing it in the default position.
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }
}
