/*
 * Shows a coin shop whose six rows are four coin purchases, a sign-in row and a link to the
 * earn-coins screen, and runs in-app billing and sign-in for them. onCreate first reads the stored
 * account, then builds the row arrays and the adapter, then creates the sign-in client and starts
 * billing setup. Once setup succeeds, it registers a purchases-updated receiver and queries the
 * inventory. A coin tap launches a purchase only when a user hash is stored; the purchase callback
 * checks the payload and sends the token to server verification, while inventory results consume
 * any owned coin item.
 */
package com.dravenex.dubstepdrumpadsguru;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dravenex.dubstepdrumpadsguru.adapters.ShopAdapter;
import app.sync.BalanceTask;
import com.dravenex.dubstepdrumpadsguru.menu.MenuActivity;
import com.dravenex.dubstepdrumpadsguru.tasks.VerifyAccountTask;
import com.dravenex.dubstepdrumpadsguru.tasks.VerifyPurchaseTask;
import com.dravenex.dubstepdrumpadsguru.util.BillingHelper;
import com.dravenex.dubstepdrumpadsguru.util.BillingReceiver;
import com.dravenex.dubstepdrumpadsguru.util.BillingResult;
import com.dravenex.dubstepdrumpadsguru.util.ConnectionDetector;
import com.dravenex.dubstepdrumpadsguru.util.Inventory;
import com.dravenex.dubstepdrumpadsguru.util.Purchase;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.concurrent.ExecutionException;

public class BuyCoinsActivity extends FragmentActivity
        implements ShopAdapter.ItemClickListener, BillingReceiver.Listener, GoogleApiClient.OnConnectionFailedListener {
    private RecyclerView recyclerView;
    Button backButton;
    TextView coinsText;
    BillingHelper billingHelper;
    /**
     * Its only use in this class is as the log tag of the Log.d calls; no billing call receives
     * it.
     */
    String itemType = "inapp";
    BillingReceiver billingReceiver;
    boolean pending = false;
    private GoogleApiClient apiClient;
    /**
     * "0" means no signed-in account. loadAccount replaces it with the stored name, and both
     * initItemLists and the sign-in row test against "0".
     */
    private String accountName = "0";
    private String accountEmail = "0";
    /**
     * Read in initViews with a "nohash" default and passed to VerifyPurchaseTask. purchaseCoins
     * reads the preference again itself, with a "0" default.
     */
    private String userHash = "";
    private String coinAmount="";
    SharedPreferences prefs;
    Context appContext;
    /**
     * The string that VerifyAccountTask and VerifyPurchaseTask return on success; any other result
     * counts as failure.
     */
    private final String successCode = "1";
    /**
     * Sent as the developer payload with each purchase, and compared by isPurchaseValid against
     * the payload a returned purchase carries.
     */
    private static final String purchasePayload = "A5sOwDpFfp0VDwR1YS82SwR7yO2HWF6u4ZyjPJym";
    Intent earnIntent;


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    /**
     * On success, the account's email is checked with VerifyAccountTask. Only a "1" result stores
     * the name and email and restarts the screen. On failure, the status and account are only
     * logged.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(itemType, "handleSignInResult:"+result.isSuccess());

        if (result.isSuccess()) {

            final GoogleSignInAccount acct = result.getSignInAccount();
            new VerifyAccountTask(this, acct.getEmail()) {
                @Override
                protected void onPostExecute(String verifyResult) {
                    if (verifyResult.equals(successCode)) {
                        prefs.edit().putString("account_name", acct.getDisplayName()).commit();
                        prefs.edit().putString("account_email", acct.getEmail()).commit();
                        // Finishing and restarting with the same intent reruns onCreate.
                        // loadAccount then reads the new preferences, and row 4 shows the account
                        // name in place of the log-in label.
                        Intent newIntent = getIntent();
                        finish();
                        startActivity(newIntent);
                    }
                }
            }.execute();


        } else {

            Log.d(itemType, "error is:" + result.getStatus());
            Log.d(itemType, "error is:" + result.getSignInAccount());

        }
    }

    /**
     * execute().get() waits for the task's string result before any toast is shown. On "1", the
     * coin label is reloaded from the coin_amount preference, which this class never writes
     * itself. An interrupted or failed task is only logged and shows no toast.
     */
    private void verifyPurchase(String purchaseToken, String purchaseType) {
        try {
            Log.d(itemType, "Start verification.");
            String verifyResult = new VerifyPurchaseTask(appContext, purchaseToken, userHash, purchaseType).execute().get();
            if (verifyResult.equals(successCode)) {
                Log.d(itemType, "Verification success.");
                Toast.makeText(appContext, getString(R.string.buy_coins_purchase_verify_success), Toast.LENGTH_SHORT).show();
                coinsText.setText(prefs.getString("coin_amount", "0"));
            } else {
                Toast.makeText(appContext, getString(R.string.buy_coins_purchase_verify_failed), Toast.LENGTH_SHORT).show();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.d(itemType, e.toString());
        } catch (ExecutionException e) {
            e.printStackTrace();
            Log.d(itemType, e.toString());
        }

    }

    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        // Request code 9001 is what onActivityResult matches to send the result to
        // handleSignInResult.
        startActivityForResult(signInIntent, 9001);
    }

    /**
     * Parallel arrays with one entry per shop row (six). They are index-aligned with imgRes in
     * onCreate and with the positions onItemClick switches on.
     */
    String[] coinAmounts;
    String[] freeLabels;
    String[] signLabels;
    String[] bonusAmounts;
    String[] prices;
    ConnectionDetector connectionDetector;

    void purchaseCoins(String sku) {
        // A stored user hash other than "0" counts as logged in. Request code 10001 tags the
        // purchase flow; its activity result reaches billingHelper through onActivityResult, and
        // the outcome is delivered to purchaseListener.
        if (!prefs.getString("userhash", "0").equals("0")) {
            String customString = purchasePayload;
            billingHelper.launchPurchaseFlow(this, sku, 10001, purchaseListener, customString);
        } else {

            Toast.makeText(appContext, getString(R.string.buy_coins_please_login), Toast.LENGTH_SHORT).show();
        }
    }

    boolean isPurchaseValid(Purchase purchase) {
        // A purchase is accepted only if it carries the payload sent with the purchase request
        if (purchase == null) return false;
        return purchasePayload.equals(purchase.getDeveloperPayload());
    }

    /**
     * Checks the owned items in the fixed order 100, 200, 400, 800 and consumes only the first one
     * that is owned and carries the payload. Others stay owned until a later query; for example,
     * owning both 200_coins and 800_coins consumes only 200_coins on this pass. A failed query
     * does nothing.
     */
    BillingHelper.InventoryFinishedListener inventoryListener = new BillingHelper.InventoryFinishedListener() {
        @Override
        public void onInventoryFinished(BillingResult result, Inventory inventory) {
            // billingHelper is null after onDestroy, so a callback that arrives late stops here.
            if (billingHelper == null) return;
            if (result.isFailure()) {

            } else {
                Purchase inventoryPurchase100 = inventory.getPurchase("100_coins");
                if (inventoryPurchase100 != null && isPurchaseValid(inventoryPurchase100)) {
                    Log.d(itemType, "We have 100 coins. Consuming it.");
                    billingHelper.consume(inventory.getPurchase("100_coins"), consumeListener);

                } else {
                    Purchase inventoryPurchase200 = inventory.getPurchase("200_coins");
                    if (inventoryPurchase200 != null && isPurchaseValid(inventoryPurchase200)) {
                        Log.d(itemType, "We have 200 coins. Consuming it.");
                        billingHelper.consume(inventory.getPurchase("200_coins"), consumeListener);

                    } else {
                        Purchase inventoryPurchase400 = inventory.getPurchase("400_coins");
                        if (inventoryPurchase400 != null && isPurchaseValid(inventoryPurchase400)) {
                            Log.d(itemType, "We have 400 coins. Consuming it.");
                            billingHelper.consume(inventory.getPurchase("400_coins"), consumeListener);

                        } else {
                            Purchase inventoryPurchase800 = inventory.getPurchase("800_coins");
                            if (inventoryPurchase800 != null && isPurchaseValid(inventoryPurchase800)) {
                                Log.d(itemType, "We have 800 coins. Consuming it.");
                                billingHelper.consume(inventory.getPurchase("800_coins"), consumeListener);

                            }

                        }
                    }
                }
            }
        }
    };


    // Callback for when a purchase is finished
    BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
        // A failure or a payload mismatch returns early. For a valid purchase, the SKU selects a
        // verifyPurchase call that passes the SKU itself as the type, and any other SKU is
        // ignored. Nothing is consumed here; consumption happens only through inventoryListener.
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            Log.d(itemType, "Purchase finished: " + result + ", purchase: " + purchase);

            // Same guard as in inventoryListener: it stops after onDestroy has cleared
            // billingHelper.
            if (billingHelper == null) return;
            if (result.isFailure()) {
                Log.d(itemType, "Error purchasing: " + result);
                return;
            } else if (!isPurchaseValid(purchase)) {
                Toast.makeText(appContext, "Error purchasing. Authenticity verification failed.", Toast.LENGTH_SHORT).show();
                Log.d(itemType, "Error purchasing. Authenticity verification failed.");
                return;
            } else {
                Log.d(itemType, "Purchase successful.");
                Log.d(itemType, "Purchase token received.");
                if (purchase.getSku().equals("100_coins")) {
                    verifyPurchase(purchase.getToken(), "100_coins");
                } else if (purchase.getSku().equals("200_coins")) {
                    verifyPurchase(purchase.getToken(), "200_coins");

                } else if (purchase.getSku().equals("400_coins")) {
                    verifyPurchase(purchase.getToken(), "400_coins");

                } else if (purchase.getSku().equals("800_coins")) {
                    verifyPurchase(purchase.getToken(), "800_coins");

                }

            }
        }
    };


    /**
     * The View parameter matches the android:onClick handler signature. The menu is started
     * without finishing this activity.
     */
    public void backToMainMenu(View view) {
        Intent mainMenuIntent = new Intent(this, MenuActivity.class);
        startActivity(mainMenuIntent);
    }

    // Called when the billing receiver reports updated purchases
    @Override
    public void onPurchasesUpdated() {
        Log.d(itemType, "Received broadcast notification. Querying inventory.");
        // Reuses the setup listener, so purchases reported by the broadcast go through the same
        // consume chain.
        billingHelper.queryInventory(inventoryListener);
    }

    @Override
    public void onItemClick(int position) {
        // Positions 0–3 are the coin SKUs. Position 4 starts sign-in only while signed out, so a
        // signed-in tap does nothing. Position 5 opens the earn screen. Any other position is
        // ignored.
        switch (position) {
            case 0:
                purchaseCoins("100_coins");
                break;
            case 1:
                purchaseCoins("200_coins");
                break;
            case 2:
                purchaseCoins("400_coins");
                break;
            case 3:
                purchaseCoins("800_coins");
                break;
            case 4:
                // Sign-in needs a connection; offline taps get a no-internet toast.
                if (accountName.equals("0")) {

                    if (connectionDetector.isConnected()) {
                        signIn();
                    } else {
                        Toast.makeText(appContext, getString(R.string.connection_detector_no_internet), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 5:
                earnIntent = new Intent(this, EarnCoinsActivity.class);
                startActivity(earnIntent);
                break;
        }
    }

    /**
     * Only logs the outcome. The balance shown is not changed here.
     */
    BillingHelper.ConsumeFinishedListener consumeListener = new BillingHelper.ConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            Log.d(itemType, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (billingHelper == null) return;

            if (result.isSuccess()) {
                Log.d(itemType, "Consumption successful. Provisioning.");
            } else {
                Log.d(itemType, "Error while consuming: " + result);
            }
            Log.d(itemType, "End consumption flow.");
        }
    };

    /**
     * Must run before loadAccount, because prefs is first assigned here and loadAccount reads it.
     */
    void initViews() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        backButton = findViewById(R.id.buy_coins_back_to_menu);
        coinsText = findViewById(R.id.text_coins);
        userHash = prefs.getString("userhash", "nohash");
        appContext = this;
        connectionDetector = new ConnectionDetector(this);
    }

    /**
     * Depends on accountName, so it runs after loadAccount. Signed out, row 4 shows the log-in
     * label with a free +100 bonus. Signed in, row 4 shows the name with no bonus. Rows 1–3 always
     * show +50, +150 and +250, and rows 4 and 5 have no price.
     */
    void initItemLists() {
        if (accountName.equals("0")) {
            coinAmounts = new String[]{"100", "200", "400", "800", getString(R.string.buy_coins_log_in), getString(R.string.earn_coins)};
            freeLabels = new String[]{"", getString(R.string.buy_coins_free), getString(R.string.buy_coins_free), getString(R.string.buy_coins_free), getString(R.string.buy_coins_free), ""};
            signLabels = new String[]{"", "+", "+", "+", "+", ""};
            bonusAmounts = new String[]{"", "50", "150", "250", "100", ""};
        } else {
            coinAmounts = new String[]{"100", "200", "400", "800", accountName, getString(R.string.earn_coins)};
            freeLabels = new String[]{"", getString(R.string.buy_coins_free), getString(R.string.buy_coins_free), getString(R.string.buy_coins_free), "", ""};
            signLabels = new String[]{"", "+", "+", "+", "", ""};
            bonusAmounts = new String[]{"", "50", "150", "250", "", ""};
        }
        prices = new String[]{getString(R.string.buy_coins_price_100), getString(R.string.buy_coins_price_200),
                getString(R.string.buy_coins_price_400), getString(R.string.buy_coins_price_800), "", ""};

    }

    /**
     * The name and email are taken only when stored values are not "0". The balance is fetched
     * only when an email is stored. A non-null BalanceTask result is shown; a null result falls
     * back to the stored coin_amount. With no email stored, the coin label keeps its layout text.
     */
    void loadAccount() {
        if (!prefs.getString("account_name", "0").equals("0")) {
            accountName = prefs.getString("account_name", "0");
            Log.d("sign", accountName);
        }
        if (!prefs.getString("account_email", "0").equals("0")) {
            accountEmail = prefs.getString("account_email", "0");
            new BalanceTask(this, prefs.getString("userhash", "0")) {
                @Override
                protected void onPostExecute(String result) {
                    coinAmount = result;
                    Log.d("sign", "coinAmount from server " + coinAmount);
                    if (coinAmount != null) {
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the code used in signIn. Every result, sign-in ones included, is also offered to
        // billingHelper below.
        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(itemType, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_coins);
        initViews();
        loadAccount();
        // Six drawables in the same row order as the label and price arrays.
        Integer[] imgRes = {R.drawable.buy_coins_100, R.drawable.buy_coins_200, R.drawable.buy_coins_400, R.drawable.buy_coins_800, R.drawable.login, R.drawable.buy_coins_watch_video};
        initItemLists();
        recyclerView = findViewById(R.id.buyCoinsRecyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        ShopAdapter adapter = new ShopAdapter(imgRes, coinAmounts, signLabels, bonusAmounts, prices, freeLabels);
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(this);

        // The email is requested because handleSignInResult passes it to VerifyAccountTask and
        // stores it as account_email.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // enableAutoManage ties the client to this activity's lifecycle. This activity is passed
        // as the connection-failure listener, whose method is empty.
        apiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAh7mrGciLDpyU5lf/RlxKw67CRLTqI9zzqzBzd7MAqP/9OvT/GPCOSv7zqqpXNw6YlzM55GL+DWd1g1bVPgAqdI5GVZUME4nMzQb/o5GxenDaGTOWdGdYrLbmDZzvI6q37Zzz4ChGqXaw4vr4mbtchhUtdOCS61o7wk0U4l8px0og8cCXeVgR2DX+vYCYPkUqT2lGaq2LfEU9nicXyUkAZmR8Nm+z2/vmKpjl7PQnW/7mzNo2F1hcEe8HYsNyQagOtFQkXamSmQsANk1US1G39cF/dgHxNZXXrQYUfWI1tV5HHqTE9JQVa92IFvBiYnCT1S047U26NWyn5qcRFts+yQIDAQAB";
        // The key string is handed to BillingHelper at construction, before setup starts.
        billingHelper = new BillingHelper(this, base64EncodedPublicKey);


        // Start setup; the specified listener
        // will be called once setup completes.
        Log.d(itemType, "Starting setup.");
        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                Log.d(itemType, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(itemType, "Problem setting up In-app Billing: " + result);
                    return;
                }
                // Have we been disposed of in the meantime? If so, quit.
                if (billingHelper == null) return;
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                billingReceiver = new BillingReceiver(BuyCoinsActivity.this);
                // The receiver is registered only after setup succeeds, so onPurchasesUpdated runs
                // only once billing is set up.
                IntentFilter purchaesFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(billingReceiver, purchaesFilter);
                Log.d(itemType, "Setup successful. Querying inventory.");
                billingHelper.queryInventory(inventoryListener);
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_buy_coins, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver exists only if setup succeeded, so it is unregistered only in that case.
        if (billingReceiver != null) {
            unregisterReceiver(billingReceiver);
        }
        if (billingHelper != null) billingHelper.dispose();
        // Setting the field to null makes the null checks in every billing listener return.
        billingHelper = null;

    }
}
