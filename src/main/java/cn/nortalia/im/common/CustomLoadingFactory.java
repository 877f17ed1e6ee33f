/*
 * Builds the loading view that LoadingBar shows over a parent, in code with no layout file: a
 * clickable layer that holds a centred rounded box with a spinner and a caption. Every size is
 * given in dp and turned into pixels by dp() using the screen density.
 */
package cn.nortalia.im.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dyhdyh.widget.loading.factory.LoadingFactory;

/**
 * The app's loading view for LoadingBar: a spinner with "加载中..." in a dark rounded box,
 * centred on a clear layer that takes the taps while it shows.
 */
public class CustomLoadingFactory implements LoadingFactory {

    @Override
    public View onCreateView(ViewGroup parent) {
        Context context = parent.getContext();

        FrameLayout layer = new FrameLayout(context);
        // Clickable so that touches land on this layer and do not reach the views beneath while
        // loading is shown.
        layer.setClickable(true);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int padding = dp(context, 16);
        box.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        // ARGB colour: black at alpha 0xCC, which is 204 of 255, or about 80% opaque.
        background.setColor(0xCC000000);
        background.setCornerRadius(dp(context, 8));
        box.setBackground(background);

        ProgressBar progressBar = new ProgressBar(context);
        box.addView(progressBar, new LinearLayout.LayoutParams(dp(context, 40), dp(context, 40)));

        TextView text = new TextView(context);
        text.setText("加载中...");
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = dp(context, 8);
        box.addView(text, textParams);

        // WRAP_CONTENT with Gravity.CENTER keeps the box at its natural size in the middle of the
        // layer.
        layer.addView(box, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return layer;
    }

    /**
     * Converts dp to whole pixels with rounding. For example, 16 dp at density 2.75 is 44 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
