/*
 * Shows a shop list of four coin packs, a sign-in row and an earn-coins row, and runs in-app
 * purchases for the packs. onCreate loads the stored account and balance, builds the row arrays
 * according to whether an account is stored, then sets up Google sign-in and the billing helper.
 * Once billing setup succeeds, it registers for purchase-update broadcasts and queries the
 * inventory, consuming at most one owned pack per query. A finished purchase with a matching
 * payload goes to the server for verification. A sign-in that the server confirms is saved to
 * preferences and restarts the activity. onDestroy nulls the helper, and each billing listener
 * checks for that so it stops after teardown.
 */
package com.dravenex.dubstepdrumpadsguru.old;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravenex.dubstepdrumpadsguru.adapters.ShopAdapter;
import com.dravenex.dubstepdrumpadsguru.tasks.VerifyAccountTask;
import app.sync.BalanceTask;
import com.dravenex.dubstepdrumpadsguru.tasks.VerifyPurchaseTask;
import com.dravenex.dubstepdrumpadsguru.util.ConnectionDetector;
import com.dravenex.dubstepdrumpadsguru.util.BillingReceiver;
import com.dravenex.dubstepdrumpadsguru.util.BillingHelper;
import com.dravenex.dubstepdrumpadsguru.util.BillingResult;
import com.dravenex.dubstepdrumpadsguru.util.Inventory;
import com.dravenex.dubstepdrumpadsguru.util.Purchase;

import com.dravenex.dubstepdrumpadsguru.R;
import com.dravenex.dubstepdrumpadsguru.main.MainActivity;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.concurrent.ExecutionException;

/**
 * Acts as the listener for billing broadcasts, API client connection failures and shop row taps,
 * so all three arrive in this one instance.
 */
public class BuyCoinsActivity
        extends FragmentActivity
        implements
        BillingReceiver.Listener,
        GoogleApiClient.OnConnectionFailedListener,
        ShopAdapter.ItemClickListener{

    /**
     * Set to this in initViews and used only as the Context for toasts and the verify task.
     */
    Context context;
    SharedPreferences prefs;
    TextView coinsText;
    Button backToMenuButton;

    /**
     * These five arrays and the price array run in parallel with six entries each, indexed by row
     * position. ShopAdapter receives them in that order, and onItemClick's positions 0 to 5 rely
     * on the same layout.
     */
    String[] coinLabels;
    String[] subtitles;
    String[] prefixes;
    String[] bonusAmounts;
    String[] prices;
    private RecyclerView recyclerView;
    /**
     * "0" means no account is stored. loadCoinBalance replaces it with the stored display name,
     * and setupItemLists and onItemClick branch on it.
     */
    private String accountName = "0";
    /**
     * Read in initViews with the default "nohash" and passed to server purchase verification.
     */
    private String userHash = "";
    private String coinAmount ="";

    private GoogleApiClient googleApiClient;
    /**
     * Identifies the sign-in result in onActivityResult; purchase requests use 10001 instead.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Sent with every purchase request and compared by isPurchaseValid, so a purchase whose
     * payload differs from this exact value is rejected.
     */
    private static final String DEVELOPER_PAYLOAD = "A5sOwDpFfp0VDwR1YS82SwR7yO2HWF6u4ZyjPJym";

    BillingHelper iabHelper;
    BillingReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buy_coins);

        // initViews must run first because loadCoinBalance reads prefs and writes coinsText, and
        // loadCoinBalance must precede setupItemLists because the accountName it sets chooses the
        // row set.
        initViews();
        loadCoinBalance();

        // Six icons, one per row, in the same order as the label arrays.
        Integer[] coinIcons = new Integer[]{
                R.drawable.buy_coins_100,
                R.drawable.buy_coins_200,
                R.drawable.buy_coins_400,
                R.drawable.buy_coins_800,
                R.drawable.icon_add,
                R.drawable.buy_coins_watch_video};

        setupItemLists();

        recyclerView = findViewById(R.id.buyCoinsRecyclerView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        ShopAdapter coinsAdapter = new ShopAdapter(coinIcons, coinLabels, prefixes, bonusAmounts, prices, subtitles);
        recyclerView.setAdapter(coinsAdapter);
        coinsAdapter.setItemClickListener(this);

        //get GoogleSignInOptions based on the default sign-in options
        GoogleSignInOptions.Builder signInOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        signInOptionsBuilder.requestEmail();
        GoogleSignInOptions signInOptions = signInOptionsBuilder.build();

        //building GoogleApiClient with GoogleSignInOptions
        GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(this);
        // Ties the client's connect and disconnect to this activity's lifecycle and routes
        // unresolved connection failures to onConnectionFailed.
        clientBuilder.enableAutoManage(this, this);
        clientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions);

        googleApiClient = clientBuilder.build();

        //billing: the application's public key
        String base64EncodedPublicKey;
        base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAh7mrGciLDpyU5lf/RlxKw67CRLTqI9zzqzBzd7MAqP/9OvT/GPCOSv7zqqpXNw6YlzM55GL+DWd1g1bVPgAqdI5GVZUME4nMzQb/o5GxenDaGTOWdGdYrLbmDZzvI6q37Zzz4ChGqXaw4vr4mbtchhUtdOCS61o7wk0U4l8px0og8cCXeVgR2DX+vYCYPkUqT2lGaq2LfEU9nicXyUkAZmR8Nm+z2/vmKpjl7PQnW/7mzNo2F1hcEe8HYsNyQagOtFQkXamSmQsANk1US1G39cF/dgHxNZXXrQYUfWI1tV5HHqTE9JQVa92IFvBiYnCT1S047U26NWyn5qcRFts+yQIDAQAB";

        // Create the helper, passing it our context and the public key
        iabHelper = new BillingHelper(this, base64EncodedPublicKey);

        // Start setup. The specified listener
        // will be called once setup completes.
        Log.d(tag, "Starting setup.");
        // Billing setup finishes through this listener; nothing is queried or bought until it
        // reports success.
        iabHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                Log.d(tag, "Setup finished.");

                // On failure no receiver is registered and no inventory is queried, so
                // broadcastReceiver stays null and onDestroy skips unregistering.
                if (!result.isSuccess()) {
                    Log.d(tag,"Problem setting up In-app Billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (iabHelper == null) return;

                // Register for broadcast messages about updated purchases.
                broadcastReceiver = new BillingReceiver(BuyCoinsActivity.this);
                // Registered only after successful setup. Its onPurchasesUpdated callback reruns
                // the inventory query.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(broadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(tag, "Setup successful. Querying inventory.");
                iabHelper.queryInventory(inventoryListener);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Null when setup failed or never finished, and unregistering a receiver that was never
        // registered would throw.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }

        if (iabHelper != null) iabHelper.dispose();
        // Nulling the helper makes every pending billing listener return at its null check.
        iabHelper = null;
    }

    /**
     * Log tag for billing messages. As an instance field initializer, it is assigned before
     * onCreate runs despite being declared below it.
     */
    String tag = "inapp";

    // Listener that's called when we finish querying the items we own
    BillingHelper.InventoryFinishedListener inventoryListener = new BillingHelper.InventoryFinishedListener() {
        @Override
        public void onInventoryFinished(BillingResult result, Inventory inventory) {

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            // Packs are checked in the order 100, 200, 400, 800, and only the first valid one is
            // consumed before returning. For example, if the user owns both 200 and 800, only 200
            // is consumed now, and 800 waits for the next query from a broadcast or a later
            // onCreate.
            Purchase purchase100 = inventory.getPurchase("100_coins");
            // Owned packs whose payload fails validation are left unconsumed.
            if (purchase100 != null && isPurchaseValid(purchase100)) {
                Log.d(tag, "We have 100 coins. Consuming it.");
                iabHelper.consume(inventory.getPurchase("100_coins"), consumeFinishedListener);
                return;
            }

            Purchase purchase200 = inventory.getPurchase("200_coins");
            if (purchase200 != null && isPurchaseValid(purchase200)) {
                Log.d(tag, "We have 200 coins. Consuming it.");
                iabHelper.consume(inventory.getPurchase("200_coins"), consumeFinishedListener);
                return;
            }

            Purchase purchase400 = inventory.getPurchase("400_coins");
            if (purchase400 != null && isPurchaseValid(purchase400)) {
                Log.d(tag, "We have 400 coins. Consuming it.");
                iabHelper.consume(inventory.getPurchase("400_coins"), consumeFinishedListener);
                return;
            }

            Purchase purchase800 = inventory.getPurchase("800_coins");
            if (purchase800 != null && isPurchaseValid(purchase800)) {
                Log.d(tag, "We have 800 coins. Consuming it.");
                // As the last check, this branch needs no return.
                iabHelper.consume(inventory.getPurchase("800_coins"), consumeFinishedListener);
            }
        }
    };

    // Callback for when a purchase is finished
    BillingHelper.PurchaseFinishedListener purchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            // Runs once the purchase flow started in launchPurchase returns through the helper.
            Log.d(tag, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) return;

            if (result.isFailure()) {
                Log.d(tag, "Error purchasing: " + result);
                return;
            }
            // A payload mismatch shows a toast and stops before any server verification.
            if (!isPurchaseValid(purchase)) {
                Toast.makeText(context,"Error purchasing. Authenticity verification failed.",
                        Toast.LENGTH_SHORT).show();
                Log.d(tag, "Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(tag, "Purchase successful.");
            Log.d(tag, "Token is " + purchase.getToken());
            // Only the four known pack ids pass on to verification, each unchanged; any other SKU
            // returns silently.
            String verifySkiId ="";
            if(purchase.getSku().equals("100_coins"))
            {
                verifySkiId = "100_coins";
            }else if (purchase.getSku().equals("200_coins"))
            {
                verifySkiId = "200_coins";
            }else if (purchase.getSku().equals("400_coins"))
            {
                verifySkiId = "400_coins";
            }else if (purchase.getSku().equals("800_coins"))
            {
                verifySkiId = "800_coins";
            }else
            {
                return;
            }

            // Runs on the callback's thread and waits there for the server answer before this
            // listener returns.
            verifyPurchaseOnServer(purchase.getToken(), verifySkiId);

        }
    };

    // Called when consumption is complete
    BillingHelper.ConsumeFinishedListener consumeFinishedListener = new BillingHelper.ConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            Log.d(tag, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) return;

            // Both branches only log; consuming changes no balance or UI here.
            if (result.isSuccess()) {
                Log.d(tag, "Consumption successful. Provisioning.");

            }
            else {
                Log.d(tag, "Error while consuming: " + result);
            }


            Log.d(tag, "End consumption flow.");
        }
    };

    void setupItemLists (){
        // Without an account, row 4 shows the log-in label with a "+100" free bonus, and rows 1 to
        // 3 show bonuses of +50, +150 and +250. With an account, row 4 shows the account name with
        // an empty subtitle and no bonus.
        if(accountName.equals("0")){
            coinLabels = new String[]{"100", "200", "400", "800",
                    getString(R.string.buy_coins_log_in), getString(R.string.earn_coins)};
            subtitles = new String[]{"", getString(R.string.buy_coins_free), getString(R.string.buy_coins_free),
                    getString(R.string.buy_coins_free), getString(R.string.buy_coins_free), ""};
            prefixes = new String[]{"", "+", "+", "+", "+", ""};
            bonusAmounts = new String[]{"", "50", "150", "250", "100", ""};
        } else {
            coinLabels = new String[]{"100", "200", "400", "800",
                    accountName, getString(R.string.earn_coins)};
            subtitles = new String[]{"", getString(R.string.buy_coins_free), getString(R.string.buy_coins_free),
                    getString(R.string.buy_coins_free), "", ""};
            prefixes = new String[]{"", "+", "+", "+", "", ""};
            bonusAmounts = new String[]{"", "50", "150", "250", "", ""};
        }

        // Only the four pack rows have prices; the sign-in and earn-coins rows get empty strings.
        prices = new String[]{getString(R.string.buy_coins_price_100), getString(R.string.buy_coins_price_200),
                getString(R.string.buy_coins_price_400), getString(R.string.buy_coins_price_800), "", ""};

    }

    void initViews(){
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        backToMenuButton = findViewById(R.id.buy_coins_back_to_menu);
        coinsText = findViewById(R.id.text_coins);
        // Preferences must be assigned here before loadCoinBalance and launchPurchase read from
        // them.
        userHash = prefs.getString("userhash", "nohash");

        context = this;
    }

    /**
     * Starts MainActivity without finishing this activity.
     */
    public void backToMainMenu(View v) {
        Intent main = new Intent(this, MainActivity.class);
        startActivity(main);
    }

    @Override
    public void onItemClick(int position) {

        // Positions 0 to 3 map to the pack ids that the inventory and purchase listeners check.
        switch (position) {
            case 0:
                String purchaseId100 = "100_coins";
                launchPurchase(purchaseId100);
                break;

            case 1:
                String purchaseId200 = "200_coins";
                launchPurchase(purchaseId200);
                break;

            case 2:
                String purchaseId400 = "400_coins";
                launchPurchase(purchaseId400);
                break;

            case 3:
                String purchaseId800 = "800_coins";
                launchPurchase(purchaseId800);
                break;

            case 4:
                // With an account stored, this if is skipped and there is no break inside case 4.
                // Execution falls into case 5, which only breaks, so tapping the account row does
                // nothing.
                if(accountName.equals("0")){
                    // Sign-in starts only with a connection; otherwise a toast explains why
                    // nothing happened.
                    if (new ConnectionDetector(this).isConnected()) {
                        startSignIn();

                    } else {
                        Toast.makeText(context,
                                getString(R.string.connection_detector_no_internet),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                }

            case 5:

                break;
        }
    }

    void launchPurchase (String purchaseId){
        // This check uses the default "0", not initViews' "nohash". With no "userhash" key stored,
        // the value is "0", so the purchase is blocked and the log-in toast appears.
        if (prefs.getString("userhash", "0").equals("0")){
            Toast.makeText(context, getString(R.string.buy_coins_please_login), Toast.LENGTH_SHORT).show();
        } else {
            // 10001 is the request code that the helper later recognizes in onActivityResult.
            iabHelper.launchPurchaseFlow(this, purchaseId, 10001,
                    purchaseFinishedListener, DEVELOPER_PAYLOAD);
        }
    }

    boolean isPurchaseValid(Purchase purchase) {
        // A null payload makes the equals call below return false, so the purchase is rejected.
        String payload = purchase.getDeveloperPayload();

        // The developer payload must match the one sent with the purchase request.
        return DEVELOPER_PAYLOAD.equals(payload);
    }

    /**
     * Connection failures are ignored, so a failed sign-in client gives the user no message.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(tag, "handleSignInResult:" + result.isSuccess());
        // Only a successful sign-in reaches the account check on the server; failures are just
        // logged.
        if (result.isSuccess()) {
            //Signed in successfully, store the account data
            final GoogleSignInAccount acct = result.getSignInAccount();
            new VerifyAccountTask(this, acct.getEmail()) {
                @Override
                protected void onPostExecute(String verifyResult) {
                    // Only a result of "1" stores the account and restarts the activity with the
                    // same intent, so onCreate reloads the stored account and rebuilds the rows.
                    if(verifyResult.equals("1")) {
                        // Two separate edits commit synchronously, so both keys are written before
                        // the restart below.
                        prefs.edit().putString("account_name", acct.getDisplayName()).commit();
                        prefs.edit().putString("account_email", acct.getEmail()).commit();
                        Intent refresh = getIntent();
                        // Finishing before restarting with the same intent replaces this instance,
                        // so it is not left on the back stack.
                        finish();
                        startActivity(refresh);
                    }
                }
            }.execute();

        } else {
            Log.d(tag, "error is:" + result.getStatus());
            Log.d(tag, "error is:" + result.getSignInAccount());
        }
    }

    private void startSignIn() {
        // The result arrives in onActivityResult under RC_SIGN_IN.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void verifyPurchaseOnServer (String purchaseToken, String coinId){

        String verifyResult = "0";
        try {
            Log.d(tag, "Start verification.");
            // execute().get() blocks the calling thread until the task returns. An interruption or
            // task exception is only logged, with no toast and no balance update.
            verifyResult = new VerifyPurchaseTask(context, purchaseToken, userHash, coinId).execute().get();
            if(verifyResult.equals("1")){
                Log.d(tag, "Verification success.");
                Toast.makeText(context, getString(R.string.buy_coins_purchase_verify_success),
                        Toast.LENGTH_SHORT).show();
                // On success the balance label is refreshed from the stored "coin_amount",
                // defaulting to "0".
                coinsText.setText(prefs.getString("coin_amount", "0"));
            }else {
                Toast.makeText(context, getString(R.string.buy_coins_purchase_verify_failed),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.d(tag, e.toString());
        } catch (ExecutionException e) {
            e.printStackTrace();
            Log.d(tag, e.toString());
        }
    }

    void loadCoinBalance() {

        // The default "0" marks an absent account name, so accountName keeps its "0" meaning.
        if(!prefs.getString("account_name", "0").equals("0")){

            accountName = prefs.getString("account_name", "0");
            Log.d("sign", accountName);
        }

        // The server balance is fetched only when an email is stored, using the stored user hash
        // with default "0".
        if (!prefs.getString("account_email", "0").equals("0")){
            String accountEmail = prefs.getString("account_email", "0");
            new BalanceTask(this, prefs.getString("userhash", "0")) {
                @Override
                protected void onPostExecute(String result) {
                    coinAmount = result;
                    Log.d("sign", "coinAmount from server " + coinAmount);
                    // A null server result falls back to the stored value. For example, a null
                    // result with "coin_amount" = "250" shows 250, and with no stored value shows
                    // 0.
                    if(coinAmount != null) {
                        coinsText.setText(coinAmount);
                        Log.d("sign", "coinAmount from server " + coinAmount);
                    } else {
                        coinAmount = prefs.getString("coin_amount", "0");
                        coinsText.setText(prefs.getString("coin_amount", "0"));
                        Log.d("sign", "coinAmount from shared prefs " + coinAmount);
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onPurchasesUpdated() {
        // Received a broadcast notification that the inventory of items has changed
        Log.d(tag, "Received broadcast notification. Querying inventory.");
        // Rechecks owned packs so any new purchase is consumed by the inventory listener.
        iabHelper.queryInventory(inventoryListener);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The sign-in result is handled first. Every result, sign-in included, is then offered to
        // the billing helper, which reports whether it claimed the request code.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
        // Pass on the activity result to the helper for handling
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(tag, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onBackPressed() {
        // Opens MainActivity instead of the default back behavior; without a call to super, this
        // activity is not finished here.
        Intent main = new Intent(this, MainActivity.class);
        startActivity(main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }
}
