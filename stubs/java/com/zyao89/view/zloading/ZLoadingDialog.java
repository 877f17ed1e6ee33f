// Stand-in for ZLoading (not served): a dialog with a spinning circle.
package com.zyao89.view.zloading;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

public class ZLoadingDialog {

    private final Context context;
    private Z_TYPE type = Z_TYPE.SINGLE_CIRCLE;
    private Integer loadingColor;
    private Dialog dialog;

    public ZLoadingDialog(Context context) {
        this.context = context;
    }

    public ZLoadingDialog setLoadingBuilder(Z_TYPE type) {
        this.type = type;
        return this;
    }

    /** The spinner's colour (an ARGB value, applied as given). */
    public ZLoadingDialog setLoadingColor(int color) {
        this.loadingColor = color;
        return this;
    }

    /**
     * The stored type is never read: every style shows a plain platform ProgressBar, unlike
     * ZLoading, which draws the animation chosen through setLoadingBuilder.
     */
    public void show() {
        if (dialog == null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ProgressBar spinner = new ProgressBar(context);
            if (loadingColor != null) {
                spinner.setIndeterminateTintList(ColorStateList.valueOf(loadingColor));
            }
            dialog.setContentView(spinner);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
