/*
 * Filters slider notifications out of a remote config JSON string and shows them either as the
 * full-screen SliderNotificationActivity or as a shutter view added inside the Activity's content.
 * updateNotification clears the static notificationItems and parses the config with Gson. It keeps
 * the items whose package, version rule, country and activation mode all match, then decides how
 * to show them. The full screen opens when the config string's hash differs from the one kept in
 * Storage, or when forced. Otherwise the shutter is built on the UI thread. Tapping the shutter
 * calls updateNotification(true), which rebuilds the list and opens the full screen.
 */
package de.blinkt.openvpn.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.activities.SliderNotificationActivity;
import de.blinkt.openvpn.model.NotificationItem;
import de.blinkt.openvpn.model.SliderNotification;

import java.util.ArrayList;
import java.util.List;

public class SliderNotificationManager {
    Activity mActivity;
    ViewGroup parentView;
    /**
     * Static, so one list is shared by every instance and refilled by each updateNotification
     * call.
     */
    public static ArrayList<NotificationItem> notificationItems = new ArrayList<>();
    Storage storage;

    public SliderNotificationManager(Activity mActivity) {
        this.mActivity = mActivity;
        // This first value is always replaced. The try takes the content view's first child, and
        // the catch falls back to the root view's first child.
        parentView = (ViewGroup) mActivity.findViewById(android.R.id.content).getRootView();
        try {
            // The shutter view is later added into this first child of the content view.
            parentView = (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
        } catch (Exception e) {
            View root = mActivity.findViewById(android.R.id.content).getRootView();
            parentView = (ViewGroup) ((ViewGroup) root).getChildAt(0);
        }

        storage = new Storage(mActivity);
    }

    /**
     * forceShow opens the full screen even when the notifications were already seen.
     * Without remote config, nothing changes, not even the list.
     */
    public void updateNotification(boolean forceShow) {
        if (Configuration.remoteConfig == null) {
            return;
        }

        // The list is cleared before parsing. A config that parses to null therefore leaves it
        // empty and shows nothing.
        if (notificationItems != null && notificationItems.size() > 0) {
            notificationItems.clear();
        }

        SliderNotification sliderNotification = new Gson().fromJson(Configuration.remoteConfig.getString(Configuration.SLIDER_NOTIFICATIONS), SliderNotification.class);

        if (null != sliderNotification) {
            ArrayList<NotificationItem> allItems = sliderNotification.getNotifications();
            if (allItems != null && allItems.size() > 0) {
                for (NotificationItem notificationItem : allItems) {
                    // All four filters must pass. && stops at the first failure, so later checks
                    // are not run for that item.
                    if (isMatchingPackage(notificationItem) && isMatchingVersionCode(notificationItem) && isMatchingCountryCode(notificationItem) && isMatchingActivationMode(notificationItem)) {
                        Log.d("SLIDER", "You have notifications");
                        notificationItems.add(notificationItem);
                    }
                }
            }

            if (notificationItems.size() > 0) {
                // isUnreadNotification runs first and saves the new hash as a side effect, so the
                // hash is stored even when forceShow is true.
                if (isUnreadNotification() || forceShow) {
                    showSliderNotifications();
                } else {
                    // Building the shutter touches views, so it is posted to the UI thread
                    // whatever thread calls updateNotification.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setupNotificationShutter();
                        }
                    });
                }
            }
        }
    }

    private boolean isMatchingActivationMode(NotificationItem notificationItem) {
        String strActivationMode = notificationItem.getActivationMode();

        // Substring test, so a mode string that contains "secret_key" anywhere passes. A null mode
        // throws.
        if (strActivationMode.contains("secret_key")) {
            return true;
        }

        return false;
    }

    private boolean isUnreadNotification() {
        // Hashes the whole config string, so a change to any notification in it counts as unread.
        // With the same string on two calls, the second returns false.
        String strNotificationHash = String.valueOf(Configuration.remoteConfig.getString(Configuration.SLIDER_NOTIFICATIONS).hashCode());
        String strLastNotificationHash = storage.getLastNotificationHash();

        if (strLastNotificationHash.equals(strNotificationHash)) {
            return false;
        }

        // The hash is saved only when it differs, which makes the next call with the same config
        // return false.
        storage.setLastNotificationHash(strNotificationHash);

        return true;
    }

    private boolean isMatchingCountryCode(NotificationItem notificationItem) {
        String strCountryCode = storage.getCurrentCountryCode();
        List<String> arrCountryCodes = notificationItem.getCountryCodes();

        // "ALL" matches every country. Example: ["DE","ALL"] passes for any stored code.
        return arrCountryCodes.contains(strCountryCode) || arrCountryCodes.contains("ALL");
    }

    private boolean isMatchingVersionCode(NotificationItem notificationItem) {
        char versionCodeOperator = notificationItem.getVersionCodeOperator();

        // An operator other than >, < or = reaches the final return false. So does a parse
        // failure, which is caught and breaks out.
        switch (versionCodeOperator) {
            case '>': {
                try {
                    int iVersionCodeInApp = 6085;
                    // Example: "6000" gives 6085 > 6000, so true. "abc" throws
                    // NumberFormatException, which is caught, and the result is false.
                    int iVersionCodeInNotification = Integer.parseInt(notificationItem.getVersionCodes());

                    return iVersionCodeInApp > iVersionCodeInNotification;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case '<': {
                try {
                    int iVersionCodeInApp = 6085;
                    int iVersionCodeInNotification = Integer.parseInt(notificationItem.getVersionCodes());

                    return iVersionCodeInApp < iVersionCodeInNotification;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case '=': {
                try {
                    int iVersionCodeInApp = 6085;

                    // Tests versionCodes as text, so "6000,6085" matches and "ALL" matches every
                    // version.
                    return notificationItem.getVersionCodes().contains(String.valueOf(iVersionCodeInApp)) || notificationItem.getVersionCodes().contains("ALL");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        return false;
    }

    private boolean isMatchingPackage(NotificationItem notificationItem) {
        String strPackage = notificationItem.getPackageName();
        // Compared exactly against a fixed package name. A null package name in the item throws.
        String strPackageName = "com.secure.qyvpn";

        return strPackage.equals(strPackageName);
    }

    private void showSliderNotifications() {

        Intent intent = new Intent(mActivity, SliderNotificationActivity.class);
        // NEW_TASK lets the activity start regardless of the caller's task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        mActivity.startActivity(intent);
    }

    private void setupNotificationShutter() {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's layout parameters are ignored until addView.
        View sliderNotification = inflater.inflate(R.layout.notification_shutter, null);
        RelativeLayout rlNotificationContainer = sliderNotification.findViewById(R.id.lyt_notification_container);
        TextView tvTitle = sliderNotification.findViewById(R.id.tv_notification_title);

        Button btnViewNotification = sliderNotification.findViewById(R.id.btn_view_notifications);

        if (notificationItems != null && notificationItems.size() > 0) {

            // The container is shown only when there is an item to display and hidden otherwise.
            parentView.setVisibility(View.VISIBLE);

            // Pick the most severe notification: critical > warning > info
            NotificationItem showNotificationItem = notificationItems.get(0);
            // A critical item always takes over, so the last critical one wins. A warning replaces
            // anything except a critical. An info replaces only an info or another type. With none
            // of the three, the first item shows.
            for (NotificationItem nItem : notificationItems) {
                if (nItem.getContent().getType().equals("critical")) {
                    showNotificationItem = nItem;
                } else if (nItem.getContent().getType().equals("warning")) {
                    if (showNotificationItem == null)
                        showNotificationItem = nItem;
                    else if (!showNotificationItem.getContent().getType().equals("critical")) {
                        showNotificationItem = nItem;
                    }
                } else if (nItem.getContent().getType().equals("info")) {
                    if (showNotificationItem == null)
                        showNotificationItem = nItem;
                    else if (!showNotificationItem.getContent().getType().equals("critical") && !showNotificationItem.getContent().getType().equals("warning")) {
                        showNotificationItem = nItem;
                    }
                }
            }

            tvTitle.setText(showNotificationItem.getContent().getTitle());

            // These colours match the adapter's card colours for the same types. Any other type
            // keeps the layout's default background.
            if (showNotificationItem.getContent().getType().equals("critical")) {
                rlNotificationContainer.setBackgroundColor(mActivity.getResources().getColor(R.color.Red));
            } else if (showNotificationItem.getContent().getType().equals("warning")) {
                rlNotificationContainer.setBackgroundColor(mActivity.getResources().getColor(R.color.YellowGreen));
            } else if (showNotificationItem.getContent().getType().equals("info")) {
                rlNotificationContainer.setBackgroundColor(mActivity.getResources().getColor(R.color.SlateBlue));
            }

            btnViewNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reruns the full filter and forces the full-screen activity open.
                    updateNotification(true);
                }
            });

            rlNotificationContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateNotification(true);
                }
            });

            // Adds the shutter as a child of the view chosen in the constructor.
            parentView.addView(sliderNotification);
        } else {
            parentView.setVisibility(View.GONE);
        }
    }
}
