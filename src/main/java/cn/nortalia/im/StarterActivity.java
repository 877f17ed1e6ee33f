/*
 * Routes the app at launch without showing a screen of its own. If the stored
 * isIndexAgreementShown flag isn't "true", it opens AgreementActivity. Otherwise an empty stored
 * LoginInfo leads to LoginActivity, and any other value leads to MainActivity.
 */
package cn.nortalia.im;

import android.content.Intent;
import android.os.Bundle;

import cn.nortalia.im.common.SPUtils;

public class StarterActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //如果首页协议已经显示
        String isIndexAgreementShown = SPUtils.getAsString(
                getApplicationContext(), "isIndexAgreementShown");
        String LoginInfo = SPUtils.getAsString(getApplicationContext(),
                "LoginInfo");
        if (!isIndexAgreementShown.equals("true")) {
            toAgreementActivity();
        } else {
            if (LoginInfo.equals("")) {
                toLogin();
            } else {
                toMainActivity();
            }
        }
    }
    /**
     * Each route turns off the transition animation and finishes this activity, so Back does not
     * return here.
     */
    private void toMainActivity() {
        overridePendingTransition(0,0);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
    private void toAgreementActivity() {
        overridePendingTransition(0,0);
        startActivity(new Intent(this, AgreementActivity.class));
        finish();
    }
    private void toLogin() {
        overridePendingTransition(0,0);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
