/*
 * Builds two-button AlertDialogs from the stored context and shows them at once. Both public
 * methods get their builder from the private builder method, and showWithCheckBox only adds a
 * padded check box as the dialog's custom view before showing.
 */
package com.netease.ntunisdk.unifix.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.netease.ntunisdk.unifix.listener.CheckBoxListener;

/**
 * Two-button prompts of the update flow. They cannot be dismissed with back or a touch outside:
 * each flow goes on only through one of its buttons.
 */
public class UniFixAlertDialog {
    private final Context context;

    /**
     * The same context is used for the dialog, for the check box views and for the display
     * density.
     */
    public UniFixAlertDialog(Context context) {
        this.context = context;
    }

    public void show(String title, String message, String positiveText, DialogInterface.OnClickListener positiveListener,
                     String negativeText, DialogInterface.OnClickListener negativeListener) {
        builder(title, message, positiveText, positiveListener, negativeText, negativeListener).show();
    }

    /**
     * Adds a check box under the message; every change of it goes to checkBoxListener.
     */
    public void showWithCheckBox(String title, String message, String checkBoxText, final CheckBoxListener checkBoxListener,
                                 String positiveText, DialogInterface.OnClickListener positiveListener,
                                 String negativeText, DialogInterface.OnClickListener negativeListener) {
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(checkBoxText);
        // Each toggle passes the new state straight on; a null checkBoxListener throws on the
        // first toggle, not here.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkBoxListener.onClick(isChecked);
            }
        });
        LinearLayout layout = new LinearLayout(context);
        // Turns 20 dp into pixels: at density 2.0 this is 40 px, at 1.5 it is 30; the cast drops
        // any fraction.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, 0, padding, 0);
        // The layout holds only the check box, so the message above it stays in the dialog's own
        // message area.
        layout.addView(checkBox);
        builder(title, message, positiveText, positiveListener, negativeText, negativeListener).setView(layout).show();
    }

    /**
     * Returns a fresh builder that has not been shown yet, so showWithCheckBox can still set its
     * view. setCancelable(false) is what keeps back and touches outside from closing the dialog.
     */
    private AlertDialog.Builder builder(String title, String message, String positiveText, DialogInterface.OnClickListener positiveListener,
                                        String negativeText, DialogInterface.OnClickListener negativeListener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .setCancelable(false);
    }
}
