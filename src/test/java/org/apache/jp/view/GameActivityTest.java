/*
 * Robolectric tests of GameActivity and AdService, which log their ad calls under the tag
 * "AdRouting"; adLogs counts those log lines by prefix. The first test checks the progress dialog,
 * the first ad call, the spinners, the two view toggles and the popup that dims the window. The
 * second checks that AdService keeps the application as mContext, logs one reward ad within five
 * minutes and stops itself. The third checks that the service's prompt appears only on a
 * MainActivity that is still open.
 */
package org.apache.jp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Spinner;

import cn.nortalia.im.MainActivity;
import cn.nortalia.im.R;
import cn.nortalia.im.TestSupport;

import org.apache.jp.service.AdService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** The screen and the service from another program (nothing in the app opens them). */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Matches by message prefix, so "showRewardVideoAd(" and "showRewardVideoAdnew" count apart:
     * neither prefix starts the other's lines.
     */
    private static long adLogs(String call) {
        return ShadowLog.getLogsForTag("AdRouting").stream().filter(l -> l.msg.startsWith(call)).count();
    }

    @Test
    public void screenShowsProgressTabsAndPopup() {
        GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The latest dialog right after setup must be a showing ProgressDialog; the test then
        // waits for it to close and for one ad call with 48.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        TestSupport.waitFor(() -> !progress.isShowing());
        TestSupport.waitFor(() -> adLogs("showInterActionAd(GameActivity, 48)") == 1);
        // The ids are used as they stand; this spinner must hold 7 items.
        Spinner quality = a.findViewById(R.id.tag_accessibility_pane_title);
        assertEquals(7, quality.getAdapter().getCount());
        assertEquals("物品透视", ((Spinner) a.findViewById(R.id.tt_playable_ad_mute)).getSelectedItem());

        // Clicking end shows src_atop and hides the other two views, and edit_query swaps them
        // back.
        a.findViewById(R.id.end).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.src_atop).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.split_action_bar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.wrap_content).getVisibility());
        a.findViewById(R.id.edit_query).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.split_action_bar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.src_atop).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.wrap_content).getVisibility());
        // Two ad calls with 17 are expected in total after both clicks.
        assertEquals(2, adLogs("showInterActionAd(GameActivity, 17)"));

        a.startbut.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The popup dims the window to 0.3 alpha, checked to within 0.001.
        assertEquals(0.3f, a.getWindow().getAttributes().alpha, 0.001f);
        popup.getContentView().findViewById(R.id.topPanel).performClick();
        // topPanel in the popup logs one showRewardVideoAdnew call.
        assertEquals(1, adLogs("showRewardVideoAdnew"));
        // tt_bu_dislike closes the popup and returns the window alpha to 1.
        popup.getContentView().findViewById(R.id.tt_bu_dislike).performClick();
        assertFalse(popup.isShowing());
        assertEquals(1f, a.getWindow().getAttributes().alpha, 0.001f);
    }

    @Test
    public void adServiceCreatesAndStopsItself() {
        Application app = RuntimeEnvironment.getApplication();
        // Only create runs here, with no start command.
        Robolectric.buildService(AdService.class).create();
        assertEquals(app, AdService.mContext);
        // Advances the main looper's clock by five minutes, so delayed posts up to then run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(1, adLogs("showRewardVideoAd("));
        // getNextStoppedService shows that the service stopped itself within that time.
        assertEquals(AdService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** The service's prompt shows 8 s after the main screen opens, and not once that screen has closed. */
    @Test
    public void readPromptOnlyOnTheScreenStillOpen() {
        // The MainActivity is fully destroyed before the 8 s delay ends, so 9 s later there must
        // be no prompt; the latest dialog may be null or some other dialog.
        Robolectric.buildService(AdService.class).create();
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d == null || !"重要提示".equals(shadowOf(d).getTitle().toString()));
        // A MainActivity that stays open gets the prompt 8 s later, so after 9 s it must be the
        // latest dialog and showing.
        ActivityController<MainActivity> open = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("重要提示", shadowOf(d).getTitle().toString());
        assertTrue(d.isShowing());
        open.pause().stop().destroy();
    }
}
