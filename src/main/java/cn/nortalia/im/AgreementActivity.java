/*
 * Shows a first-run notice with the user agreement and privacy policy titles as tappable links,
 * then acts on the user's choice. Tapping a title opens WebViewActivity on the matching page.
 * Agreeing reports the grant to MobSDK, saves the "isIndexAgreementShown" flag, and then goes to
 * login or to the main screen, depending on whether a "user_id" is stored. Refusing only closes
 * this screen.
 */
package cn.nortalia.im;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.nortalia.im.common.SPUtils;

import com.mob.MobSDK;

public class AgreementActivity extends BaseActivity {

    private TextView agreement_content;
    private FrameLayout agreement_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        agreement_content = findViewById(R.id.agreement_content);
        agreement_content.setText(getClickableSpan());
        // Without LinkMovementMethod the ClickableSpans would be drawn but would never receive
        // taps.
        agreement_content.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.refuseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refusing writes no agreement flag and reports no grant to MobSDK.
                finish();
            }
        });
        findViewById(R.id.agreeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobSDK.submitPolicyGrantResult(true, null);
                SPUtils.put(getApplicationContext(), "isIndexAgreementShown", "true");
                // An empty stored user_id counts as logged out. A fresh install goes to
                // LoginActivity, while a saved id goes straight to MainActivity.
                if (SPUtils.getAsString(getApplicationContext(), "user_id").equals("")) {
                    toLogin();
                } else {
                    toMainActivity();
                }
            }
        });
    }

    /**
     * Both navigation helpers finish this activity after starting the next one, so pressing back
     * does not return to the notice.
     */
    private void toLogin() {
        overridePendingTransition(0, 0);
        Intent intent = new Intent(AgreementActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void toMainActivity() {
        overridePendingTransition(0, 0);
        Intent intent = new Intent(AgreementActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Every span is placed by a fixed character offset, so any edit to the text before or inside a
     * title must update these numbers.
     */
    private SpannableString getClickableSpan() {
        SpannableString spanableInfo = new SpannableString("亲爱的用户，感谢您信任并使用绿豆芽！\n\n我们依据相关法律制定了《用户协议》和《隐私政策》，请您在点击同意之前仔细阅读并充分理解相关条款，其中的重点条款已为您标注，方便您了解自己的权利。\n\n我们将通过《隐私政策》向您说明：\n1.为了您可以更好的享受周边的店铺的服务，我们会根据您授权内容，收集和使用对应的必要信息（例如您的位置信息、收货地址等）。\n2.您可以对上述信息进行访问、更正、删除以及注销账户，我们也将提供专门的个人信息保护联系方式。\n3.未经您的授权同意，我们不会将上述信息共享给第三方或用户您未授权的其他用途。\n4.绿豆芽APP内嵌第三方SDK：MobSDK，用于实现运营商网关取号，一秒验证手机号，此SDK将收集系统运行信息、网络状态信息、国际移动设备识别码（IMEI）、匿名设备标识符(OAID)、国际移动用户识别码（IMSI）、应用列表信息、基站信息、社交平台OpenID、地理位置。");
        //设置部分文字点击事件
        ClickableSpan userAgreementSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("pageName", "服务协议");
                // Appending the current time as t makes each tap request a distinct URL.
                bundle.putString("pageUrl", "http://www.agreement-host.example/vueApp/login/serveragreement?t=" + System.currentTimeMillis());
                intent.putExtras(bundle);
                startActivityForResult(intent, 20);
            }
        };
        // The greeting line is 18 characters, the two newlines bring it to 20, and 11 more
        // characters reach the opening bracket at 31. The six-character 《用户协议》 then ends at 37, an
        // exclusive end.
        spanableInfo.setSpan(userAgreementSpan, 31, 37, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanableInfo.setSpan(new ForegroundColorSpan(Color.parseColor("#E95284")), 31, 37, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan privacyPolicySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("pageName", "隐私政策");
                bundle.putString("pageUrl", "http://www.agreement-host.example/vueApp/login/useragreement?t=" + System.currentTimeMillis());
                intent.putExtras(bundle);
                startActivityForResult(intent, 20);
            }
        };
        // Offset 37 holds the single 和 between the titles, so the six-character 《隐私政策》 spans 38 to
        // 44.
        spanableInfo.setSpan(privacyPolicySpan, 38, 44, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanableInfo.setSpan(new ForegroundColorSpan(Color.parseColor("#E95284")), 38, 44, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Bolds offsets 94 to 400, which shift if earlier text changes.
        spanableInfo.setSpan(new StyleSpan(Typeface.BOLD), 94, 400, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanableInfo;
    }
}
