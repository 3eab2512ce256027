/*
 * Shows a modal loading dialog with no title, which the user cannot cancel, built from the loading
 * layout with a message text. Each showLoading call builds a new dialog and stores it in the field
 * that hideLoading and setMessage use.
 */
package com.mitavio.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.TextView;

import com.secure.qyvpn.R;

public class MitavioLoader {
    Activity activity;
    Dialog dialog;
    TextView tvLoadingMessage;

    public MitavioLoader(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each call replaces the dialog field, so a dialog shown earlier stays on screen unless
     * hideLoading ran first.
     */
    public void showLoading(String message) throws NullPointerException{
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.loading);
        // The transparent window background leaves only the layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        tvLoadingMessage = dialog.findViewById(R.id.tv_loader_message);
        dialog.show();

        if (message != null) {
            setMessage(message);
        }
    }

    /**
     * The field is not cleared after dismissing, so a later setMessage still posts its update.
     */
    public void hideLoading() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Does nothing before showLoading; the text change is posted to the UI thread, so any thread
     * may call this.
     */
    public void setMessage(final String message) {
        if (dialog == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvLoadingMessage.setText(message);
            }
        });
    }
}
