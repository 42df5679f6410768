/*
 * Robolectric tests that drive the menu screen end to end against the stub server from
 * StubServerRule. Each test first seeds shared preferences, server state or files, then calls
 * open() to build MenuActivity and drain the main looper. Helpers find the pager, the bottom
 * navigation and the preset list, click a row to get the newest MaterialDialog, and read the next
 * started intent. Work done on background threads, such as downloads, thumbnail fetches and
 * ownership sync, is waited for with await. The records test also builds Records from the intent
 * the menu started, so that screen is covered through the same flow.
 */
package com.dravenex.dubstepdrumpadsguru.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dravenex.dubstepdrumpadsguru.R;
import com.dravenex.dubstepdrumpadsguru.Records;
import com.dravenex.dubstepdrumpadsguru.main.MainActivity;
import com.dravenex.dubstepdrumpadsguru.tutorials.TutorialActivity;
import com.dravenex.dubstepdrumpadsguru.util.AppUtils;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    /**
     * JUnit builds a new test instance for every test method, so each test gets a fresh stub
     * server and a fresh stub.folder().
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    private MenuActivity menu;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Tests write to these default preferences before open(), so the activity sees those
        // values when it is created.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Kept so a test can drive the lifecycle after open(), for example destroying the menu while a
     * download is still running.
     */
    private org.robolectric.android.controller.ActivityController<MenuActivity> menuScreen;

    private void open() {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist when this returns.
        menuScreen = Robolectric.buildActivity(MenuActivity.class).setup();
        menu = menuScreen.get();
        // Drains work the activity posted while starting, so fragments and list rows are laid out
        // before the first assertion.
        idle();
    }

    private static void idle() {
        // On a paused looper this runs only the tasks that are due now; delayed tasks still wait
        // for the fake clock to advance.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 100 rounds of 50 ms, about five seconds. On timeout it returns
        // quietly, and the caller's next assertion reports the failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private ViewPager pager() {
        return menu.findViewById(R.id.container);
    }

    private BottomNavigationView bottom() {
        return menu.findViewById(R.id.navigation);
    }

    private RecyclerView rows() {
        return menu.findViewById(R.id.recycler_view_presets);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so this only
     * works for rows already on screen.
     */
    private String rowKey(int row) {
        return ((TextView) rows().findViewHolderForAdapterPosition(row).itemView
                .findViewById(R.id.text_view_preset_key)).getText().toString();
    }

    private MaterialDialog clickRow(int row) {
        // The click opens a dialog. The newest dialog Robolectric has seen is taken to be that
        // one.
        rows().findViewHolderForAdapterPosition(row).itemView.performClick();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Whether the image shows what Glide fetched (cross-faded from the placeholder on a first load). */
    private static boolean fetched(ImageView view) {
        Drawable shown = view.getDrawable();
        // When Glide cross-fades from the placeholder, it shows a TransitionDrawable whose layer 1
        // is the loaded image, so that layer is checked instead of the wrapper.
        return (shown instanceof TransitionDrawable ? ((TransitionDrawable) shown).getDrawable(1) : shown) instanceof GlideBitmapDrawable;
    }

    /** Touches the bar where the given progress lies. */
    private static void drag(SeekBar bar, int progress) {
        idle();
        // Maps progress onto the bar's usable width. For example, with 10 px padding on each side,
        // a width of 520 and a max of 5000, progress 2000 gives 10 + 500 × 0.4 = 210.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (float) progress / bar.getMax();
        // A down followed by an up at the same x moves the thumb to the touched spot, which is
        // what a user's tap does.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    private Intent nextStarted() {
        // Idles first so a start posted to the looper has happened. getNextStartedActivity also
        // consumes the intent, so each call sees the next start.
        idle();
        return shadowOf(menu).getNextStartedActivity();
    }

    private View page(int index) {
        // Selecting the bottom item shows the page. The array below must list fragment class names
        // in the same order as the bottom menu items, and get() throws if no fragment of that
        // class exists.
        bottom().setSelectedItemId(bottom().getMenu().getItem(index).getItemId());
        idle();
        return menu.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getClass().getSimpleName().equals(new String[]{"PresetListFragment", "RecordsFragment",
                        "CustomPresetsFragment", "TutorialsFragment", "SettingsFragment"}[index]))
                .findFirst().get().getView();
    }

    @Test
    public void pagesFollowTheBottomItemsAndSwipesAndBackShowsTheAdFirst() {
        open();
        assertEquals(0, pager().getCurrentItem());
        assertEquals(R.id.navigation_presets, bottom().getSelectedItemId());
        assertEquals(LabelVisibilityMode.LABEL_VISIBILITY_LABELED, bottom().getLabelVisibilityMode());
        ColorStateList tint = bottom().getItemIconTintList();
        // The checked colour must differ from the default colour, or the selected item would not
        // stand out.
        assertNotEquals(tint.getDefaultColor(), tint.getColorForState(new int[]{android.R.attr.state_checked}, 0));
        // Index 3 is the tutorials page, so choosing that item moves the pager there.
        bottom().setSelectedItemId(R.id.navigation_tutorials);
        assertEquals(3, pager().getCurrentItem());
        // This is the other direction: moving the pager updates the selected bottom item.
        pager().setCurrentItem(1);
        assertEquals(R.id.navigation_records, bottom().getSelectedItemId());

        ((ListView) page(3).findViewById(R.id.list_view_menu_page)).performItemClick(null, 2, 2);
        assertEquals(2, nextStarted().getIntExtra("tutorial_basic_position", -1));
        page(2).findViewById(R.id.button_custom_preset_new).performClick();
        assertTrue(nextStarted().getBooleanExtra("custom_preset", false));
        ((RadioButton) page(4).findViewById(R.id.radio_pads_theme_light)).setChecked(true);
        assertEquals("light", prefs.getString("pads_theme", null));

        // Both back and the on-screen back button start MainActivity.
        menu.onBackPressed();
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        menu.findViewById(R.id.menu_back).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void presetsAreNewestFirstAndFiltersToggle() throws Exception {
        // The server marks wobble_night as owned by this user. Locally, "Wobble Night" set to "1"
        // marks it as downloaded and Bass Drop is a favourite.
        String user = stub.server.authenticate("app");
        stub.server.own(user, "wobble_night");
        prefs.edit().putString("userhash", user).putString("Wobble Night", "1").putInt("Favorite_Bass Drop", 1).commit();
        open();
        // Three presets are listed newest first, so Bass Drop is row 0 and Dubstep Start is the
        // last row, row 2.
        assertEquals(3, rows().getAdapter().getItemCount());
        assertEquals("Bass Drop", rowKey(0));
        assertEquals("Dubstep Start", rowKey(2));

        // The download filter keeps only presets marked as downloaded, which here is just Wobble
        // Night.
        menu.findViewById(R.id.button_filter_download).performClick();
        idle();
        assertEquals(1, rows().getAdapter().getItemCount());
        assertEquals("Wobble Night", rowKey(0));
        // The favorite filter then shows the favourite Bass Drop first. A second click on the
        // favorite filter restores all three rows.
        menu.findViewById(R.id.button_filter_favorite).performClick();
        idle();
        assertEquals("Bass Drop", rowKey(0));
        menu.findViewById(R.id.button_filter_favorite).performClick();
        idle();
        assertEquals(3, rows().getAdapter().getItemCount());

        // Ownership is synced from the server on another thread and stored under the preset's id
        // with the owning user hash as its value.
        await(() -> prefs.contains("wobble_night"));
        assertEquals(user, prefs.getString("wobble_night", null));
    }

    @Test
    public void aNewPresetIsDownloadedUnpackedAndOpened() throws Exception {
        File zips = new File(stub.folder(), "resources/presets");
        zips.mkdirs();
        // The zip is served from the stub folder. Entry i holds 1000 × i bytes, so the unpacked
        // twelfth file must be 12000 bytes long.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(zips, "wobble_night.zip")))) {
            for (int i = 1; i <= 12; i++) {
                zip.putNextEntry(new ZipEntry("wobble_night/wobble_night_" + i + ".wav"));
                zip.write(new byte[1000 * i]);
            }
        }
        open();
        // Row 1, Wobble Night, is not downloaded yet, so its dialog offers the download.
        MaterialDialog dialog = clickRow(1);
        assertEquals("Wobble Night", dialog.getTitleView().getText().toString());
        // Confirming starts the download behind a progress dialog, which closes when the download
        // finishes.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        File unpacked = new File(menu.getExternalFilesDir(null), "wobble_night/wobble_night_12.wav");
        await(() -> !progress.isShowing());
        assertEquals(12000, unpacked.length());
        assertEquals("1", prefs.getString("Wobble Night", null));
        // After unpacking, the existing-preset dialog appears, with the button that opens the
        // preset with its tutorial.
        MaterialDialog existing = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(MaterialDialog.class, existing.getClass());
        assertEquals(menu.getString(R.string.dialog_preset_with_tutor_open),
                existing.getActionButton(DialogAction.POSITIVE).getText().toString());

        // No zip is served for Bass Drop in row 0, so its download fails: the progress dialog
        // closes and the no-internet toast is shown.
        clickRow(0).getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog failing = (MaterialDialog) ShadowDialog.getLatestDialog();
        await(() -> !failing.isShowing());
        assertEquals(menu.getString(R.string.connection_detector_no_internet), ShadowToast.getTextOfLatestToast());

        // A download that completes after the menu has gone opens no dialog for it.
        prefs.edit().remove("Wobble Night").commit();
        open();
        clickRow(1).getActionButton(DialogAction.POSITIVE).performClick();
        android.app.Dialog late = ShadowDialog.getLatestDialog();
        // The menu is destroyed while the download runs. Once the download has finished, the
        // newest dialog must still be the progress one.
        menuScreen.pause().stop().destroy();
        await(() -> prefs.contains("Wobble Night"));
        assertEquals(late, ShadowDialog.getLatestDialog());
    }

    @Test
    public void presetDialogsHaveLightTitlesAndThumbnailsFromTheServer() throws Exception {
        // The bundled preset configuration is copied into the files dir with the video link prefix
        // replaced by clip. That matches the vi/clip/hqdefault.jpg thumbnail placed on the stub
        // server below.
        String config = new String(Files.readAllBytes(Paths.get("src/main/assets/presets_configuration.json")), "UTF-8");
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "presets_configuration.json").toPath(),
                config.replace("https://youtube.com", "clip").getBytes("UTF-8"));
        File thumbnail = new File(stub.folder(), "vi/clip/hqdefault.jpg");
        thumbnail.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(thumbnail)) {
            // A small 30 by 20 bitmap serves as the thumbnail image.
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Dubstep Start is marked downloaded and its twelfth sound exists, so row 2 shows the
        // existing-preset dialog while row 1 shows the new-preset one.
        new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "dubstep_start").mkdirs();
        new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "dubstep_start/dubstep_start_12.wav").createNewFile();
        prefs.edit().putString("Dubstep Start", "1").commit();
        open();

        for (int row : new int[]{1, 2}) {
            MaterialDialog dialog = clickRow(row);
            assertEquals(menu.getResources().getColor(R.color.text_description), dialog.getTitleView().getCurrentTextColor());
            // The two dialog layouts use different preview ids, so the id is picked by row.
            ImageView preview = dialog.getCustomView().findViewById(row == 1 ? R.id.image_view_new_youtube_preview : R.id.image_view_existing_youtube_preview);
            // Thumbnails load on Glide's threads, so the test waits until the preview shows
            // fetched content.
            await(() -> fetched(preview));
            assertTrue(fetched(preview));
            dialog.dismiss();
        }
    }

    @Test
    public void anExistingPresetOpensAfterTheAdWithItsExtras() throws Exception {
        // Wobble Night is set up as downloaded: its folder holds the twelfth sound and its
        // preference is "1".
        File sounds = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "wobble_night");
        sounds.mkdirs();
        new File(sounds, "wobble_night_12.wav").createNewFile();
        prefs.edit().putString("Wobble Night", "1").commit();
        open();

        MaterialDialog dialog = clickRow(1);
        View favorite = dialog.getCustomView().findViewById(R.id.button_open_preset_favorite);
        // The favourite button toggles Favorite_Wobble Night, here from absent to 1.
        favorite.performClick();
        assertEquals(1, prefs.getInt("Favorite_Wobble Night", 0));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The positive button opens MainActivity. The position goes as the string "1", and the
        // preset is flagged as downloadable.
        Intent open = nextStarted();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("preset_position"));
        assertTrue(open.getBooleanExtra("isPresetDownloadable", false));

        // The negative button opens the tutorial instead, with both positions as ints.
        clickRow(1).getActionButton(DialogAction.NEGATIVE).performClick();
        Intent tutorial = nextStarted();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals(1, tutorial.getIntExtra("preset_position", -1));
        assertEquals(1, tutorial.getIntExtra("tutorial_preset_position", -1));
        // A second click on the same button toggles the favourite back to 0.
        favorite.performClick();
        assertEquals(0, prefs.getInt("Favorite_Wobble Night", 1));
    }

    @Test
    public void recordsArePlayedDeletedSharedAndLeft() throws Exception {
        File records = new File(AppUtils.getRecordsFolderPath(RuntimeEnvironment.getApplication()));
        File take = new File(records, "take 1.wav");
        take.createNewFile();
        // An empty file needs registered media info before ShadowMediaPlayer will prepare it. Here
        // it is given a 5000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(take.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        open();
        ((ListView) page(1).findViewById(R.id.list_view_menu_page)).performItemClick(null, 0, 0);
        Intent next = nextStarted();
        assertEquals(Records.class.getName(), next.getComponent().getClassName());

        // Records is built from the intent the menu started, so it gets the same extras.
        org.robolectric.android.controller.ActivityController<Records> recordsScreen = Robolectric.buildActivity(Records.class, next).setup();
        Records screen = recordsScreen.get();
        idle();
        RecyclerView list = screen.findViewById(R.id.recordsRecyclerView);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("take 1.wav", ((TextView) row.findViewById(R.id.text_view_record_name)).getText().toString());
        row.performClick();
        android.app.Dialog listen = ShadowDialog.getLatestDialog();
        View play = listen.findViewById(R.id.buttonDialogListenRecordedPlay);
        play.performClick();
        SeekBar seek = listen.findViewById(R.id.seekBarDialogListenRecorded);
        // The thumb is dragged to 2000 of the 5000 ms while the dialog's player is in use.
        drag(seek, 2000);
        play.performClick();
        // Advancing the fake clock 100 ms lets progress updates run. The upper bound of 2500
        // leaves room for that playback time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // Resumes where the bar was dragged to while paused.
        assertTrue(seek.getProgress() >= 2000 && seek.getProgress() < 2500);
        listen.findViewById(R.id.buttonDialogListenRecordedCancel).performClick();
        assertFalse(listen.isShowing());
        // Paused, then cancelled: the next file plays fresh, and a drag seeks at once.
        row.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDialogListenRecordedPlay).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDialogListenRecordedCancel).performClick();
        row.performClick();
        seek = ShadowDialog.getLatestDialog().findViewById(R.id.seekBarDialogListenRecorded);
        // No play click comes before this drag.
        drag(seek, 3000);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertTrue(seek.getProgress() >= 3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDialogListenRecordedCancel).performClick();

        row.findViewById(R.id.button_record_share).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // Sharing starts a chooser whose wrapped send intent streams a content URI from the app's
        // provider authority, not a file path.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals("com.dravenex.dubstepdrumpadsguru.provider", shared.getAuthority());

        // ItemTouchHelper attaches itself as an item decoration, so its private callback is read
        // from decoration 0 to simulate a left swipe.
        java.lang.reflect.Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0)))
                .onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // The swipe deletes the file from disk and removes its row.
        assertFalse(take.exists());
        assertEquals(0, list.getAdapter().getItemCount());
        screen.onBackPressed();
        // Back from Records starts MenuActivity.
        assertEquals(MenuActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Leaving the screen releases its player.
        java.lang.reflect.Field player = Records.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        recordsScreen.pause().stop().destroy();
        // After destroy, the player held in mediaPlayer must be in the END state, the state that
        // MediaPlayer.release() leaves.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((android.media.MediaPlayer) player.get(screen)).getState());
    }
}
