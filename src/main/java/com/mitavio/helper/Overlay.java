package com.mitavio.helper;

import android.app.Activity;

import com.mitavio.widget.MitavioLoader;

/**
 * The loading dialog, driven from a worker thread: the first message shows it, later ones change
 * its text, and close dismisses it.
 */
public class Overlay extends MitavioLoader {
    private boolean shown;

    public Overlay(Activity activity) {
        super(activity);
    }

    public void showMessage(final String message) {
        Utils.runOnUi(new Handler() {
            @Override
            public void action() {
                if (shown) {
                    setMessage(message);
                } else {
                    shown = true;
                    showLoading(message);
                }
            }
        });
    }

    public void close() {
        Utils.runOnUi(new Handler() {
            @Override
            public void action() {
                hideLoading();
            }
        });
    }
}
