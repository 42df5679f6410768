/*
 * Lets a logged-in user watch rewarded video ads to earn coins. On creation it shows the stored
 * balance and, when online, asks WatchCountTask for the user's watch count; an ad is loaded only
 * while that count is below 4. showRewardedVideo plays a loaded ad after checks for login,
 * connection and loading. The reward callback asks RewardCoinsTask to grant coins and refreshes
 * the balance from preferences on success. loadingInProgress, guarded by lock, is set when a load
 * starts and cleared when the ad loads or fails.
 */
package com.dravenex.dubstepdrumpadsguru;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dravenex.dubstepdrumpadsguru.tasks.RewardCoinsTask;
import com.dravenex.dubstepdrumpadsguru.tasks.WatchCountTask;
import com.dravenex.dubstepdrumpadsguru.util.ConnectionDetector;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class EarnCoinsActivity extends Activity
        implements RewardedVideoAdListener {
    SharedPreferences prefs;
    String userHash;
    ConnectionDetector connectionDetector;
    Context appContext;
    Button backButton;
    TextView coinsText;
    private boolean loadingInProgress;
    private RewardedVideoAd rewardAd;
    private final String successCode = "1";
    /**
     * Parsed to an int and compared against the server's watch count.
     */
    private final String watchLimit = "4";

    private void grantCoins(String userHash) {
        new RewardCoinsTask(appContext, userHash) {
            @Override
            protected void onPostExecute(String grantResult) {
                // On "1", the label is reloaded from the coin_amount preference, which this class
                // never writes itself.
                if (grantResult.equals(successCode)) {
                    Toast.makeText(appContext, getString(R.string.earn_coins_success), Toast.LENGTH_SHORT).show();
                    coinsText.setText(prefs.getString("coin_amount", "0"));
                } else {
                    Toast.makeText(appContext, getString(R.string.earn_coins_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();

    }

    /**
     * For example, a count of "3" is below 4 and loads an ad, while "4" shows the limit toast. A
     * non-numeric or null result makes parseInt throw NumberFormatException, which is reported as
     * no video available.
     */
    private void checkWatchLimit(String userHash) {
        new WatchCountTask(appContext, userHash) {
            @Override
            protected void onPostExecute(String watchCountResult) {
                try {
                    int watchCount = Integer.parseInt(watchCountResult);
                    if (watchCount < Integer.parseInt(watchLimit)) {
                        loadRewardedVideo();
                    } else {
                        Toast.makeText(appContext, R.string.earn_coins_watch_limit_reached, Toast.LENGTH_LONG).show();
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Toast.makeText(EarnCoinsActivity.this, R.string.earn_coins_no_video_available, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();

    }


    private void loadRewardedVideo() {
        synchronized (lock) {
            // The flag is set before loadAd, so a tap during loading gets the loading toast rather
            // than no-video.
            loadingInProgress = true;
        }
        rewardAd.loadAd("ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build());
    }

    public void backToBuyCoinsMenu(View view) {
        Intent buyCoinsIntent = new Intent(this, BuyCoinsActivity.class);
        startActivity(buyCoinsIntent);
    }

    /**
     * The checks run in order: a stored hash other than "0", then a connection, then no load in
     * progress, then a loaded ad. Each failed check shows its own toast.
     */
    public void showRewardedVideo(View view) {
        if (!prefs.getString("userhash", "0").equals("0")) {
            if (connectionDetector.isConnected()) {
            if (loadingInProgress) {
                Toast.makeText(appContext, getString(R.string.earn_coins_loading_in_progress), Toast.LENGTH_SHORT).show();
            } else {
                if (rewardAd.isLoaded()) {
                    rewardAd.show();
                } else {
                    Toast.makeText(appContext, getString(R.string.earn_coins_no_video_available), Toast.LENGTH_SHORT).show();
                }
            }
        }else{
                Toast.makeText(appContext, getString(R.string.connection_detector_no_internet), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(appContext, getString(R.string.buy_coins_please_login), Toast.LENGTH_SHORT).show();
        }
    }

    private final Object lock = new Object();

    @Override
    public void onRewarded(RewardItem reward) {
        // Coins are granted as soon as the reward callback fires. The user hash passed is the one
        // read in initViews.
        grantCoins(userHash);
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        Log.d("dpg_debug", Integer.toString(errorCode));
        // Clearing the flag makes later taps report no video instead of loading in progress.
        synchronized (lock) {
            loadingInProgress = false;
        }
        Toast.makeText(this, R.string.earn_coins_no_video_available, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoAdLoaded() {
        synchronized (lock) {
            loadingInProgress = false;
        }
    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    void initViews() {
        // The listener is set before checkWatchLimit can start a load, so load callbacks reach
        // this activity.
        rewardAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardAd.setRewardedVideoAdListener(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        backButton = findViewById(R.id.earn_coins__back);
        coinsText = findViewById(R.id.text_coins_earn_acivity);
        userHash = prefs.getString("userhash", "nohash");
        appContext = this;
        connectionDetector = new ConnectionDetector(this);
        coinsText.setText(prefs.getString("coin_amount", "0"));
        if (connectionDetector.isConnected()) {
            checkWatchLimit(userHash);
        } else {
            Toast.makeText(appContext, R.string.connection_detector_no_internet, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earn_coins);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Detaching the listener stops ad callbacks from reaching this activity after it is
        // destroyed.
        rewardAd.setRewardedVideoAdListener(null);
        super.onDestroy();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
