/*
 * Shows a message dialog with a custom layout and optional OK and cancel buttons on the given
 * Activity. alert posts the work to the UI thread. alertImpl creates and shows the dialog, then
 * swaps in its layout and wires the buttons. A button whose text is null is hidden together with
 * the separator. A click calls the matching listener, then dismisses the dialog.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.netease.hyxd.vivo.R;

public class UniAlertDialog {

    private final Activity mContext;

    public UniAlertDialog(Activity context) {
        mContext = context;
    }
    
    /**
     * This variant has no cancel button and no cancel listener.
     */
    public void alert(String text, String ok_text, DialogInterface.OnClickListener ok_listener, boolean cancelable) {
        alert(text,ok_text,null,ok_listener,null,cancelable);
    }

    public void alert(final String text, final String ok_text, final String cancel_text,
        final DialogInterface.OnClickListener ok_listener, final DialogInterface.OnClickListener cancel_listener, final boolean cancelable) {
        // Returns at once; the dialog is built later on the UI thread, whichever thread the caller
        // is on.
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                alertImpl(text,ok_text,cancel_text,ok_listener,cancel_listener,cancelable);
            }
        });
    }

    /**
     * Must run on the UI thread. A null or empty text shows nothing, and neither listener is ever
     * called.
     */
    public void alertImpl(final String text, final String ok_text, final String cancel_text,
                          final DialogInterface.OnClickListener ok_listener, final DialogInterface.OnClickListener cancel_listener,final boolean cancelable) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(cancelable);
        final AlertDialog alert = builder.create();

        try {
            // The dialog is shown before setContentView so that the custom layout replaces the
            // content that show sets up.
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            // The activity's window is no longer valid, so there is nothing to show the dialog on.
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return ;
        }

        alert.setContentView(R.layout.ntunisdk_scanner_dialog);
        // A transparent window background lets only the custom layout's own drawing appear.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alert.getWindow().setGravity(Gravity.CENTER);

        TextView alert_message = alert.findViewById(R.id.ntunisdk_scanner_alert_message);
        alert_message.setText(text);

        View alert_sep = alert.findViewById(R.id.ntunisdk_scanner_alert_sep);

        TextView alert_positive = alert.findViewById(R.id.ntunisdk_scanner_alert_btn_positive);
        if (ok_text != null) {
            alert_positive.setText(ok_text);
            alert_positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ok_listener != null) {
                        // The listener runs before the dialog is dismissed.
                        ok_listener.onClick(alert,DialogInterface.BUTTON_POSITIVE);
                    }
                    alert.dismiss();
                }
            });
            alert_positive.setVisibility(View.VISIBLE);
        } else {
            // The separator is hidden whenever either button is missing, so a one-button dialog
            // has no divider.
            alert_sep.setVisibility(View.GONE);
            alert_positive.setVisibility(View.GONE);
        }

        TextView alert_negative = alert.findViewById(R.id.ntunisdk_scanner_alert_btn_negative);
        if (cancel_text !=null) {
            alert_negative.setText(cancel_text);
            alert_negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cancel_listener !=null) {
                        // The listener gets the dialog itself and BUTTON_NEGATIVE, the same way
                        // the OK button passes BUTTON_POSITIVE.
                        cancel_listener.onClick(alert,DialogInterface.BUTTON_NEGATIVE);
                    }
                    alert.dismiss();
                    alert_negative.setVisibility(View.VISIBLE);
                }
            });

        }else {
            alert_sep.setVisibility(View.GONE);
            alert_negative.setVisibility(View.GONE);
        }


    }
}
