/*
 * Checks the launcher routing and the agreement screen. launch() runs StarterActivity from the
 * manifest's launch intent and reports which screen it opened; the other tests build
 * AgreementActivity directly and click its spans and buttons. State passes between steps only
 * through SPUtils preferences and MobSDK's policy grant, so each expected route follows from the
 * keys set before it.
 */
package cn.nortalia.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import cn.nortalia.im.common.SPUtils;

import com.mob.MobSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start routing and the agreement. */
@RunWith(RobolectricTestRunner.class)
public class StarterActivityTest {
    /**
     * The application context, whose preferences the starter and agreement screens read and write.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Starts the launcher activity and answers the screen it opened. */
    private String launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(StarterActivity.class, launcher).setup().get();
        // The starter never stays open; it routes and finishes.
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startRoutesByConsentAndLogin() {
        // With nothing stored, the first launch goes to the agreement.
        assertEquals(AgreementActivity.class.getName(), launch());
        SPUtils.put(app, "LoginInfo", "{\"user_id\":\"1\"}");
        SPUtils.put(app, "isIndexAgreementShown", "false");
        // Stored login info is not enough: the consent flag "false" still routes to the agreement.
        assertEquals(AgreementActivity.class.getName(), launch());
        SPUtils.put(app, "isIndexAgreementShown", "true");
        // Only the string "true" together with login info opens the main screen.
        assertEquals(MainActivity.class.getName(), launch());
        SPUtils.put(app, "LoginInfo", "");
        // An empty LoginInfo with consent given routes to login.
        assertEquals(LoginActivity.class.getName(), launch());
    }

    @Test
    public void agreementTitlesOpenPagesAndRefuseCloses() {
        Activity a = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        TextView content = a.findViewById(R.id.agreement_content);
        Spanned text = (Spanned) content.getText();
        // Clicks the first clickable span over characters 31 to 37, then the one over 38 to 44, as
        // a tap on those titles would.
        text.getSpans(31, 37, ClickableSpan.class)[0].onClick(content);
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("服务协议", page.getStringExtra("pageName"));
        assertTrue(page.getStringExtra("pageUrl").contains("/login/serveragreement?t="));
        text.getSpans(38, 44, ClickableSpan.class)[0].onClick(content);
        page = shadowOf(a).getNextStartedActivity();
        assertEquals("隐私政策", page.getStringExtra("pageName"));
        assertTrue(page.getStringExtra("pageUrl").contains("/login/useragreement?t="));

        // Refusing finishes the screen and leaves the consent flag empty, as if it had never been
        // set.
        a.findViewById(R.id.refuseBtn).performClick();
        assertTrue(a.isFinishing());
        assertEquals("", SPUtils.getAsString(app, "isIndexAgreementShown"));
    }

    @Test
    public void agreeRecordsConsentAndOpensLoginOrMain() {
        // Clears the SDK's privacy grant, so the assertion below shows that agreeing grants it.
        MobSDK.submitPolicyGrantResult(false, null);
        // Without a stored user_id, agreeing opens login.
        assertEquals(LoginActivity.class.getName(), agree());
        assertTrue(MobSDK.getPolicyGrantResult());
        assertEquals("true", SPUtils.getAsString(app, "isIndexAgreementShown"));
        SPUtils.put(app, "user_id", "100001");
        // With a user_id stored, agreeing opens the main screen instead.
        assertEquals(MainActivity.class.getName(), agree());
    }

    /**
     * Builds a new agreement screen, taps agree and returns the class it started; fails if the
     * screen didn't finish or start anything.
     */
    private String agree() {
        Activity a = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        a.findViewById(R.id.agreeBtn).performClick();
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        return next.getComponent().getClassName();
    }
}
