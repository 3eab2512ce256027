/*
 * Shows a rewarded video ad and turns watching it into time-limited ad-based authorization kept in
 * Storage. onCreate installs a listener, passes it to LaunchActivity, and either shows an already
 * loaded ad or waits up to 15 seconds, after which a timer grants 30 minutes anyway and returns.
 * Reward callbacks extend the stored validity by 30, 60 or 90 minutes depending on whether the
 * user left the app through the ad, refresh a countdown display, and return with result 402 while
 * validity remains. Static fields hold the ad, listener, loader and flags shared between the
 * listener and the instance methods.
 */
package de.blinkt.openvpn.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.mitavio.widget.MitavioLoader;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class WatchAdsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Result sent back only while the stored rewarded validity lies in the future.
     */
    public static final int AD_REWARD_PASSED = 402;
    /**
     * 1000 * 60 * 30 = 1,800,000 milliseconds.
     */
    public static final int THIRTY_MINS = 1000 * 60 * 30;
    /**
     * In seconds; multiplied by 1000 when the fallback timer is scheduled.
     */
    public static final int MAX_SEC_TO_LOAD_AD = 15;
    static Activity mActivity;
    private static RewardedVideoAd videoAd;
    Timer adLoadFailed;
    TextView tvRemainingValidityValue;
    Button btnWatchAd;
    CardView cvRewardStatus;
    LinearLayout lytRemainingValidity;
    Storage storage;
    CountDownTimer cTimer = null;
    Animation slideBottomUp;
    Animation tvScaleGrow;
    Animation imgScaleGrowAnimation;
    ImageView imgRewarded;
    TextView tvRewardedMessage;
    RewardedAdCallback adCallback;
    /**
     * Reset on every ad load; rewarded and adOpened together decide how much time a reward grants.
     */
    private static boolean rewarded;
    private static boolean clickRewarded;
    private static boolean adOpened;

    static RewardedVideoAdListener videoAdListener;
    static MitavioLoader mitavioLoader;
    /**
     * Whether a newly loaded ad is shown automatically; cleared after a reward or when the user
     * backs out.
     */
    static boolean loadAd;


    @Override
    public void onBackPressed() {
        // Backing out prepares the next ad through LaunchActivity, returns (with 402 if validity
        // remains) and stops the countdown and any automatic showing.
        LaunchActivity.setupAd(this);
        returnToLauncherActivity();
        cancelTimer();
        loadAd = false;
        super.onBackPressed();
    }

    public static void setRewardedAd(RewardedVideoAd videoAd) {
        WatchAdsActivity.videoAd = videoAd;
    }

    public static RewardedVideoAd getRewardedAd() {
        return videoAd;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_ads_activity);
        mActivity = this;
        storage = new Storage(this);
        mitavioLoader = new MitavioLoader(mActivity);
        tvRemainingValidityValue = findViewById(R.id.tv_validity);
        lytRemainingValidity = findViewById(R.id.lyt_remaining_validity);
        btnWatchAd = findViewById(R.id.btn_watch_ad);
        btnWatchAd.setOnClickListener(this);
        findViewById(R.id.launch).setOnClickListener(this);
        setUpRewardStatus();
        slideBottomUp = AnimationUtils.loadAnimation(this, R.anim.slide_bottum_up);
        loadAd = true;
        createVideoAdCallBack(videoAd);
        LaunchActivity.setAdCallback(videoAdListener);
        // videoAd must already be set through setRewardedAd before this activity starts, since
        // isLoaded is called on it directly.
        if (videoAd.isLoaded()) {
            loadAd = false;
            videoAd.show();
        } else {
            // If the ad is not ready, the fallback timer starts and the loader stays up until
            // onRewardedVideoAdLoaded cancels the timer and shows the ad.
            handleAdLoadFailure();
            mitavioLoader.showLoading("Please Wait Loading Advertisement");
        }
    }

    private void handleAdLoadFailure() {
        TimerTask adFailed = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread after 15 seconds and grants 30 minutes even
                // though no ad was watched.
                updateAuthStatusAndValidity(THIRTY_MINS);
                returnToLauncherActivity();
            }
        };
        adLoadFailed = new Timer();
        adLoadFailed.schedule(adFailed, MAX_SEC_TO_LOAD_AD * 1000);
    }

    private void setUpRewardStatus() {
        cvRewardStatus = findViewById(R.id.cv_reward_status);
    }


    /**
     * Creates and loads a fresh rewarded ad with the current listener, starts the 15-second
     * fallback and stores the ad in the static field.
     */
    public RewardedVideoAd createAndLoadRewardedAd(String adUnit) {
        mitavioLoader.showLoading("Please Wait Loading Advertisement");
        handleAdLoadFailure();
        MobileAds.initialize(this, adUnit());
        RewardedVideoAd videoAd = MobileAds.getRewardedVideoAdInstance(this);
        videoAd.setRewardedVideoAdListener(videoAdListener);
        videoAd.loadAd(adUnit(), new AdRequest.Builder().build());
        setRewardedAd(videoAd);
        loadAd = true;
        return videoAd;
    }



    private void createVideoAdCallBack(RewardedVideoAd videoAd) {
        videoAdListener = new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                // A new load starts a new viewing, so flags from an earlier ad must not carry
                // over.
                adOpened = false;
                rewarded = false;
                clickRewarded = false;

                // Cancels the fallback so it cannot grant time once the ad has loaded.
                if (adLoadFailed != null)
                    adLoadFailed.cancel();

                if (loadAd) {
                    mitavioLoader.hideLoading();
                    videoAd.show();
                }
            }

            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdClosed() {
                showRewardStatus();
            }


            @Override
            public void onRewarded(RewardItem rewardItem) {
                // After leaving the app through the ad the reward is 5,400,000 ms (90 minutes);
                // otherwise 1,800,000 ms.
                long validity = adOpened ? THIRTY_MINS * 3 : THIRTY_MINS;
                updateAuthStatusAndValidity(validity);
                updateValidityDisplay();
                rewarded = true;
                loadAd = false;
                LaunchActivity.setupAd(WatchAdsActivity.this);
                // After a normal reward the activity stays so that onRewardedVideoAdClosed can
                // show the status card.
                if (adOpened) returnToLauncherActivity();
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                adOpened = true;
                // Leaving the app after the reward adds 60 minutes; leaving before it only sets
                // adOpened, so the later reward grants 90.
                if (rewarded) {
                    updateAuthStatusAndValidity(THIRTY_MINS * 2);
                    updateValidityDisplay();
                    returnToLauncherActivity();
                }
            }


            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        };
    }

    private void showRewardStatus() {
        updateValidityDisplay();
        cvRewardStatus.setVisibility(View.VISIBLE);
        cvRewardStatus.startAnimation(slideBottomUp);
    }

    @Override
    protected void onDestroy() {
        cancelTimer();
        mitavioLoader.hideLoading();
        if (videoAd != null) {
            videoAd.destroy(this);
        }
        super.onDestroy();

    }

    @Override
    public void onResume() {
        if(videoAd!=null) {
            videoAd.resume(this);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if(videoAd!=null) {
            videoAd.pause(this);
        }
        super.onPause();
    }

    private void returnToLauncherActivity() {
        // Without remaining validity no result is set, so the caller gets the default
        // RESULT_CANCELED.
        if (havingRewardedValidity())
            setResult(AD_REWARD_PASSED);
        finish();
    }

    private boolean havingRewardedValidity() {
        return System.currentTimeMillis() < storage.getRewardedValidity();
    }

    private void updateValidityDisplay() {
        tvRemainingValidityValue.setText(getRewardedValidityForDisplay());
        // Less than 100 ms left, including an expired, negative value, counts as incomplete: the
        // launch button and click hints are hidden.
        boolean incomplete = storage.getRewardedValidity()-System.currentTimeMillis()<100;
        if(incomplete){
           findViewById(R.id.incomplete).setVisibility(View.VISIBLE);
           findViewById(R.id.launch).setVisibility(View.GONE);
            findViewById(R.id.click_english).setVisibility(View.GONE);
            findViewById(R.id.click_hindi).setVisibility(View.GONE);
            findViewById(R.id.click_arabic).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.incomplete).setVisibility(View.GONE);
            Button button = findViewById(R.id.launch);
            button.setEnabled(true);
            button.setVisibility(View.VISIBLE);
            findViewById(R.id.click_english).setVisibility(View.VISIBLE);
            findViewById(R.id.click_hindi).setVisibility(View.VISIBLE);
            findViewById(R.id.click_arabic).setVisibility(View.VISIBLE);

        }

        // Each refresh restarts the countdown from the current stored expiry.
        startCountDown();
        
    }

    public static String adUnit(){
        return "ca-app-pub-0000000000000000/0000000000";
    }

    @SuppressLint("DefaultLocale")
    private String getRewardedValidityForDisplay() {
        // For example 5,430,000 ms remaining is 5,430 seconds and shows as 01:30:30.
        long remainingTimeInMilliSeconds = storage.getRewardedValidity() - System.currentTimeMillis();
        return String.format(Locale.getDefault(), "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(remainingTimeInMilliSeconds),
                TimeUnit.MILLISECONDS.toMinutes(remainingTimeInMilliSeconds) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(remainingTimeInMilliSeconds) % TimeUnit.MINUTES.toSeconds(1));

    }

    private void updateAuthStatusAndValidity(long validity) {
        storage.setAuthMode(AuthMonitor.AUTH_MODE_ADS);
        // Time is added to the current expiry while it is still valid, otherwise counted from now;
        // 10 minutes left plus 30 gives 40, while an expired validity gives now plus 30.
        if(havingRewardedValidity()) {
            storage.setRewardedValidity(storage.getRewardedValidity() + validity);
        } else {
            storage.setRewardedValidity(System.currentTimeMillis() + validity);
        }
    }

    void startCountDown() {
        cancelTimer();
        // Ticks once per second over the remaining time, and onFinish clears the text at expiry.
        cTimer = new CountDownTimer((storage.getRewardedValidity() - System.currentTimeMillis()), 1000) {
            public void onTick(long millisUntilFinished) {
                tvRemainingValidityValue.setText(getRewardedValidityForDisplay());
            }

            public void onFinish() {
                tvRemainingValidityValue.setText("");
            }
        }.start();
    }
    
    void cancelTimer() {
        // Only cancels; the reference stays, so repeated calls are harmless.
        if (cTimer != null)
            cTimer.cancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.launch:
                returnToLauncherActivity();
                break;

            case R.id.btn_watch_ad:
                // Sets loadAd first so the new ad is shown as soon as the listener reports it
                // loaded.
                loadAd = true;
                videoAd = createAndLoadRewardedAd(adUnit());
                break;
        }
    }
}
