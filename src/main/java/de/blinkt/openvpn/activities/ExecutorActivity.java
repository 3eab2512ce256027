/*
 * Runs the main VPN screen: a connect button, status text, live speed readouts, a network toggle
 * and support and log buttons, all driven by remote config values and VPN status callbacks. The
 * activity registers as a state, byte-count and remote-config listener and as two broadcast
 * receivers in onCreate, and unregisters the receivers and VPN listeners in onDestroy. VPN state
 * callbacks feed statusUpdation, which sets the button look, the status text and currentStatus; a
 * click then reads currentStatus to either start a connection or open the disconnect screen. In
 * ad-based auth mode a countdown tracks the rewarded validity and stops the VPN and clears
 * profiles when it runs out.
 */
package de.blinkt.openvpn.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mitavio.helper.Handler;
import com.mitavio.helper.Utils;
import com.mitavio.migration.RemoteConfigListener;
import com.mitavio.proxy.ProxyServer;
import com.mitavio.servers.ServerUpdation;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.MyFirebaseMessagingService;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.views.SliderNotificationManager;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ExecutorActivity extends FragmentActivity implements VpnStatus.StateListener, VpnStatus.ByteCountListener, RemoteConfigListener {
    /**
     * Set in onCreate so the static stopButtonTriggered and the internet check in statusUpdation
     * can reach the live screen; it stays null until the first onCreate.
     */
    private static ExecutorActivity executorActivity;
    private static int GREEN = Color.parseColor("#42f468");
    private static int YELLOW = Color.parseColor("#f9e902");
    /**
     * Decides what a button click does: only DISCONNECTED starts a connection, while CONNECTED or
     * CONNECTING opens the disconnect screen.
     */
    private STATUS currentStatus = STATUS.DISCONNECTED;
    private int oldButtonColor = 0;
    enum STATUS {
        DISCONNECTED,
        CONNECTED,
        CONNECTING,
    }

    /**
     * Last connection level seen, either from a VPN callback or set locally on a click; onResume
     * replays it so the button matches the VPN after the screen comes back.
     */
    private ConnectionStatus currentLevel;
    TextView tvUploadSpeed, tvUploadSpeedUnit, tvDownloadSpeed, tvDownloadSpeedUnit, tvServerTag;
    TextView tvAppVersion;
    ImageButton btnSupport;
    TextView tvHelpButton;
    RelativeLayout lytConnectionButton;
    Button imgBgConnectionButton;
    CardView cvBtnConnect;
    private Storage storage;
    CountDownTimer cTimer = null;
    Context mContext;
    TextView tvRemainingValidityValue;
    BroadcastReceiver vpnStatusReceiver;
    BroadcastReceiver internetStatusReceiver;
    ImageView imgLoadingIcon;
    String whatsappSupportContact = null;
    SliderNotificationManager sliderNotificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_view);
        mContext = this;
        storage = new Storage(this);
        // Remote config is set up first because setServerTag, setupLog and setupSupport below read
        // from Configuration.
        setupRemoteConfig();
        setServerTag();
        setAppVersion();
        setupNetworkToggle();
        setupButton();
        setupLog();
        setupSupport();
        setupVpnStatusReceiver();
        setInternetStatusReceiver();
        setupRefreshServer();
        initializeProfile();
        setUpSpeedWidgets();
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);
        executorActivity = this;
        checkMandatoryUpdate();
        setUpNotificationShutter();
        // Clears the user-triggered flag so a NOTCONNECTED state reported at startup shows as
        // disconnected rather than connecting.
        storage.setUserTriggeredConnection(false);
    }

    private void setInternetStatusReceiver() {
        internetStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra counts as false, so a broadcast without it is logged as lost
                // internet.
                boolean isConnected = intent.getBooleanExtra("internet_status", false);
                if(!isConnected) {
                    VpnStatus.logWarning("MITAVIO_LOG: no internet after connected VPN");
                    Crashlytics.log(3, "NO_INTERNET", "MITAVIO-LOG: no internet after connected VPN");
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcast_internet_status");
        registerReceiver(internetStatusReceiver, intentFilter);
    }

    private void setUpNotificationShutter() {
        sliderNotificationManager = new SliderNotificationManager(this);
        sliderNotificationManager.updateNotification(false);
    }

    private void checkMandatoryUpdate() {
        boolean isMandatoryUpdate = Utils.requireForceUpdate(storage.getMandatoryVersion());
        if(isMandatoryUpdate) {
            Intent inAppUpdateIntent = new Intent(mContext, InAppUpdateActivity.class);
            inAppUpdateIntent.putExtra("is_mandatory_update", true);
            startActivity(inAppUpdateIntent);
        }
    }

    private void setupVpnStatusReceiver() {
        vpnStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The status text comes as-is from the broadcast extra, so it may replace text
                // that statusUpdation has set.
                String vpnStatus = intent.getStringExtra("vpn_status");
                TextView tvVpnStatus = findViewById(R.id.vpnstatus);
                tvVpnStatus.setText(vpnStatus);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcast_vpn_status");
        registerReceiver(vpnStatusReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelTimer();
        // Each receiver registered in onCreate must be unregistered here; without this the
        // activity would leak them.
        unregisterReceiver(vpnStatusReceiver);
        unregisterReceiver(internetStatusReceiver);
        VpnStatus.removeStateListener(this);
        VpnStatus.removeByteCountListener(this);
    }

    private void setupSupport() {
        btnSupport = findViewById(R.id.btn_support);
        tvHelpButton = findViewById(R.id.tv_help_btn_label);

        Configuration.fetchConfig(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                FirebaseRemoteConfig remoteConfig = Configuration.getRemoteConfig();
                remoteConfig.activate();
                // The contact stays null until this fetch completes, so a tap on the support
                // button before then does nothing.
                whatsappSupportContact = remoteConfig.getString(Configuration.WHATSAPP_SUPPORT_CONTACT);
                Utils.runOnUi(new Handler() {
                    @Override
                    public void action() {
                        // Runs on the UI thread because the fetch callback may not; a false or
                        // missing flag hides both the button and its label.
                        boolean showSupportWidget = remoteConfig.getBoolean(Configuration.SUPPORT_WIDGET_ON_LOGIN);
                        if(showSupportWidget) {
                            btnSupport.setVisibility(View.VISIBLE);
                            tvHelpButton.setVisibility(View.VISIBLE);
                        } else {
                            btnSupport.setVisibility(View.GONE);
                            tvHelpButton.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        btnSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(whatsappSupportContact != null) {
                    String url = "https://wa.me/" + whatsappSupportContact;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            }
        });
    }

    private void setUpSpeedWidgets() {
        tvDownloadSpeed = findViewById(R.id.tv_download_speed);
        tvDownloadSpeedUnit = findViewById(R.id.tv_download_speed_unit);
        tvUploadSpeed = findViewById(R.id.tv_upload_speed);
        tvUploadSpeedUnit = findViewById(R.id.tv_upload_speed_unit);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Storage storage=new Storage(this);
        TextView remaining = findViewById(R.id.remaining);
        String days=MainActivity.calculateDays(this);
        // Three auth modes set the remaining text: subscription shows nothing, ad mode shows a
        // live countdown, and any other mode shows the day count from MainActivity.
        if(storage.getAuthMode()==AuthMonitor.AUTH_MODE_GOOGLE_PLAY_SUBSCRIPTION) {
            remaining.setText("");
        } else if(storage.getAuthMode()==AuthMonitor.AUTH_MODE_ADS) {
            remaining.setText(getRewardedValidityForDisplay());
            // The countdown starts before the expiry check, so an expired validity both starts the
            // timer and at once stops the VPN and returns to the launcher.
            startCountDown();
            if(storage.getRewardedValidity() < System.currentTimeMillis()) {
                stopVpnAndClearProfiles(mContext);
                openLauncherActivity();
            }
        } else {
            remaining.setText(" Validity " + days);
        }
        if(currentLevel != null) {
            // Replays the last known level so the button and status text catch up with states that
            // arrived while the screen was paused.
            statusUpdation(currentLevel);
        }
        checkMandatoryUpdate();
        sliderNotificationManager.updateNotification(false);
    }

    private void openLauncherActivity() {
        Intent launchActivity = new Intent(mContext, LaunchActivity.class);
        launchActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchActivity);
    }

    private void stopVpnAndClearProfiles(Context mContext) {
        MyFirebaseMessagingService.stopVpn(mContext);
        MyFirebaseMessagingService.removeProfile(mContext);
    }

    private String getRewardedValidityForDisplay() {
        // Remaining time is rewarded validity minus now; for example 3,723,000 ms gives 1 hour, 62
        // minutes mod 60 = 2, and 3,723 seconds mod 60 = 3, shown as 01:02:03. A past deadline
        // gives a negative count.
        long millis = new Storage(getApplicationContext()).getRewardedValidity() - System.currentTimeMillis();
        return String.format(Locale.getDefault(), "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
    }

    private void setupRemoteConfig() {
        // The listener is added before initialize so a value change raised during initialization
        // still reaches onValueChange.
        Configuration.addListener(this);
        Configuration.initialize();
    }

    private void setServerTag() {
        tvServerTag = findViewById(R.id.tv_server_tag);
        // Skipped while the config object is still null; onValueChange and startVpn call this
        // again once values arrive.
        if(Configuration.remoteConfig != null) {
            Utils.runOnUi(new Handler() {
                @Override
                public void action() {
                    tvServerTag.setText(Helper.doubleDecoder(Configuration.remoteConfig.getString(Configuration.SERVER_TAG)));
                }
            });
        }
    }

    private void setAppVersion() {
        tvAppVersion = findViewById(R.id.tv_app_version);
        Utils.runOnUi(new Handler() {
            @Override
            public void action() {
                tvAppVersion.setText(String.valueOf(6085));
            }
        });
    }

    private void setupRefreshServer() {
        ImageButton btnRefreshButton = findViewById(R.id.btn_refresh);
        btnRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateProfile();
            }
        });
    }

    private void initializeProfile() {
        ProfileManager pm = ProfileManager.getInstance(this);
        // Starts a server update only when no profile is stored, so the connect flow has a profile
        // to launch.
        if(pm.getProfiles() ==null || pm.getProfiles().isEmpty()) {
            updateProfile();
        }
    }

    private void updateProfile() {
        try {
            View view = findViewById(R.id.btn_refresh);
            // The refresh button is disabled before the update starts and is handed to
            // ServerUpdation, so repeat taps cannot start a second update.
            view.setEnabled(false);
            ServerUpdation serverUpdation = new ServerUpdation(this);
            serverUpdation.shouldUpdateProfile(true);
            // Any Throwable raised while starting the update is caught here and not rethrown.
            serverUpdation.triggerServerUpdation(view);
        } catch(Throwable t) {
        }
    }

    private void setupLog() {
        ImageButton btnLog = findViewById(R.id.btn_log);
        // The log button shows only when the remote flag "log_enable" is true; otherwise it is
        // hidden and has no click handler.
        boolean isLogEnabled = Configuration.getRemoteConfig().getBoolean("log_enable");
        if(isLogEnabled) {
            btnLog.setVisibility(View.VISIBLE);
            btnLog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ExecutorActivity.this, LogWindow.class);
                    startActivity(intent);
                }
            });
        } else {
            btnLog.setVisibility(View.GONE);
        }
    }

    private void setupButton() {
        lytConnectionButton = findViewById(R.id.lyt_btn_connection);
        imgBgConnectionButton = findViewById(R.id.img_bg_btn_connection);
        cvBtnConnect = findViewById(R.id.cv_container_btn_connect);
        // The layout and the background button share one handler, so a tap anywhere on the control
        // behaves the same.
        lytConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processConnectionClick();
            }
        });
        imgBgConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processConnectionClick();
            }
        });
    }

    private void processConnectionClick() {
        if(currentStatus == STATUS.DISCONNECTED) {
            imgBgConnectionButton.setText("    Connecting    ");
            showConnecting();
            // Sets the level to connecting before startVpn so that onResume replays the connecting
            // look if the screen pauses during the config fetch.
            currentLevel = ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
            // The flag makes a later NOTCONNECTED state show as connecting, not disconnected,
            // until the user disconnects.
            storage.setUserTriggeredConnection(true);

            startVpn();
        } else {
            storage.setUserTriggeredConnection(false);
            startActivity(new Intent(this, DisconnectVPN.class));
        }
    }

    private void setupNetworkToggle() {
        ToggleButton toggle = findViewById(R.id.tgle_network);
        // Any stored network value above zero restores the toggle as checked.
        toggle.setChecked(storage.getLastSelectedNetwork() > 0);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ProfileManager pm = ProfileManager.getInstance(ExecutorActivity.this);
                Collection<VpnProfile> vpnProfiles = pm.getProfiles();

                VpnProfile p = selectProfile(vpnProfiles);

                // When no profile name matches, the connected profile is left unchanged.
                if (p != null) VpnStatus.setConnectedVPNProfile(p.getUUIDString());
            }
        });
    }

    private void startVpn() {
        // A blocking overlay covers the config fetch and is dismissed in the callback if still
        // showing.
        final AlertDialog dialog = Helper.showOverlay(this, "Reloading the server", 10000);
        Configuration.fetchConfig(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                FirebaseRemoteConfig remoteConfig = Configuration.getRemoteConfig();
                // Fetched values are activated before being copied into Storage, so the proxy and
                // protocol settings below are the new ones.
                remoteConfig.activateFetched();
                Storage storage = new Storage(ExecutorActivity.this);
                storage.setStunnelServers(remoteConfig.getString(Configuration.SERVER_LIST));
                storage.setPort(String.valueOf(ProxyServer.PORT));
                storage.setCipher(remoteConfig.getString(Configuration.CIPHER));
                storage.setPadProxyPort(Configuration.remoteConfig.getLong(Configuration.PAD_PROXY_PORT));
                storage.setHttpSoTimeout((int) remoteConfig.getDouble(Configuration.HTTP_SO_TIMEOUT));
                storage.setMandatoryVersion(remoteConfig.getLong(Configuration.LAST_MANDATORY_VERSION));
                storage.setProtocol(remoteConfig.getString(Configuration.PROTOCOL));
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                setServerTag();
                ProfileManager pm = ProfileManager.getInstance(ExecutorActivity.this);
                Collection<VpnProfile> vpnProfiles = pm.getProfiles();
                // Takes the first stored profile; with none, a server update is started instead of
                // launching the VPN.
                VpnProfile p = vpnProfiles.isEmpty() ? null : vpnProfiles.iterator().next();

                if (p != null) {

                    Intent intent = new Intent(ExecutorActivity.this, LaunchVPN.class);
                    // LaunchVPN receives the profile by UUID under its shortcut extra key and
                    // starts the connection from there.
                    intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", p.getUUID().toString());
                    intent.setAction(Intent.ACTION_MAIN);
                    startActivity(intent);
                } else {
                    updateProfile();
                }
            }
        });
    }

    private VpnProfile selectProfile(Collection<VpnProfile> vpnProfiles) {
        ToggleButton toggle = findViewById(R.id.tgle_network);
        // Stores the toggle as 1 for checked and 0 for unchecked, matching the check in
        // setupNetworkToggle.
        storage.setLastSelectedNetwork(toggle.isChecked() ? 1 : 0);
        String profileName = toggle.isChecked() ? "du" : "etisalat";
        // Checked picks the first name and unchecked the second; the second is then cut to the
        // shorter substring that the profile search below looks for.
        profileName = profileName.toLowerCase().contains("eti") ? "eti" : "du";
        VpnProfile profile = null;
        // Case-insensitive substring match on profile names; the first match in collection order
        // wins, and null is returned when none match.
        for (VpnProfile p : vpnProfiles) {
            if (p.getName().toLowerCase().contains(profileName)) {
                profile = p;
                break;
            }
        }
        return profile;
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, final ConnectionStatus level) {
        try {
            // The UI update is posted to the UI thread, while currentLevel is set at once on the
            // calling thread so onResume can replay it.
            Utils.runOnUi(new Handler() {
                @Override
                public void action() {
                    statusUpdation(level);
                }
            });
        } catch (Throwable t) {
        }
        currentLevel = level;
    }

    private void setConnectButton(STATUS status) {
        // Each status sets both the label and the card look; only the disconnected case also
        // zeroes the speed readouts.
        if (status == STATUS.CONNECTED) {
            imgBgConnectionButton.setText("   Disconnect   ");
            showConnected();
        } else if (status == STATUS.CONNECTING) {
            imgBgConnectionButton.setText("   Connecting   ");
            showConnecting();
        } else {
            showDefault();
            resetSpeedWidget();
            imgBgConnectionButton.setText("   Connect   ");
        }
    }

    private void resetSpeedWidget() {
        tvDownloadSpeed.setText(String.valueOf(0.0));
        tvUploadSpeed.setText(String.valueOf(0.0));
    }

    /**
     * Called from outside the activity when the VPN is stopped; it forces the not-connected level
     * and redraws at once.
     */
    public static void stopButtonTriggered() {
        if(executorActivity == null) return;
        executorActivity.currentLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
        executorActivity.statusUpdation(executorActivity.currentLevel);
    }

    private void statusUpdation(final ConnectionStatus level){
        // CONNECTED also starts an internet reachability check against the remote list of sample
        // files, whose result returns as the internet status broadcast.
        if (level==ConnectionStatus.LEVEL_CONNECTED) {
            setConnectButton(STATUS.CONNECTED);
            TextView status = findViewById(R.id.vpnstatus);
            status.setText("Connected successfully.");
            currentStatus = STATUS.CONNECTED;
            new Utils().checkInternetAccess(executorActivity, Configuration.getRemoteConfig().getString(Configuration.INTERNET_CHECK_SAMPLE_FILES));
        } else if( level==ConnectionStatus.LEVEL_NONETWORK) {
            setConnectButton(STATUS.DISCONNECTED);
            TextView status = findViewById(R.id.vpnstatus);
            status.setText("NO INTERNT. Please check your intenet connection");
            currentStatus = STATUS.DISCONNECTED;
        } else if(level==ConnectionStatus.LEVEL_NOTCONNECTED && storage.isUserTriggeredConnection()) {
            setConnectButton(STATUS.CONNECTING);
            TextView status = findViewById(R.id.vpnstatus);
            status.setText("STATUS: " + level.toString());
            currentStatus = STATUS.CONNECTING;
            executorActivity.currentLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
        } else if(level==ConnectionStatus.LEVEL_NOTCONNECTED) {
            setConnectButton(STATUS.DISCONNECTED);
            TextView status = findViewById(R.id.vpnstatus);
            status.setText("Not connected to the server");
            currentStatus = STATUS.DISCONNECTED;
            setConnectButton(STATUS.DISCONNECTED);
            executorActivity.currentLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
        } else if(level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET) {
            setConnectButton(STATUS.CONNECTING);
        } else {
            setConnectButton(STATUS.CONNECTING);
            TextView status = findViewById(R.id.vpnstatus);
            status.setText("STATUS: " + level.toString());
            currentStatus = STATUS.CONNECTING;
        }
    }

    @Override
    public void setConnectedVPN(String uuid) {
        System.out.println("connected triggered");
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, final long diffOut) {
        // The per-interval byte deltas are halved before being turned into a speed.
        NetworkSpeed downloadSpeed = getSpeedFromByte(diffIn / 2);
        NetworkSpeed uploadSpeed = getSpeedFromByte(diffOut / 2);

        Utils.runOnUi(new Handler() {
            @Override
            public void action() {
                // Locale.US keeps a dot as the decimal separator whatever the device locale.
                tvDownloadSpeed.setText(String.format(Locale.US, "%.2f", downloadSpeed.getSpeedValue()));
                tvDownloadSpeedUnit.setText(downloadSpeed.getSpeedUnit());
                tvUploadSpeed.setText(String.format(Locale.US,"%.2f", uploadSpeed.getSpeedValue()));
                tvUploadSpeedUnit.setText(uploadSpeed.getSpeedUnit());
            }
        });
    }

    /**
     * Holds a scaled speed value and its unit label as returned by getSpeedFromByte.
     */
    private class NetworkSpeed {
        float speedValue;
        String speedUnit;
        public NetworkSpeed(float speedValue, String speedUnit) {
            this.speedValue = speedValue;
            this.speedUnit = speedUnit;
        }

        public float getSpeedValue() {
            return speedValue;
        }

        public void setSpeedValue(float speedValue) {
            this.speedValue = speedValue;
        }

        public String getSpeedUnit() {
            return speedUnit;
        }

        public void setSpeedUnit(String speedUnit) {
            this.speedUnit = speedUnit;
        }
    }

    /**
     * Converts bytes to bits and picks the unit by the base-1024 logarithm. For example, 2,048
     * bytes give 16,384 bits, log base 1024 is about 1.4, so group 1 and 16,384 / 1024 = 16.0
     * kbps.
     */
    public NetworkSpeed getSpeedFromByte(long bytes) {
        double bits = bytes * 8L;
        // For zero bytes the log is negative infinity, which casts to Integer.MIN_VALUE and is
        // clamped to group 0, giving 0.0 bps.
        double log = Math.log(bits);
        double logBase = Math.log(1024);

        // Pick the largest 1024-based unit, capped at Gbps
        int digitGroups = Math.max(0, Math.min((int) (log / logBase), 3));
        double divisor = Math.pow(1024.0D, digitGroups);
        String prefix;
        switch(digitGroups) {
            case 1: prefix = "kbps"; break;
            case 2: prefix = "Mbps"; break;
            case 3: prefix = "Gbps"; break;
            case 0: prefix = "bps"; break;
            default: prefix = "Gbps"; break;
        }
        return new NetworkSpeed((float)(bits / divisor), prefix);
    }

    private void showConnecting() {
        FrameLayout.LayoutParams relparams = (FrameLayout.LayoutParams) lytConnectionButton.getLayoutParams();
        // Connecting and connected add 7 pixels of top and bottom margin; the default state
        // removes them, so the button changes size with the state.
        relparams.setMargins(0, 7, 0, 7);
        lytConnectionButton.setLayoutParams( relparams );
        cvBtnConnect.setCardBackgroundColor(getResources().getColor(R.color.Yellow));
    }

    private void showConnected() {
        FrameLayout.LayoutParams relparams = (FrameLayout.LayoutParams) lytConnectionButton.getLayoutParams();
        relparams.setMargins(0, 7, 0, 7);
        lytConnectionButton.setLayoutParams( relparams );
        cvBtnConnect.setCardBackgroundColor(getResources().getColor(R.color.DodgerBlue));
    }

    private void showDefault() {
        FrameLayout.LayoutParams relparams = (FrameLayout.LayoutParams) lytConnectionButton.getLayoutParams();
        relparams.setMargins(0, 0, 0, 0);
        lytConnectionButton.setLayoutParams( relparams );
        cvBtnConnect.setCardBackgroundColor(getResources().getColor(R.color.bg_dark));
    }

    @Override
    public void onValueChange() {
        setServerTag();
        // Re-reads the mandatory version on every config change so that the next
        // checkMandatoryUpdate, in onResume, uses the latest value.
        storage.setMandatoryVersion(Configuration.remoteConfig.getLong(Configuration.LAST_MANDATORY_VERSION));
        sliderNotificationManager.updateNotification(false);
    }

    void startCountDown() {
        // Any running timer is cancelled first so that only one countdown updates the text at a
        // time.
        cancelTimer();
        tvRemainingValidityValue = findViewById(R.id.remaining);
        // Runs for the time left until the rewarded deadline and ticks once per second, refreshing
        // the text from the stored deadline on each tick.
        cTimer = new CountDownTimer(storage.getRewardedValidity() - System.currentTimeMillis(), 1000) {
            @Override
            public void onTick(long millis) {
                tvRemainingValidityValue.setText(getRewardedValidityForDisplay() + "\n REMAINING VALIDITY");
            }

            @Override
            public void onFinish() {
                tvRemainingValidityValue.setText("Your Validity Expired");
                // When the countdown finishes the VPN is stopped, its profiles are removed and
                // this screen closes.
                stopVpnAndClearProfiles(mContext);
                finish();
            }
        };
        cTimer.start();
    }

    void cancelTimer() {
        // cTimer is null until the first countdown, so the null check lets onDestroy call this in
        // any auth mode.
        if(cTimer!=null)
            cTimer.cancel();
    }
}
