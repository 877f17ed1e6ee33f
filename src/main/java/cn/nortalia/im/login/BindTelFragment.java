/*
 * Phone-number binding screen inside LoginActivity. It reads the cached WeChat unionid, avatar and
 * name from SPUtils, sends an SMS code to an 11-digit number, and then either logs in or registers
 * with that code. The SMS response sets the mode: a body containing "userExist" hides the
 * registration fields and the button logs in; otherwise the fields are shown and the button
 * registers. OkHttp callbacks run off the main thread, so UI work is posted through runOnUiThread,
 * view.post or the fragment's Handler. On success the user fields are saved and LoginActivity
 * switches to fragment 9.
 */
package cn.nortalia.im.login;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.nortalia.im.LoginActivity;
import cn.nortalia.im.R;
import cn.nortalia.im.common.MD5Utils;
import cn.nortalia.im.common.SPUtils;
import cn.nortalia.im.entity.ResponseEntity;
import cn.nortalia.im.entity.UsersEntity;

import com.alibaba.fastjson.TypeReference;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BindTelFragment extends Fragment {
    private View view;
    private EditText sms_userName;
    private EditText sms_Code;
    private EditText et_passWord;
    private EditText et_inviteCode;
    private TextView resendSmsBtn;
    private LinearLayout regArea;

    /**
     * True while a new SMS request may be sent. It is cleared right after a request is queued and
     * set again when the countdown ends or the request fails.
     */
    boolean isSendSms = true;
    /**
     * Consumes the ACTION_DOWN of the back key on the focused root view. Other keys and actions
     * return false and pass on.
     */
    private View.OnKeyListener backlistener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    //返回键
                    case KeyEvent.KEYCODE_BACK:

                        return true;

                }
            }
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_bindtel, container, false);
        // A key listener only receives events while its view has focus, so the root view is made
        // focusable and takes focus here.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(backlistener);
        view.requestFocus();

        initpage();

        return view;
    }

    /**
     * Shows a short centered toast. It posts itself to the UI thread, so OkHttp callbacks can call
     * it directly.
     */
    private void alert(String msg){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getActivity(),msg,Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * The WeChat identity sent with login and registration. Each starts as "" until initpage reads
     * SPUtils.
     */
    String unionid = "";
    String headPic = "";
    String realName = "";
    /**
     * Must run after view is inflated, because every lookup goes through view.findViewById.
     */
    private void initpage(){
        unionid = SPUtils.getAsString(getContext(), "wx_unionid");
        headPic = SPUtils.getAsString(getContext(), "wx_headPic");
        realName = SPUtils.getAsString(getContext(), "wx_realName");

        sms_userName = view.findViewById(R.id.sms_userName);
        sms_Code = view.findViewById(R.id.sms_Code);
        et_passWord = view.findViewById(R.id.et_passWord);
        et_inviteCode = view.findViewById(R.id.et_inviteCode);
        resendSmsBtn = view.findViewById(R.id.resendSmsBtn);
        regArea = view.findViewById(R.id.regArea);
        view.findViewById(R.id.resendSmsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSms();
            }
        });
        view.findViewById(R.id.sms_login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isReg is set only by the SMS response. Before any code is sent it is false, so
                // the button logs in.
                if (isReg){
                    doReg();
                }else {
                    login();
                }
            }
        });
    }

    /**
     * 登录接口
     */
    private void login(){
        // Strips "+86" wherever it appears and then requires exactly 11 characters.
        // "+8613800000000" becomes "13800000000" and passes. Only the length is checked, not
        // whether the characters are digits.
        String userName = sms_userName.getText().toString().replace("+86","");
        String smsCode = sms_Code.getText().toString();

        if (userName.length()!=11){
            alert("请输入正确的手机号码");
            return;
        }

        if (smsCode.isEmpty()){
            alert("请输入正确的短信验证码");
            return;
        }

        // Sending the WeChat unionid, realName and headPic together with the phone number and SMS
        // code links that WeChat identity to the phone account.
        FormBody postParames = new FormBody.Builder()
                .add("userName",userName)
                .add("smsCode",smsCode)
                .add("unionid",unionid)
                .add("realName",realName)
                .add("headPic",headPic)
                .add("deviceId","123456")
                .build();

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://app.example/app-dev-api/loginWithSmsAndWeixinInfoForApp")
                .post(postParames)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("lOGIN","onFailure: ");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alert("登录失败，请重试");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseText = response.body().string();
                Log.d("lOGIN","onResponse");
                ResponseEntity<UsersEntity> responseEntity = ResponseEntity.parse(responseText, new TypeReference<ResponseEntity<UsersEntity>>(){});
                if (responseEntity == null) {
                    // 应答不是JSON或不带result（如网关错误页），按请求失败处理
                    onFailure(call, new IOException("无效的应答: " + responseText));
                    return;
                }
                // Any result other than "SUCCESS" shows a retry message and leaves the fields as
                // they are.
                if (responseEntity.getResult().equals("SUCCESS")){
                    UsersEntity usersEntity = responseEntity.getDatalist();
                    // Runs on the OkHttp thread. setLoginInfo posts only the fragment switch to
                    // the main thread.
                    setLoginInfo(usersEntity);
                }else {
                    // view.post runs on the main thread while the button is attached.
                    resendSmsBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            alert("登录失败，请重试。");
                        }
                    });
                }

            }
        });
    }

    /**
     * 注册接口
     */
    private void doReg(){
        String userName = sms_userName.getText().toString().replace("+86","");
        String smsCode = sms_Code.getText().toString();
        String userPass = et_passWord.getText().toString();
        String inviteCode = et_inviteCode.getText().toString();

        if (userName.length()!=11){
            alert("请输入正确的手机号码");
            return;
        }

        if (smsCode.isEmpty()){
            alert("请输入正确的短信验证码");
            return;
        }

        // The limits are inclusive: a 7-character password is rejected and a 16-character one is
        // accepted.
        if (userPass.length()<8 || userPass.length()>16){
            alert("请输入8到16位的密码");
            return;
        }

        // The password is sent as an MD5Utils.toMD5Pre16 digest, not as typed. The phone number
        // fills both userName and phoneNumber, and inviteCode may be empty.
        FormBody postParames = new FormBody.Builder()
                .add("userName",userName)
                .add("userPass",MD5Utils.toMD5Pre16(userPass))
                .add("userType","user")
                .add("phoneNumber",userName)
                .add("smsCode",smsCode)
                .add("unionid",unionid)
                .add("realName",realName)
                .add("headPic",headPic)
                .add("inviteCode",inviteCode)
                .build();

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://app.example/app-dev-api/saveUsersRegisteredWithSms")
                .post(postParames)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("lOGIN","onFailure: ");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alert("注册失败，请重试");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseText = response.body().string();
                Log.d("lOGIN","onResponse");
                ResponseEntity<UsersEntity> responseEntity = ResponseEntity.parse(responseText, new TypeReference<ResponseEntity<UsersEntity>>(){});
                if (responseEntity == null) {
                    // 应答不是JSON或不带result（如网关错误页），按请求失败处理
                    onFailure(call, new IOException("无效的应答: " + responseText));
                    return;
                }
                // A successful registration goes through the same setLoginInfo path, so the user
                // ends up logged in with no separate login step.
                if (responseEntity.getResult().equals("SUCCESS")){
                    UsersEntity usersEntity = responseEntity.getDatalist();
                    setLoginInfo(usersEntity);
                }else {
                    resendSmsBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            alert("注册失败，萌主、小程序用户无需注册，请直接登录。");
                        }
                    });
                }

            }
        });
    }

    /**
     * Stores the login session in SPUtils. regPasswird is cleared, LoginState becomes "SUCCESS"
     * and each user field is copied. userToken and providerId are written with fixed values
     * whatever the response contains.
     */
    private void setLoginInfo(UsersEntity usersEntity){
        // 保存有效数据
        SPUtils.put(getContext(),"regPasswird","");
        Log.i("BindTelUserName",usersEntity.getUserName());
        SPUtils.put(getContext(), "LoginState", "SUCCESS");
        SPUtils.put(getContext(), "userName",  usersEntity.getUserName());
        SPUtils.put(getContext(), "realName",  usersEntity.getRealName());
        SPUtils.put(getContext(), "userSex",  usersEntity.getUserSex());
        SPUtils.put(getContext(), "phoneNumber",  usersEntity.getPhoneNumber());
        SPUtils.put(getContext(), "userType",  usersEntity.getUserType());
        SPUtils.put(getContext(), "appToken",  usersEntity.getAppToken());
        SPUtils.put(getContext(), "companyUUID",  usersEntity.getCompanyUUID());
        SPUtils.put(getContext(), "recommender",  usersEntity.getRecommender());
        SPUtils.put(getContext(), "belongApplicant",  usersEntity.getBelongApplicant());
        // 只要登录成功，直接赋值mima和ID
        SPUtils.put(getContext(),"userToken","YOUR_USER_TOKEN");
        SPUtils.put(getContext(),"providerId",String.valueOf(12));
        // The handler belongs to the thread that created the fragment, normally the main thread,
        // so the cast to LoginActivity and showFragment(9) run there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((LoginActivity)getActivity()).showFragment(9);
            }
        });
    }

    /**
     * Removing the pending countdown stops it from updating resendSmsBtn after the screen is gone.
     */
    @Override
    public void onDestroy() {
        // 关闭页面时停止重发倒计时
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    private Handler handler = new Handler();
    // 重发验证码倒计时
    int waitResendSms = 0;
    /**
     * Ticks once a second. Starting at 60, the ticks show "60s" through "1s" and count down to 0,
     * and the 61st tick, about 61 seconds after sending, restores the label and allows sending
     * again.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (waitResendSms > 0){
                resendSmsBtn.setText(waitResendSms+"s后可重发");
                handler.postDelayed(this,1000);
                waitResendSms--;
            }else {
                resendSmsBtn.setText("获取验证码");
                handler.removeCallbacks(runnable);
                isSendSms = true;
            }
        }
    };
    private boolean isReg = false;
    /**
     * Both guards must pass: no request in flight (isSendSms) and no countdown running
     * (waitResendSms is 0).
     */
    private void sendSms(){
        if (isSendSms == true){
            if (waitResendSms >0) return;
            String userName = sms_userName.getText().toString().replace("+86","");
            if (userName.length()!=11){
                alert("请输入正确的手机号码");
                return;
            }

            String sendSmsUrl = "https://app.example/app-dev-api/sendSmsCode?phoneNumber="+userName;
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(sendSmsUrl)
                    .get()
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("lOGIN","onFailure: ");
                    // 发送失败时允许重新发送（在主线程，排在 isSendSms = false 之后）
                    resendSmsBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            isSendSms = true;
                        }
                    });
                    alert("验证码发送失败，请重试");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String responseTxt = response.body().string();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A plain substring check on the raw response body: any occurrence of
                            // "userExist" means an existing user and selects login mode.
                            if (responseTxt.contains("userExist")){
                                regArea.setVisibility(View.GONE);
                                isReg = false;
                            }else {
                                regArea.setVisibility(View.VISIBLE);
                                isReg = true;
                            }
                            sms_Code.requestFocus();
                            // 按钮倒计时显示
                            waitResendSms = 60;
                            handler.postDelayed(runnable,1000);
                        }
                    });
                }
            });

            // Cleared right after the request is queued, so taps made while it is in flight are
            // ignored. A failure sets it back later through the posted runnable.
            isSendSms = false;
        }
    }
}
