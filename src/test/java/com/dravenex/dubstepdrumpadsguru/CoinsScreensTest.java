/*
 * Drives the coin screens (both BuyCoinsActivity classes, EarnCoinsActivity and PurchasePreset)
 * against the rule's stub server, and checks what each one shows, toasts and stores. setUp gives
 * every test a server user with 10 coins. signedIn writes that user into the default preferences,
 * which the screens read as a signed-in account, so it must run before a screen is started.
 * Background work is checked in two steps: holdTasks blocks the serial AsyncTask queue so a test
 * can look at a screen before answers arrive, and settle drains the tasks and then the main looper
 * they post to.
 */
package com.dravenex.dubstepdrumpadsguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.InAppBillingService;
import com.dravenex.dubstepdrumpadsguru.util.BillingResult;
import com.dravenex.dubstepdrumpadsguru.util.Purchase;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class CoinsScreensTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own rule and server
     * state does not carry over.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();
    private SharedPreferences prefs;
    private String user;

    @Before
    public void setUp() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The hash the server returns for this id is the user whose coins, watches and purchases
        // the tests set and read back.
        user = stub.server.authenticate("app-1");
        // Ten coins is the baseline: a refused purchase leaves the balance at 10, and a credited
        // one is measured from it.
        stub.server.setCoins(user, 10);
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // The component is set on the caller's own intent, so that intent is changed. setup()
        // takes the activity through create, start and resume, so its views are bound when this
        // returns.
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    private void signedIn() {
        // commit writes synchronously, unlike apply, so a screen started on the next line already
        // sees the signed-in account.
        prefs.edit().putString("userhash", user).putString("account_name", "Ann")
                .putString("account_email", "ann@example.com").commit();
    }

    /** Runs the tasks started so far, then what they hand to the main thread. */
    private static void settle() throws Exception {
        // Tasks come first because their results are posted to the main looper; idling before they
        // finish would find nothing to run.
        StubServerRule.awaitTasks();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds the tasks started after it until the gate opens, or two seconds have passed. */
    private static CountDownLatch holdTasks() {
        CountDownLatch gate = new CountDownLatch(1);
        // The serial executor runs one task at a time in submission order, so this blocking
        // runnable, queued first, keeps every later AsyncTask on it waiting. The two-second
        // timeout lets them run anyway if a test never counts the gate down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        return gate;
    }

    private Activity signInAs(Class<? extends Activity> screen) {
        Activity activity = start(screen, new Intent());
        // Row 4 is the account row; clicking it while signed out starts the Google sign-in for a
        // result.
        rows(activity).getChildAt(4).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, signIn.getAction());
        // The sign-in result is fed back by hand. The server's answer to it is still pending when
        // this returns, so callers settle before they check the outcome.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com").putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Ann"));
        return activity;
    }

    private static String text(View view, int id) {
        // Throws a ClassCastException if the view with that id is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The shop's laid-out rows. */
    private static RecyclerView rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.buyCoinsRecyclerView);
        // Measuring and laying out at a fixed 480 by 4000 px makes the RecyclerView bind its rows
        // as child views. The height leaves room for all six rows, so getChildAt(i) is row i.
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        assertEquals(6, list.getChildCount());
        return list;
    }

    private void buyJob(Class<? extends Activity> screen) {
        // Clearing the preferences starts this half signed out, whatever an earlier call left
        // behind.
        prefs.edit().clear().commit();
        RecyclerView out = rows(start(screen, new Intent()));
        assertEquals("Log in", text(out.getChildAt(4), R.id.shop_item_amount));
        assertEquals("FREE", text(out.getChildAt(4), R.id.shop_item_free));
        // Row 0 is a coin pack; without an account it is refused with a toast.
        out.getChildAt(0).performClick();
        assertEquals("Please log in to buy coins", ShadowToast.getTextOfLatestToast());

        signedIn();
        ShadowToast.reset();
        RecyclerView in = rows(start(screen, new Intent()));
        assertEquals("Ann", text(in.getChildAt(4), R.id.shop_item_amount));
        // Once signed in, the account row shows the name and drops the FREE label, and the coin
        // rows show the plus sign.
        assertEquals("", text(in.getChildAt(4), R.id.shop_item_free));
        assertEquals("+", text(in.getChildAt(1), R.id.shop_item_sign));
        in.getChildAt(0).performClick();
        // A purchase in the store whose signature does not verify is refused like the unpaid answer.
        InAppBillingService.get(RuntimeEnvironment.getApplication()).setPurchase("200_coins",
                "{\"productId\":\"200_coins\",\"purchaseToken\":\"t\",\"developerPayload\":\"p\"}", "c2lnbmF0dXJl");
        in.getChildAt(1).performClick();
        // The toasts were reset after the signed-out half, so null means neither signed-in click
        // toasted, and the balance staying at 10 shows nothing was credited.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(10, stub.server.coins(user));
    }

    private void signInJob(Class<? extends Activity> screen) throws Exception {
        Activity activity = signInAs(screen);
        // The server's answer comes without holding up the screen; a verified account restarts it.
        assertNull(prefs.getString("account_name", null));
        settle();
        // On success the screen finishes and starts a fresh copy of the same class, which then
        // reads the stored account.
        assertTrue(activity.isFinishing());
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ann", prefs.getString("account_name", null));
        assertEquals("ann@example.com", prefs.getString("account_email", null));
        // The stored hash is the one the server gives for that email, not the user seeded in
        // setUp.
        assertEquals(stub.server.account("ann@example.com"), prefs.getString("userhash", null));
        assertEquals("Ann", text(rows(start(screen, new Intent())).getChildAt(4), R.id.shop_item_amount));
    }

    private void balanceJob(Class<? extends Activity> screen) throws Exception {
        signedIn();
        // The gate must be queued before the screen starts, so that the balance task lands behind
        // it.
        CountDownLatch gate = holdTasks();
        View shown = start(screen, new Intent()).getWindow().getDecorView();
        // The balance comes without holding up the screen.
        assertNotEquals("10", text(shown, R.id.text_coins));
        gate.countDown();
        settle();
        assertEquals("10", text(shown, R.id.text_coins));
        // With the server stopped, a new screen falls back to the coin_amount preference, here 3.
        prefs.edit().putString("coin_amount", "3").commit();
        stub.server.stop();
        shown = start(screen, new Intent()).getWindow().getDecorView();
        settle();
        assertEquals("3", text(shown, R.id.text_coins));
    }

    @Test
    public void buyCoins() {
        buyJob(BuyCoinsActivity.class);
        buyJob(com.dravenex.dubstepdrumpadsguru.old.BuyCoinsActivity.class);
    }

    @Test
    public void signIn() throws Exception {
        signInJob(BuyCoinsActivity.class);
        // Clearing between the two runs makes the second class start signed out, as the first did.
        prefs.edit().clear().commit();
        signInJob(com.dravenex.dubstepdrumpadsguru.old.BuyCoinsActivity.class);

        // An account that the server does not verify is not kept.
        prefs.edit().clear().commit();
        // With the server down the sign-in cannot be verified, so the screen stays open and no
        // account is written.
        stub.server.stop();
        Activity activity = signInAs(BuyCoinsActivity.class);
        settle();
        assertFalse(activity.isFinishing());
        assertNull(prefs.getString("account_name", null));
    }

    @Test
    public void balanceComesFromTheServerElseThePreferences() throws Exception {
        balanceJob(BuyCoinsActivity.class);
    }

    @Test
    public void oldScreenBalance() throws Exception {
        balanceJob(com.dravenex.dubstepdrumpadsguru.old.BuyCoinsActivity.class);
    }

    @Test
    public void finishedPurchaseIsVerifiedAndCredited() throws Exception {
        signedIn();
        BuyCoinsActivity activity = start(BuyCoinsActivity.class, new Intent());
        // purchasePayload is private and static, hence the reflection and get(null). Its value is
        // the payload the screen expects back in a purchase.
        Field field = BuyCoinsActivity.class.getDeclaredField("purchasePayload");
        field.setAccessible(true);
        String data = "{\"productId\":\"400_coins\",\"purchaseToken\":\"t1\",\"developerPayload\":\"%s\"}";

        // The listener is called directly, and its toast and balance are checked without settling.
        // A developer payload other than the expected one fails verification and leaves the
        // balance at 10.
        activity.purchaseListener.onPurchaseFinished(new BillingResult(0, "OK"), new Purchase(String.format(data, "other")));
        assertEquals("Error purchasing. Authenticity verification failed.", ShadowToast.getTextOfLatestToast());
        assertEquals(10, stub.server.coins(user));

        activity.purchaseListener.onPurchaseFinished(new BillingResult(0, "OK"), new Purchase(String.format(data, field.get(null))));
        assertEquals("Coins added", ShadowToast.getTextOfLatestToast());
        // Here 400_coins credits 550: the balance goes from 10 to 560, and the screen's label
        // follows it.
        assertEquals(560, stub.server.coins(user));
        assertEquals("560", text(activity.getWindow().getDecorView(), R.id.text_coins));
    }

    @Test
    public void earnCoins() throws Exception {
        // No user is stored yet, so the watch button only toasts.
        EarnCoinsActivity noUser = start(EarnCoinsActivity.class, new Intent());
        noUser.findViewById(R.id.earn_coins_watch).performClick();
        assertEquals("Please log in to buy coins", ShadowToast.getTextOfLatestToast());

        signedIn();
        // Three watches are already on the server's count before this screen starts.
        stub.server.setWatches(user, 3);
        EarnCoinsActivity activity = start(EarnCoinsActivity.class, new Intent());
        // Settling after start lets the screen's startup requests finish, so the toast reset next
        // sees only what the click causes.
        settle();
        ShadowToast.reset();
        activity.findViewById(R.id.earn_coins_watch).performClick();
        // The server's answers come without holding up the screen.
        assertNull(ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals("You earned coins", ShadowToast.getTextOfLatestToast());
        // After the watch, the earn screen's coin label reads 30.
        assertEquals("30", text(activity.getWindow().getDecorView(), R.id.text_coins_earn_acivity));

        ShadowToast.reset();
        CountDownLatch gate = holdTasks();
        // This start's check is held behind the gate, so its toast appears only once the gate
        // opens and the tasks settle; its message says today's watches are used up.
        start(EarnCoinsActivity.class, new Intent());
        assertNull(ShadowToast.getTextOfLatestToast());
        gate.countDown();
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have watched all of today"));
    }

    @Test
    public void buyPreset() {
        String preview = stub.server.url() + "/resources/pads_app/listenPreview/wobble_night.mp3";
        // MediaInfo gives the preview a 30 s length and no preparation delay, so a single idle of
        // the main looper completes preparation.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // As on a device, calls in a wrong state throw and leave the player as it is.
        MediaPlayer[] created = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // EMULATE makes calls in a wrong state throw, as on a device. The player is captured
            // so the test can check its state.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            created[0] = player;
        });
        Intent intent = new Intent().putExtra("preset_position", "1");
        // The intent is copied because start later sets a component on it. The controller is kept
        // so the test can drive pause, stop and destroy.
        ActivityController<PurchasePreset> screen = Robolectric.buildActivity(PurchasePreset.class,
                new Intent(intent).setClass(RuntimeEnvironment.getApplication(), PurchasePreset.class)).setup();
        PurchasePreset noUser = screen.get();
        assertEquals("WOBBLE NIGHT", text(noUser.getWindow().getDecorView(), R.id.purchase_preset_name));
        assertEquals("Deep wobbles and hard drums.", text(noUser.getWindow().getDecorView(), R.id.purchase_preset_description));
        assertEquals("dubstep, wobble", text(noUser.getWindow().getDecorView(), R.id.purchase_preset_tags));
        BitmapDrawable logo = (BitmapDrawable) ((android.widget.ImageView) noUser.findViewById(R.id.purchase_preset_logo)).getDrawable();
        // No logo file exists for this preset here, so the screen uses the default drawable.
        assertEquals(shadowOf(logo.getBitmap()).getCreatedFromResId(), R.drawable.default_preset_logo);
        noUser.findViewById(R.id.purchase_preset_buy).performClick();
        // Buying without an account sends the user to the coin shop.
        assertEquals(BuyCoinsActivity.class.getName(), shadowOf(noUser).getNextStartedActivity().getComponent().getClassName());

        TextView listen = noUser.findViewById(R.id.purchase_preset_listen);
        listen.performClick();
        assertEquals("STOP", listen.getText().toString());
        // The preview prepares without holding up the screen, then plays; after a stop it plays again.
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(created[0]).getState());
        // In each pass, idling finishes preparation and playback runs, one click stops it, and the
        // next click starts it again. The second pass therefore checks a restart after a stop.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(created[0].isPlaying());
            listen.performClick();
            assertEquals("LISTEN", listen.getText().toString());
            listen.performClick();
        }
        // Leaving the screen releases the player and ends the progress updates.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(created[0]).getState());
        // Three seconds of clock time let any progress update that is still scheduled run after
        // the release.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));

        signedIn();
        // A price of 100 against the starting 10 coins makes the first attempt fail for lack of
        // coins.
        stub.server.setPrice("1", 100);
        PurchasePreset activity = start(PurchasePreset.class, intent);
        String[] expected = {"You do not have enough coins", "The preset is yours", "You already own this preset"};
        // Each pass buys, reads the result dialog and dismisses it. Topping up to 150 after the
        // first pass lets the second buy succeed, and the third sees the preset already owned even
        // though the balance is 150 again.
        for (String message : expected) {
            activity.findViewById(R.id.purchase_preset_buy).performClick();
            assertEquals(message, text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.textViewDialogPurchaseCompletedMessage));
            ShadowDialog.getLatestDialog().dismiss();
            stub.server.setCoins(user, 150);
        }
        // Ownership is recorded in two places: a preference keyed by the preset position that
        // holds the user hash, and the server's owned list.
        assertEquals(user, prefs.getString("1", null));
        assertTrue(stub.server.owned(user).contains("1"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDownloadedLogoShows() throws Exception {
        // NATIVE graphics makes PNG encoding and decoding real, so the decoded width reflects the
        // file written here. A width of 7 px tells the downloaded logo apart from the default
        // drawable.
        File logos = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "presetLogos");
        logos.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(logos, "wobble_night.png"))) {
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PurchasePreset activity = start(PurchasePreset.class, new Intent().putExtra("preset_position", "1"));
        BitmapDrawable logo = (BitmapDrawable) ((android.widget.ImageView) activity.findViewById(R.id.purchase_preset_logo)).getDrawable();
        assertEquals(7, logo.getBitmap().getWidth());
    }
}
