/*
 * Entry screen that decides whether the user goes straight to ExecutorActivity or through login or
 * a rewarded ad first. On create it loads a rewarded ad and fetches remote config for the support
 * button. If opened by a VIEW link carrying a "key" parameter, it passes that key to
 * LoginActivity. It then checks the stored key authentication and either opens the main screen or
 * launches LoginActivity. Results from LoginActivity (request code 100) and WatchAdsActivity
 * (AD_REWARD) return through onActivityResult. There they either reach openMainActivity, which
 * schedules a job through Helper before starting ExecutorActivity and finishing, or reveal the
 * purchase screen.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mitavio.helper.Handler;
import com.mitavio.helper.Utils;
import com.mitavio.widget.MitavioLoader;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;

public class LaunchActivity extends Activity implements View.OnClickListener {
    static final String TAG = "Launcher Activity";
    /**
     * Request code for WatchAdsActivity; a result code of 402 from that activity opens the main
     * screen with the "rewarded_activation" tag.
     */
    public static final int AD_REWARD = 101;
    Context mContext;
    ImageButton btnSupport ;
    Button btnEnterSecretKey, btnWatchAd;
    MitavioLoader mitavioLoader;
    RelativeLayout lytHelp;
    TextView tvLabelOr;
    String whatsappSupportContact = null;
    SharedPreferences preferences;
    Storage storage;
    public static final String MODE = "mode";
    /**
     * Static listener shared by setupAd and setAdCallback: setupAd attaches whatever is stored
     * here to each newly loaded ad, and setAdCallback replaces it on the current ad too.
     */
    private static RewardedVideoAdListener adCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().hide();
        setContentView(R.layout.activity_purchase_subscription);
        mContext = this;
        // Same "AUTH" preferences file that isKeyAuthenticated reads.
        preferences = getSharedPreferences("AUTH", 0);
        storage = new Storage(mContext);
        mitavioLoader = new MitavioLoader(this);
        setupAd(this);
        Utils.fetchFCMToken(this);
        setupSupport();

        try{
            Intent intent = getIntent();
            String action = intent.getAction();
            // Only a VIEW intent is treated as a key link; a missing data URI or key parameter
            // throws inside this try, is only printed, and startup continues.
            if(Intent.ACTION_VIEW.equals(action)){
                Uri uri = intent.getData();
                String secretKey = uri.getQueryParameter("key");
                if(!secretKey.isEmpty()){
                    activateWithKey(secretKey);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        btnEnterSecretKey = findViewById(R.id.btn_enter_secret_key);
        btnEnterSecretKey.setOnClickListener(this);
        btnWatchAd = findViewById(R.id.btn_buy_rewarded_credit);
        btnWatchAd.setOnClickListener(this);
        tvLabelOr = findViewById(R.id.tv_label_OR);
        validateLicense();

    }

     /**
      * A valid stored key sets key auth mode and opens the main screen, with the stored key as the
      * job tag; otherwise the login screen is launched.
      */
     private void validateLicense(){
        if(isKeyAuthenticated(mContext)){
            storage.setAuthMode(AuthMonitor.AUTH_MODE_KEY);
            openMainActivity(storage.secretKey());
        }else {
             launchLoginActivity();
        }
    }

    private void setupSupport(){
        btnSupport = findViewById(R.id.btn_support);
        lytHelp = findViewById(R.id.lyt_help);
        // This callback runs when the fetch completes, and the task's success is not checked;
        // activateFetched applies fetched values before the contact and widget flag are read.
        Configuration.fetchConfig(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                final FirebaseRemoteConfig remoteConfig = Configuration.getRemoteConfig();
                remoteConfig.activateFetched();
                whatsappSupportContact = remoteConfig.getString(Configuration.WHATSAPP_SUPPORT_CONTACT);
                Utils.runOnUi(new Handler() {
                    @Override
                    public void action() {
                        if(remoteConfig.getBoolean(Configuration.SUPPORT_WIDGET_ON_MAIN)){
                            lytHelp.setVisibility(View.VISIBLE);
                        }else{
                            lytHelp.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

        btnSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays null until the config callback fills it, so clicks made before then do
                // nothing.
                if (whatsappSupportContact != null){
                    String url = "https://wa.me/"+whatsappSupportContact;
                    Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
                    whatsappIntent.setData(Uri.parse(url));
                    startActivity(whatsappIntent);
                }

            }
        });
    }

    private void activateWithKey(String secretKey) {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.putExtra("secret_key",secretKey);
        startActivityForResult(loginIntent,100);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // LoginActivity reports success as 200 or 202. Any other code shows the purchase screen,
        // from which login or a rewarded ad can be chosen.
        if(requestCode == 100){
            if (resultCode == 200 || resultCode == 202){
                openMainActivity(storage.secretKey());
            }else{
                setPurchaseScreen(false);
            }
        }
        // Only 402 counts as an earned reward; any other result from the ad screen leaves this
        // screen unchanged.
        if(requestCode == AD_REWARD){
            if(resultCode == 402){
                openMainActivity("rewarded_activation");
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Hides the loader so it does not outlive this activity.
        mitavioLoader.hideLoading();
    }

    /**
     * True hides the purchase layout. False activates remote config and, on the UI thread, shows
     * the layout with a slide-up animation, revealing the key button and "OR" label only when key
     * activation is enabled in config.
     */
    void setPurchaseScreen(boolean status){
        final View mSubscriptionLayout = findViewById(R.id.screen_main);
        if(status){
            mSubscriptionLayout.setVisibility(View.GONE);
        }else {
            FirebaseRemoteConfig remoteConfig = Configuration.getRemoteConfig();
            remoteConfig.activateFetched();

                Utils.runOnUi(new Handler(){

                    @Override
                    public void action() {
                        if(remoteConfig.getBoolean(Configuration.ACTIVATION_BY_KEY_ENABLED)){
                            findViewById(R.id.btn_enter_secret_key).setVisibility(View.VISIBLE);
                            findViewById(R.id.tv_label_OR).setVisibility(View.VISIBLE);
                        }

                        mSubscriptionLayout.setVisibility(View.VISIBLE);
                        mSubscriptionLayout.startAnimation( AnimationUtils.loadAnimation(mContext, R.anim.slide_bottum_up));
                    }
                });

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // secret code activation
            case R.id.btn_enter_secret_key:
                launchLoginActivity();
                break;

            case R.id.btn_buy_rewarded_credit:
                launchAdsActivity();

                break;
        }
    }

    private void launchAdsActivity(){
        Intent intent = new Intent(LaunchActivity.this,WatchAdsActivity.class);
        startActivityForResult(intent, AD_REWARD);
    }

    private void launchLoginActivity(){
        Intent loginIntent = new Intent(LaunchActivity.this, LoginActivity.class);
        startActivityForResult(loginIntent, 100);
    }

    /**
     * Scheduling errors are logged and ignored so the main screen still opens. The tag is either
     * the stored secret key or "rewarded_activation", and finish keeps Back from returning to this
     * screen.
     */
    private void openMainActivity(String tag){
        Context context = LaunchActivity.this;
        try{
            Helper.scheduleJob(context,tag);
        }catch (Exception e){
            e.printStackTrace();
            Log.e("LauncherActivity", "Scheduler", e);
        }

        Intent mainActivity = new Intent(mContext, ExecutorActivity.class);
        startActivity(mainActivity);
        finish();
    }

    /**
     * True only when the flag is set and the current time is not past "end_time", inclusive; for
     * example, flag true with no stored end_time reads 0 and gives false.
     */
    public boolean isKeyAuthenticated(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AUTH", 0);
        boolean isAuthenticated = preferences.getBoolean("is_authenticated", false);
        if (isAuthenticated) {
            long endTime = preferences.getLong("end_time", 0);
            return System.currentTimeMillis() <= endTime;
        }
        return isAuthenticated;
    }

    /**
     * Compares the current time against the stored rewarded expiry, strictly before it.
     */
    private boolean havingRewardedValidity(){
        Storage storage = new Storage(mContext);
        return System.currentTimeMillis() < storage.getRewardedValidity();
    }

    /**
     * Initialises ads with the rewarded unit id, loads a video ad with the stored listener, and
     * hands the instance to WatchAdsActivity, which holds it for later display.
     */
    public static void setupAd(Context context){
        MobileAds.initialize(context, WatchAdsActivity.adUnit());
        RewardedVideoAd mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        mRewardedVideoAd.setRewardedVideoAdListener(adCallback);
        mRewardedVideoAd.loadAd(WatchAdsActivity.adUnit(),
                new AdRequest.Builder().build());
        WatchAdsActivity.setRewardedAd(mRewardedVideoAd);
    }

    /**
     * Stores the listener for future setupAd loads and also applies it to the ad instance
     * WatchAdsActivity currently holds.
     */
    public static void setAdCallback(RewardedVideoAdListener adCallback) {
        LaunchActivity.adCallback = adCallback;
        WatchAdsActivity.getRewardedAd().setRewardedVideoAdListener(LaunchActivity.adCallback);
    }
}
