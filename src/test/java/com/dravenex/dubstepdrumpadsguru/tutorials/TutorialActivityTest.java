/*
 * Robolectric tests for the tutorial screen. start() builds TutorialActivity from an intent
 * carrying a basic or preset position, and startBasic() first marks the how-to dialog as done.
 * Each pad's current look is read from the drawable resource its background was created from. Pads
 * are tapped by dispatching a down and an up, then advancing the clock 150 ms. Learn mode can be
 * checked right after each tap, but live and listen modes step from the metronome's own thread, so
 * awaitFlash sleeps and idles until pads light. tearDown pauses whichever activity a test built
 * last.
 */
package com.dravenex.dubstepdrumpadsguru.tutorials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dravenex.dubstepdrumpadsguru.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
    /**
     * Pads are referred to by index into this array, so index 0 is tutorial_pad1 and index 11 is
     * tutorial_pad12.
     */
    private static final int[] PAD_IDS = {R.id.tutorial_pad1, R.id.tutorial_pad2, R.id.tutorial_pad3,
            R.id.tutorial_pad4, R.id.tutorial_pad5, R.id.tutorial_pad6, R.id.tutorial_pad7, R.id.tutorial_pad8,
            R.id.tutorial_pad9, R.id.tutorial_pad10, R.id.tutorial_pad11, R.id.tutorial_pad12};

    private ActivityController<TutorialActivity> controller;
    private TutorialActivity activity;

    @After
    public void tearDown() {
        if (controller != null) {
            // A test that has already destroyed its activity sets controller to null so it is not
            // paused again.
            controller.pause();
        }
    }

    private TutorialActivity start(Intent intent) {
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), TutorialActivity.class);
        controller = Robolectric.buildActivity(TutorialActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    private TutorialActivity startBasic(int position) {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("tutorials_how_to_use", "done").commit();
        return start(new Intent().putExtra("tutorial_basic_position", position));
    }

    private PadTutorial pad(int index) {
        return activity.findViewById(PAD_IDS[index]);
    }

    private Button button(int id) {
        return activity.findViewById(id);
    }

    private static int look(PadTutorial pad) {
        return shadowOf(pad.getBackground()).getCreatedFromResId();
    }

    private List<Integer> pressedPads() {
        List<Integer> pressed = new ArrayList<>();
        for (int i = 0; i < PAD_IDS.length; i++) {
            // A pad counts as pressed only when its pressed and normal looks differ and it
            // currently shows the pressed one. A pad with the same drawable for both is never
            // counted.
            if (pad(i).pressedDrawable != pad(i).normalDrawable && look(pad(i)) == pad(i).pressedDrawable) {
                pressed.add(i);
            }
        }
        return pressed;
    }

    private void tap(int index) {
        // The down and the up share one timestamp. Advancing 150 ms lets any posted or delayed
        // look changes run before the caller checks.
        long now = SystemClock.uptimeMillis();
        pad(index).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad(index).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    /** Lets the metronome's thread post steps until one lights pads; returns those pads. */
    private List<Integer> awaitFlash() throws InterruptedException {
        // The loop tries at most 40 rounds of 50 ms of real time, about two seconds. If no pad
        // lights, it returns the current, possibly empty, list.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            List<Integer> pressed = pressedPads();
            if (!pressed.isEmpty()) {
                // After a flash, it advances the fake clock 250 ms so tasks delayed by that step
                // run before the caller continues.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                return pressed;
            }
        }
        return pressedPads();
    }

    @Test
    public void basicTutorialOpensOnTheFirstPreset() {
        // No done mark is set, so the how-to dialog is shown. The second start shows that closing
        // it is remembered.
        start(new Intent().putExtra("tutorial_basic_position", 0));
        android.app.DialogFragment howTo = (android.app.DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("tutorialHowToUseDialogFragment");
        assertNotNull(howTo);
        howTo.getDialog().findViewById(R.id.button_tutorial_how_to_use_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("tutorialHowToUseDialogFragment"));
        controller.pause();

        start(new Intent().putExtra("tutorial_basic_position", 0));
        assertNull(activity.getFragmentManager().findFragmentByTag("tutorialHowToUseDialogFragment"));
        // The first basic tutorial uses 90 BPM and loads its pad sounds from the dubstep_start
        // asset folder.
        assertEquals("BPM 90", button(R.id.button_tutorial_bpm).getText().toString());
        assertEquals("dubstep_start/dubstep_start_1.wav", pad(0).soundPath);
        assertEquals(R.drawable.orange_normal, look(pad(0)));
        assertEquals(R.drawable.pink_normal, look(pad(2)));
        // Pad index 8 has the custom look and is disabled, so tapping it plays nothing (stream id
        // 0), while tapping pad 0 gives stream id 1.
        assertEquals(R.drawable.custom_pad, look(pad(8)));
        assertFalse(pad(8).isEnabled());

        tap(8);
        assertEquals(0, pad(8).getPadStreamID());
        tap(0);
        assertEquals(1, pad(0).getPadStreamID());
    }

    @Test
    public void learnModeMovesThroughTheGroupsAndWraps() {
        startBasic(0);
        // Start lights the first group. Tapping every lit pad moves to the next group, and after
        // the last group it wraps back to pad 0.
        button(R.id.button_tutorial_start).performClick();
        assertEquals(List.of(0), pressedPads());

        tap(0);
        assertEquals(List.of(1), pressedPads());
        tap(1);
        assertEquals(List.of(0, 2), pressedPads());
        // While pad 2 is still due, tapping pad 0 again does not advance the group.
        tap(0);
        tap(0);
        assertFalse(pressedPads().contains(1));
        tap(2);
        assertEquals(List.of(1), pressedPads());
        tap(1);
        assertEquals(List.of(0), pressedPads());

        // A second press of start stops the tutorial and clears all lit pads.
        button(R.id.button_tutorial_start).performClick();
        assertEquals(List.of(), pressedPads());
    }

    @Test
    public void liveModeFlashesTheStepsAlsoWhenSwitchedWhilePlaying() throws Exception {
        startBasic(1);
        button(R.id.button_tutorial_start).performClick();
        // Switching to live while already playing must still flash one of the six step groups of
        // this tutorial.
        button(R.id.button_tutorial_learn).performClick();
        assertEquals("LIVE", button(R.id.button_tutorial_learn).getText().toString());
        assertTrue(List.of(List.of(0, 4), List.of(2), List.of(1), List.of(0, 5), List.of(1, 6), List.of(3))
                .contains(awaitFlash()));

        // A pause stops the metronome; after the return, stop still stops.
        controller.pause().resume();
        button(R.id.button_tutorial_start).performClick();
        // Real time passes so the beat thread would have posted a step if it were still running.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), pressedPads());
    }

    @Test
    public void listenPlaysTheStepsAndBlocksStartAndLearn() throws Exception {
        startBasic(1);
        Button listen = button(R.id.button_tutorial_preview);
        listen.performClick();
        assertEquals("STOP", listen.getText().toString());

        // While listening, start and learn are ignored: the tutorial does not run and the label
        // stays LEARN.
        button(R.id.button_tutorial_start).performClick();
        button(R.id.button_tutorial_learn).performClick();
        assertFalse(pad(0).tutorialRunning);
        assertEquals("LEARN", button(R.id.button_tutorial_learn).getText().toString());
        List<Integer> flashed = awaitFlash();
        assertFalse(flashed.isEmpty());
        // Each flashed pad was played exactly once.
        for (int index : flashed) {
            assertEquals(1, pad(index).getPadStreamID());
        }

        // Stopping listen restores the label, and start works again.
        listen.performClick();
        assertEquals("LISTEN", listen.getText().toString());
        button(R.id.button_tutorial_start).performClick();
        assertTrue(pad(0).tutorialRunning);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void topButtonsKeepEachWordOnOneLine() {
        startBasic(0);
        button(R.id.button_tutorial_bpm).performClick();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekbar_tutorial_dialog_set_bpm)).setProgress(100);
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[]{R.id.button_tutorial_menu, R.id.button_tutorial_learn, R.id.button_tutorial_bpm, R.id.button_tutorial_preview}) {
            assertEquals(button(id).getText().toString(), 1, button(id).getLineCount());
        }
        assertEquals("BPM 150", button(R.id.button_tutorial_bpm).getText().toString());
    }

    @Test
    public void bpmDialogSetsTheTempoAndRestartsARunningMetronome() throws Exception {
        startBasic(0);
        button(R.id.button_tutorial_learn).performClick();
        button(R.id.button_tutorial_start).performClick();
        button(R.id.button_tutorial_bpm).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar_tutorial_dialog_set_bpm)).setProgress(70);

        assertEquals("120", ((TextView) dialog.findViewById(R.id.text_view_tutorial_dialog_set_bpm)).getText().toString());
        assertEquals("BPM 120", button(R.id.button_tutorial_bpm).getText().toString());
        // The metronome is private, so it is read by reflection to check it took the new tempo and
        // kept running.
        java.lang.reflect.Field field = TutorialActivity.class.getDeclaredField("metronome");
        field.setAccessible(true);
        Metronome metronome = (Metronome) field.get(activity);
        assertEquals(120, metronome.bpm);
        assertTrue(metronome.isRunning());
        dialog.findViewById(R.id.button_tutorial_dialog_bpm_done).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void presetTutorialLoadsThatPresetFromExternalFiles() {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("tutorials_how_to_use", "done").commit();
        // With a downloadable preset at position 1, the sounds come from the external files dir,
        // and the tempo and colours come from that preset.
        start(new Intent().putExtra("tutorial_preset_position", 1).putExtra("preset_position", 1)
                .putExtra("isPresetDownloadable", true));
        String path = activity.getExternalFilesDir(null) + "/wobble_night/wobble_night_1.wav";
        assertEquals(path, pad(0).soundPath);
        assertEquals("BPM 140", button(R.id.button_tutorial_bpm).getText().toString());
        assertEquals(R.drawable.blue_normal, look(pad(0)));

        tap(0);
        // The shadow SoundPool records played paths, which shows the tap played the pad's loaded
        // file.
        assertTrue(shadowOf(activity.soundPool).wasPathPlayed(path));
    }

    @Test
    public void aPresetThatFailsToLoadCanBePaused() {
        // Position 99 loads no preset, so no SoundPool is made, and the activity must still pass
        // through pause, stop and destroy.
        start(new Intent().putExtra("tutorial_preset_position", 0).putExtra("preset_position", 99));
        assertNull(activity.soundPool);
        controller.pause().stop().destroy();
        controller = null;
    }

    /** A step listener that keeps what it hears. */
    public static class Steps extends android.app.Activity implements MetronomeTask.StepListener {
        final List<Integer> heard = new ArrayList<>();

        @Override
        public void onStep(int id) {
            heard.add(id);
        }
    }

    @Test
    public void stepsPostedFromTheBeatThreadArriveInOrder() throws Exception {
        Steps steps = Robolectric.buildActivity(Steps.class).setup().get();
        // A task built with 2 steps counts 0, 1 and then wraps to 0. The steps are run on a
        // separate thread, and idling the main looper delivers them in posting order.
        MetronomeTask task = new MetronomeTask(steps, 2);
        Thread beats = new Thread(() -> {
            task.run();
            task.run();
            task.run();
        });
        beats.start();
        beats.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0, 1, 0), steps.heard);
    }

    @Test
    public void missingTutorialShowsADialogThatLeaves() {
        // A basic position with no tutorial shows the not-exist dialog, and its positive button
        // finishes the activity.
        startBasic(99);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.tutorials_file_not_exist), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }
}
