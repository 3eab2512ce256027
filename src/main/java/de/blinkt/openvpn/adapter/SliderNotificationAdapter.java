/*
 * Feeds a RecyclerView with slider notification cards from a list that the caller passes in and
 * keeps sharing by reference. getItemViewType maps each item's content type string to one of three
 * view types. onCreateViewHolder sets the card and button colours once per holder from that type,
 * and onBindViewHolder fills in the title, the message and the action button. Closing a card
 * removes it from the list and redraws, or finishes the hosting Activity once the list is empty.
 * The update action starts InAppUpdateActivity, passing the action URL under APK_URL when there is
 * one, then finishes the host.
 */
package de.blinkt.openvpn.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.activities.InAppUpdateActivity;
import de.blinkt.openvpn.model.NotificationItem;

import java.util.ArrayList;

public class SliderNotificationAdapter extends  RecyclerView.Adapter<SliderNotificationAdapter.CustomViewHolder> {
    /**
     * Extra key under which setActionUpdate passes the action URL to InAppUpdateActivity.
     */
    public static final String APK_URL = "apk_url";
    /**
     * The constructor replaces this with the caller's list object, so removals made here also
     * change the caller's list.
     */
    ArrayList<NotificationItem> resultList = new ArrayList<>();
    int deletingItemPosition = -1;
    private int lastPosition = -1;
    Activity activity;
    /**
     * View type codes; any type string other than info or warning falls into TYPE_CRITICAL.
     */
    final int TYPE_INFO = 0;
    final int TYPE_WARNING = 1;
    final int TYPE_CRITICAL = 2;

    public SliderNotificationAdapter(Activity activity, ArrayList<NotificationItem> arrayList) {
        this.activity = activity;
        this.resultList = arrayList;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: "warning" gives 1, while "alert" or any other unmatched string gives 2. A null
        // type throws, because equals is called on it.
        String notificationType = resultList.get(position).getContent().getType();

        if (notificationType.equals("info")) {
            return TYPE_INFO;
        } else if (notificationType.equals("warning")) {
            return TYPE_WARNING;
        } else {
            return TYPE_CRITICAL;
        }
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view is inflated without attaching it to the parent, because RecyclerView attaches
        // item views itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.slider_notification, parent, false);

        CustomViewHolder customViewHolder = new CustomViewHolder(view);

        // Colours depend only on the view type, so they are set once here. RecyclerView reuses a
        // holder only for items of the same view type, so the colours stay correct on rebind.
        switch (viewType) {
            case TYPE_INFO:
                customViewHolder.rlNotificationLayout.setBackgroundColor(activity.getResources().getColor(R.color.SlateBlue));
                customViewHolder.btnAction.setBackgroundColor(activity.getResources().getColor(R.color.DarkSlateBlue));
                break;

            case TYPE_WARNING:
                customViewHolder.rlNotificationLayout.setBackgroundColor(activity.getResources().getColor(R.color.YellowGreen));
                customViewHolder.btnAction.setBackgroundColor(activity.getResources().getColor(R.color.Green));
                break;

            case TYPE_CRITICAL:
                customViewHolder.rlNotificationLayout.setBackgroundColor(activity.getResources().getColor(R.color.Red));
                customViewHolder.btnAction.setBackgroundColor(activity.getResources().getColor(R.color.DarkRed));
                break;
        }

        return customViewHolder;
    }

    /**
     * Holds the five child views, looked up once for each inflated card.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rlNotificationLayout;
        TextView tvNotificationTitle;
        TextView tvNotificationMessage;
        Button btnAction;
        Button btnCloseNotification;

        public CustomViewHolder(@NonNull View itemView) {
            super(itemView);
            rlNotificationLayout = itemView.findViewById(R.id.rl_notification_item);
            tvNotificationTitle = itemView.findViewById(R.id.slider_notification_title);
            tvNotificationMessage = itemView.findViewById(R.id.slider_notification_message);
            btnAction = itemView.findViewById(R.id.btn_slider_notification_action);
            btnCloseNotification = itemView.findViewById(R.id.btn_close_notification);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final CustomViewHolder holder, final int position) {
        // Each branch sets the button's visibility explicitly, because a recycled holder keeps the
        // previous item's visibility and listener. "update" and "subscribe" show the button, and
        // every other action type hides it.
        final NotificationItem notificationItem = resultList.get(position);

        if (notificationItem.getContent().getAction().getType().equals("update")) {
            setActionUpdate(holder, notificationItem);
        } else if (notificationItem.getContent().getAction().getType().equals("subscribe")) {
            setActionSubscribe(holder);
        } else {
            setActionNone(holder);
        }

        holder.btnCloseNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the item at the position given at bind time. notifyDataSetChanged then
                // rebinds every card with its new position.
                resultList.remove(position);
                if (resultList.size() > 0) {
                    notifyDataSetChanged();
                } else {
                    // Removing the last card closes the whole notification screen.
                    closeNotifications();
                }
            }
        });

        // String.valueOf turns a null title or message into the text "null" instead of throwing.
        holder.tvNotificationTitle.setText(String.valueOf(notificationItem.getContent().getTitle()));
        holder.tvNotificationMessage.setText(String.valueOf(notificationItem.getContent().getMessage()));
    }

    private void closeNotifications() {
        activity.finish();
    }

    private void setActionNone(CustomViewHolder holder) {
        holder.btnAction.setVisibility(View.GONE);
    }

    private void setActionSubscribe(CustomViewHolder holder) {
        holder.btnAction.setVisibility(View.VISIBLE);
        holder.btnAction.setText("Subscribe Now");
        holder.btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subscribe only shows a short toast; no screen is opened.
                Toast.makeText(activity, "Subscribe for Long Validity", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setActionUpdate(CustomViewHolder holder, final NotificationItem notification) {
        holder.btnAction.setVisibility(View.VISIBLE);
        holder.btnAction.setText("Update Now");
        holder.btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, InAppUpdateActivity.class);
                // The extra is added only for a non-null URL, so the update screen sees no APK_URL
                // extra at all when the URL is missing.
                if (notification.getContent().getAction().getActionURL() != null) {
                    intent.putExtra(APK_URL, notification.getContent().getAction().getActionURL());
                }
                activity.startActivity(intent);
                // Finishing after the start leaves the update screen in place of the notification
                // screen.
                activity.finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Follows the list size, so it drops as cards are closed.
        return resultList.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
