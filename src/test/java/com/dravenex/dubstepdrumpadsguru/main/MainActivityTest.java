/*
 * Exercises MainActivity's pad grid: default and downloaded presets, tap and hold playback, pad
 * settings, looped patterns, recording to WAV and custom samples. Each test starts the screen
 * through start, which keeps the controller for tearDown to destroy. startDownloaded first writes
 * twelve short WAV files for the second preset. path, sounds and look read back which file the
 * sound pool played and which drawable a pad shows. Timed behaviour is stepped with runPatterns,
 * which mixes real sleeps with idling the main looper.
 */
package com.dravenex.dubstepdrumpadsguru.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dravenex.dubstepdrumpadsguru.R;
import com.dravenex.dubstepdrumpadsguru.presets.PresetLoader;
import com.dravenex.dubstepdrumpadsguru.util.AppUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

import playback.PadPlayback;
import stubserver.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** The launcher's sync tasks talk to the stand-in, never to a network that isn't there. */
    @Rule
    public StubServerRule stub = new StubServerRule();

    @After
    public void tearDown() throws Exception {
        // Every test must have called start, or controller is null here; only the screen started
        // last is destroyed.
        controller.pause().stop().destroy();
    }

    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** The second preset, downloaded: its sounds unpacked in the external files folder. */
    private MainActivity startDownloaded() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "wobble_night");
        folder.mkdirs();
        for (int i = 1; i <= 12; i++) {
            // Each file is a 44-byte header left all zero, then 4000 bytes of data. The data holds
            // 1000 frames of two 16-bit samples, a sawtooth that climbs from 0 to 9800 in steps of
            // 200 and restarts every 50 frames.
            ByteBuffer wav = ByteBuffer.allocate(44 + 4000).order(ByteOrder.LITTLE_ENDIAN);
            wav.position(44);
            for (int s = 0; s < 1000; s++) {
                wav.putShort((short) (s % 50 * 200)).putShort((short) (s % 50 * 200));
            }
            Files.write(new File(folder, "wobble_night_" + i + ".wav").toPath(), wav.array());
        }
        // The position is passed as the string "1", and isPresetDownloadable makes the screen take
        // its sounds from the external files folder.
        return start(new Intent().putExtra("preset_position", "1").putExtra("isPresetDownloadable", true));
    }

    private String path(int index) {
        // Pads count from 0 but the files count from 1, so pad 4 plays wobble_night_5.wav.
        return activity.getExternalFilesDir(null) + "/wobble_night/wobble_night_" + (index + 1) + ".wav";
    }

    private ShadowSoundPoolAccess sounds() {
        return new ShadowSoundPoolAccess();
    }

    private class ShadowSoundPoolAccess {
        int plays(int index) {
            // Counts the shadow sound pool's recorded playbacks of that file; clearPlayed on the
            // shadow resets the count.
            return shadowOf(activity.soundPool).getPathPlaybacks(path(index)).size();
        }
    }

    private static void touch(Pad pad, int action, float x, float y) {
        // The event goes straight to the pad, in the pad's own coordinates, without passing
        // through the window.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(Pad pad) {
        touch(pad, MotionEvent.ACTION_DOWN, 5, 5);
        touch(pad, MotionEvent.ACTION_UP, 5, 5);
    }

    private static int look(Pad pad) {
        // Robolectric records which resource a drawable was made from, so the tests compare
        // resource ids rather than pixels.
        return shadowOf(pad.getBackground()).getCreatedFromResId();
    }

    private void runPatterns(long millis) throws InterruptedException {
        // At 50 ms per round, 1200 ms is 24 sleeps. The sleeps let wall-clock time pass, and each
        // idle runs the main-looper work that is due by then.
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startsOnTheFirstPresetAndATapPlaysThatPad() {
        start(new Intent());
        assertEquals(R.drawable.orange_normal, look(activity.pads[0]));
        assertEquals(R.drawable.pink_normal, look(activity.pads[2]));
        assertEquals(R.drawable.blue_normal, look(activity.pads[11]));
        // Index 2 maps to the asset dubstep_start_3.wav, with the same offset by one as path.
        assertEquals("dubstep_start/dubstep_start_3.wav", activity.pads[2].padName);

        touch(activity.pads[2], MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(R.drawable.pink_pressed, look(activity.pads[2]));
        // The press starts a stream and keeps its id per pad; a pad never pressed keeps 0.
        assertEquals(1, activity.streamIds[2]);
        assertEquals(0, activity.streamIds[3]);
    }

    @Test
    public void theStartGetsAUserAndTheServersNewerPresets() throws Exception {
        String config = "{\"version\":\"2\",\"presets\":[{\"name\":\"Server Only\",\"fileName\":\"server_only\"}]}";
        Files.write(new File(stub.folder(), "presets_configuration.json").toPath(), config.getBytes("UTF-8"));
        // The start sends this device id to get a user, so the expected hash can be computed from
        // the same id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");

        start(new Intent());
        // Runs the launch's sync tasks to the end before the stored results are read.
        StubServerRule.awaitTasks();

        assertEquals(stub.server.authenticate("device-1"),
                PreferenceManager.getDefaultSharedPreferences(activity).getString("userhash", null));
        // The server's configuration is stored byte for byte in the app's files folder, and
        // PresetLoader then reads its presets from it.
        assertEquals(config, new String(Files.readAllBytes(new File(activity.getFilesDir(), "presets_configuration.json").toPath()), "UTF-8"));
        assertEquals("Server Only", new PresetLoader().load(activity).get(0).getName());
    }

    @Test
    public void tapRestartsOnEachPressAndHoldStopsOnRelease() throws Exception {
        startDownloaded();
        // Recording is turned on so that every touch leaves a pad event to inspect.
        activity.findViewById(R.id.button_record).performClick();
        Pad tapPad = activity.pads[0];
        Pad holdPad = activity.pads[1];
        holdPad.mode = "hold";

        tap(tapPad);
        // A tap event's end time stays 0 after the release.
        assertEquals(0, activity.trackRecorder.padEvents.get(0).getEndTime());
        Thread.sleep(20);
        touch(tapPad, MotionEvent.ACTION_DOWN, 5, 5);
        // A second press 20 ms later closes the first event at the new event's start, and the file
        // has been played twice.
        assertEquals(activity.trackRecorder.padEvents.get(1).getStartTime(),
                activity.trackRecorder.padEvents.get(0).getEndTime());
        assertEquals(2, sounds().plays(0));

        // In hold mode the event stays open while the finger is down and gets an end time on
        // release.
        touch(holdPad, MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(0, activity.trackRecorder.padEvents.get(2).getEndTime());
        touch(holdPad, MotionEvent.ACTION_UP, 5, 5);
        assertTrue(activity.trackRecorder.padEvents.get(2).getEndTime() > 0);
    }

    @Test
    public void padSettingsZonesSetPitchAndMode() throws Exception {
        startDownloaded();
        Pad pad = activity.pads[4];
        int size = pad.getWidth();
        // The pad must be large enough that 10% and 90% of its size fall in different zones.
        assertTrue(size > 40);
        activity.findViewById(R.id.button_pad_settings).performClick();

        // In settings mode the left and right edges change the pitch: two right-edge touches and
        // one left-edge touch leave a rate of 1.1, which the tap below plays at. The bottom and
        // top edges switch the mode to hold and back to tap.
        touch(pad, MotionEvent.ACTION_DOWN, size * 0.9f, size * 0.5f);
        touch(pad, MotionEvent.ACTION_DOWN, size * 0.9f, size * 0.5f);
        touch(pad, MotionEvent.ACTION_DOWN, size * 0.1f, size * 0.5f);
        assertEquals("tap\n1", pad.getText().toString());
        touch(pad, MotionEvent.ACTION_DOWN, size * 0.5f, size * 0.9f);
        assertEquals("hold\n1", pad.getText().toString());
        touch(pad, MotionEvent.ACTION_DOWN, size * 0.5f, size * 0.1f);
        assertEquals("tap\n1", pad.getText().toString());

        activity.findViewById(R.id.button_pad_settings).performClick();
        // Leaving settings mode makes the next tap play, and clearing first makes that playback
        // entry 0.
        shadowOf(activity.soundPool).clearPlayed();
        tap(pad);
        assertEquals(1.1f, shadowOf(activity.soundPool).getPathPlaybacks(path(4)).get(0).rate, 0.001f);
    }

    @Test
    public void aLoopedPatternPlaysItsStepsUntilCleared() throws Exception {
        startDownloaded();
        activity.findViewById(R.id.button_pattern).performClick();
        Pad pad = activity.pads[3];
        tap(pad);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup grid = (ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.custom)).getChildAt(0);
        // The first box of each of the four grid rows is checked; the assertions below pin which
        // cells of the pattern array that sets.
        for (int row = 0; row < 4; row++) {
            ((CheckBox) ((ViewGroup) grid.getChildAt(row)).getChildAt(0)).setChecked(true);
        }
        assertEquals(1, pad.getPadPattern()[16]);
        assertEquals(0, pad.getPadPattern()[17]);
        // Saving and then leaving pattern mode locks the pad into its loop, shown by the looped
        // drawable.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.button_pattern).performClick();
        assertTrue(pad.locked);
        assertEquals(R.drawable.green_looped, look(pad));

        runPatterns(1200);
        assertTrue(sounds().plays(3) >= 1);

        tap(pad);
        assertEquals(R.drawable.green_looped_pause, look(pad));
        // The 200 ms wait lets a step already under way finish before the count is cleared, so the
        // next 1200 ms must show no plays at all.
        runPatterns(200);
        shadowOf(activity.soundPool).clearPlayed();
        runPatterns(1200);
        assertEquals(0, sounds().plays(3));
        tap(pad);
        assertEquals(R.drawable.green_looped, look(pad));
        runPatterns(1200);
        assertTrue(sounds().plays(3) >= 1);

        activity.findViewById(R.id.button_pattern).performClick();
        tap(pad);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button clears the pattern: the pad is unlocked, the metronome is released to
        // null and the normal drawable returns.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pad.locked);
        assertNull(activity.metronome);
        assertEquals(R.drawable.green_normal, look(pad));
    }

    @Test
    public void aRecordedTakeIsSavedAsWav() throws Exception {
        start(new Intent());
        File folder = new File(AppUtils.getRecordsFolderPath(activity));
        // Two clicks with no pad touched must not leave a file behind.
        activity.findViewById(R.id.button_record).performClick();
        activity.findViewById(R.id.button_record).performClick();
        assertEquals(0, folder.listFiles().length);

        activity.findViewById(R.id.button_record).performClick();
        tap(activity.pads[0]);
        Thread.sleep(400);
        tap(activity.pads[5]);
        // The gap in milliseconds between the two recorded starts, about 400, is used below as the
        // second pad's offset in the file.
        int apart = (int) (activity.trackRecorder.padEvents.get(1).getStartTime()
                - activity.trackRecorder.padEvents.get(0).getStartTime());
        activity.findViewById(R.id.button_record).performClick();

        File wav = new File(folder, "DUBSTEP DRUM PADS GURU - Dubstep Start 2.wav");
        assertTrue(wav.exists());
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(data.array(), 0, 4));
        // Header fields at their WAV offsets: 2 channels at 22, 44100 Hz at 24, 16 bits at 34, and
        // at 40 a data size equal to the file length minus the 44-byte header.
        assertEquals(2, data.getShort(22));
        assertEquals(44100, data.getInt(24));
        assertEquals(16, data.getShort(34));
        assertEquals(data.capacity() - 44, data.getInt(40));
        // The first pad's 0.25 s tone, a gap, and the second pad where it was played.
        int first = 0;
        // The first non-zero millisecond marks where the take's sound begins, and the later
        // windows are measured from it.
        while (peak(data, first, first + 1) == 0) {
            first++;
        }
        assertTrue(peak(data, first, first + 100) > 1000);
        // Starting at 260 ms leaves 10 ms of slack after the 0.25 s tone, and stopping 10 ms
        // before the second start allows for rounding.
        assertEquals(0, peak(data, first + 260, first + apart - 10));
        assertTrue(peak(data, first + apart, first + apart + 100) > 1000);
    }

    @Test
    public void theMixKeepsWhatANewEventEndsWithAndEmptyOrSilentTakesDoNotThrow() throws Exception {
        start(new Intent());
        TrackRecorder recorder = activity.trackRecorder;
        // Where only the first buffer has sound, its value of 100 is kept. Where both hold 100,
        // the mix is 142, below the plain sum of 200.
        short[] mix = recorder.mixBuffers(new short[]{100, 100, 100, 100}, new short[]{0, 0, 100, 100}, 2, 2);
        assertEquals(100, mix[0]);
        assertEquals(142, mix[2]);

        // With no events recorded, finishing returns false.
        assertFalse(recorder.finishRecording(null));
        File silent = new File(activity.getFilesDir(), "silent.wav");
        // An all-zero file of 444 bytes, a zero header and 400 bytes of silence; a take made from
        // it must return true without throwing.
        Files.write(silent.toPath(), new byte[44 + 400]);
        recorder.setFromFileSystem(true);
        recorder.padEvents.add(new PadPlayback(silent.getPath(), 0, 0, 1.0f));
        assertTrue(recorder.finishRecording(null));
    }

    @Test
    public void lightThemePadsLoopInTheirOwnColour() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pads_theme", "light").commit();
        start(new Intent());
        activity.pads[4].showLoopedBackground();
        // Under the light theme the looped background is still green_looped.
        assertEquals(R.drawable.green_looped, look(activity.pads[4]));
    }

    private static int peak(ByteBuffer wav, int fromMillis, int toMillis) {
        int peak = 0;
        // 176 bytes per ms comes from 44100 frames × 4 bytes / 1000, rounded down from 176.4; for
        // example, 400 ms starts at byte 44 + 70400. Stepping by 2 reads every 16-bit sample of
        // both channels, and capacity − 1 keeps getShort inside the buffer.
        for (int i = 44 + fromMillis * 176; i < Math.min(wav.capacity() - 1, 44 + toMillis * 176); i += 2) {
            peak = Math.max(peak, Math.abs(wav.getShort(i)));
        }
        return peak;
    }

    @Test
    public void aDownloadedPresetPlaysFromExternalFiles() throws Exception {
        startDownloaded();
        // The downloaded preset's first pad is blue, unlike the default preset's orange.
        assertEquals(R.drawable.blue_normal, look(activity.pads[0]));
        tap(activity.pads[7]);
        assertTrue(shadowOf(activity.soundPool).wasPathPlayed(path(7)));
        // Only the tapped pad's file plays; its neighbour's count stays at zero.
        assertEquals(0, sounds().plays(6));
    }

    @Test
    public void customPadsTakeTheChosenSample() throws Exception {
        startDownloaded();
        // The first screen is destroyed here because start replaces controller, and tearDown
        // destroys only the last screen.
        controller.pause().stop().destroy();
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        new File(files, "customPresets").mkdirs();
        // Both folders exist, yet the explorer root below lists only wobble_night, so these two
        // are kept out of the sample list.
        new File(files, "presetLogos").mkdirs();
        start(new Intent().putExtra("custom_preset", true));
        Pad pad = activity.pads[2];
        // A custom pad has no sample until one is chosen, and it shows the custom drawable.
        assertNull(pad.padName);
        assertEquals(R.drawable.custom_pad, look(pad));

        tap(pad);
        // The dialog is a fragment, and it is added once the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("customSampleDialog");
        ListView list = dialog.getDialog().findViewById(R.id.listViewSampleExplorer);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("wobble_night", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        assertEquals("..", list.getAdapter().getItem(0));
        // The opened folder lists ".." first and then the twelve WAV files, 13 entries in all.
        assertEquals(13, list.getAdapter().getCount());

        dialog.getDialog().findViewById(R.id.buttonCustomPresetDialogOpen).performClick();
        // Opening with no sample picked only toasts.
        assertEquals(activity.getString(R.string.custom_preset_dialog_sample_path_is_null), ShadowToast.getTextOfLatestToast());
        int row = 1;
        // The row is found by name, so the explorer's order of the files does not matter.
        while (!list.getAdapter().getItem(row).equals("wobble_night_5.wav")) {
            row++;
        }
        String sample = files + "/" + "wobble_night/wobble_night_5.wav";
        // Choosing a file previews it through a MediaPlayer, so the shadow needs a duration for
        // that path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sample), new ShadowMediaPlayer.MediaInfo(100, 0));
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // player is private to the dialog class, hence the reflection.
        java.lang.reflect.Field player = dialog.getClass().getDeclaredField("player");
        player.setAccessible(true);
        dialog.getDialog().findViewById(R.id.buttonCustomPresetDialogOpen).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the dialog ends the preview.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((android.media.MediaPlayer) player.get(dialog)).getState());

        // The chosen path becomes the pad's sample, and the pad switches to a normal colour.
        assertEquals(sample, pad.padName);
        assertEquals(R.drawable.pink_normal, look(pad));
        tap(pad);
        assertTrue(shadowOf(activity.soundPool).wasPathPlayed(sample));

        tap(activity.pads[3]);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("customSampleDialog");
        assertNotNull(dialog);
        // Cancelling leaves pad 3 without a sample.
        dialog.getDialog().findViewById(R.id.buttonCustomPresetDialogCancel).performClick();
        assertNull(activity.pads[3].padName);
    }
}
