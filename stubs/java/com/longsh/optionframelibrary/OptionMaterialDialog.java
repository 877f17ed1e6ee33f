// Stand-in for OptionMaterialDialog (not served): an alert dialog with a title, a message and a
// positive button whose listener decides itself when to dismiss.
package com.longsh.optionframelibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class OptionMaterialDialog {

    private final Context context;
    private CharSequence title;
    private CharSequence message;
    private CharSequence positiveText;
    private View.OnClickListener positiveListener;
    private boolean canceledOnTouchOutside = true;
    private DialogInterface.OnDismissListener dismissListener;
    private AlertDialog dialog;

    public OptionMaterialDialog(Context context) {
        this.context = context;
    }

    public OptionMaterialDialog setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    /** Also updates the dialog while it shows. */
    public OptionMaterialDialog setMessage(CharSequence message) {
        this.message = message;
        if (dialog != null && dialog.isShowing()) {
            dialog.setMessage(message);
        }
        return this;
    }

    public OptionMaterialDialog setPositiveButton(CharSequence text, View.OnClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        return this;
    }

    public OptionMaterialDialog setCanceledOnTouchOutside(boolean cancel) {
        this.canceledOnTouchOutside = cancel;
        return this;
    }

    public OptionMaterialDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    /** Shows the dialog as set up now; the button does not dismiss it by itself. */
    public void show() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, null);
        }
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
        if (positiveText != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(positiveListener);
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
