/*
 * Robolectric tests for the login page's agreement and privacy links, its return button and the
 * double back press. Each test opens a new LoginActivity and drains the main looper, so startup
 * work posted to it has run.
 */
package cn.nortalia.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The login page's links, return button and back key. */
@RunWith(RobolectricTestRunner.class)
public class LoginPageKeysTest {
    private LoginActivity open() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void linksOpenPagesAndReturnCloses() {
        LoginActivity a = open();
        a.findViewById(R.id.fwxyBtn).performClick();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("服务协议", page.getStringExtra("pageName"));
        // The address must carry a t query parameter; only the path and the parameter's presence
        // are checked.
        assertTrue(page.getStringExtra("pageUrl").contains("/login/serveragreement?t="));
        a.findViewById(R.id.yszcBtn).performClick();
        page = shadowOf(a).getNextStartedActivity();
        assertEquals("隐私政策", page.getStringExtra("pageName"));
        assertTrue(page.getStringExtra("pageUrl").contains("/login/useragreement?t="));
        assertFalse(a.isFinishing());
        // The return button closes the page.
        a.findViewById(R.id.activity_ReturnBtn).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void twoBackPressesWithinTwoSecondsClose() throws InterruptedException {
        LoginActivity a = open();
        back(a);
        assertEquals("再按一次返回键退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // The page reads the wall clock: a press after more than 2 s only shows the hint again.
        Thread.sleep(2100);
        // Toasts are cleared so the next assertion sees a newly shown hint, not the earlier one.
        ShadowToast.reset();
        back(a);
        assertEquals("再按一次返回键退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // A press within 2 s of the previous one closes the page.
        back(a);
        assertTrue(a.isFinishing());
    }

    /**
     * Sends a complete press, key down then key up, as the system does.
     */
    private static void back(LoginActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
