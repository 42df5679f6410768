/*
 * Tutorial screen that plays a preset's step sequences on twelve pads. onCreate picks the preset
 * and tutorial from the intent, loads the preset, then binds the views, reads bpm, disabled pads
 * and sequences, and loads one wav per pad into a SoundPool. Preview mode and live playback both
 * use a Metronome whose steps come back through onStep, which flashes the step's pads and plays
 * them only in preview. Learn mode has no metronome: it highlights one group of pads at a time and
 * moves on once the user has touched all of them. The flags playing, previewing and liveMode
 * decide which buttons respond.
 */
package com.dravenex.dubstepdrumpadsguru.tutorials;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dravenex.dubstepdrumpadsguru.R;
import com.dravenex.dubstepdrumpadsguru.presets.PresetLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;

import u2.HowToUseDialog;
import u2.PresetCatalog;
import u2.PresetEntry;

public class TutorialActivity extends Activity implements View.OnClickListener,
        PadTutorial.PadTutorialListener, MetronomeTask.StepListener {

    // Element counts
    final int padCount = 12;
    final int initialStep = 0;
    Dialog bpmDialog;
    // Audio Fields
    SoundPool soundPool;
    AssetManager assets;
    /**
     * Default only; loadPreset replaces it with the tutorial entry's bpm.
     */
    int bpm = 100;
    // PresetLoader
    PresetLoader presetLoader;
    int presetPosition;
    /**
     * Selects where loadSounds reads the wav files: the app's external files directory when true,
     * the assets when false.
     */
    boolean presetDownloadable;
    private SharedPreferences preferences;
    private boolean liveMode;
    private boolean playing;
    private boolean previewing;
    private boolean basicMode;
    private int tutorialPosition;
    /**
     * Pad indices (0 to 11) that loadPreset disables.
     */
    private ArrayList<Integer> disabledPads;
    /**
     * One list of pad indices per metronome step, in order; a step may be empty.
     */
    private ArrayList<ArrayList<Integer>> sequences;
    /**
     * The non-empty steps of sequences, in the same order, walked by learn mode.
     */
    private ArrayList<ArrayList<Integer>> sequenceGroups = new ArrayList<>();
    private ArrayList<Integer> currentGroup = new ArrayList<>();
    /**
     * Holds positions inside currentGroup, not pad indices, so its size can be compared with the
     * group's size.
     */
    private ArrayList<Integer> pressedPads = new ArrayList<>();
    private ArrayList<Integer> nextGroup = new ArrayList<>();
    /**
     * Index into sequenceGroups of the group the learner must press next.
     */
    private int groupIndex = 0;
    // Views
    private PadTutorial pad1;
    private PadTutorial pad2;
    private PadTutorial pad3;
    private PadTutorial pad4;
    private PadTutorial pad5;
    private PadTutorial pad6;
    private PadTutorial pad7;
    private PadTutorial pad8;
    private PadTutorial pad9;
    private PadTutorial pad10;
    private PadTutorial pad11;
    private PadTutorial pad12;
    /**
     * Pad i + 1 sits at index i, and the sequence entries index into this array.
     */
    private PadTutorial[] pads;
    private Button menuButton;
    private Button startButton;
    private Button bpmButton;
    private Button learnButton;
    private Button listenButton;
    // Metronome
    private Metronome metronome;


    /**
     * The metronome's interval is fixed when it starts, so a running one is rebuilt at the new
     * bpm. If it is not running, only the label changes and the new bpm is used at the next start.
     */
    private void updateBpm() {
        bpmButton.setText("BPM " + bpm);
        if (metronome != null) {
            if (metronome.isRunning()) {
                metronome.stop();
                metronome = null;


                // sequences.size() is used as the step count, so the beat wraps after the last
                // step, empty steps included.
                metronome = new Metronome(bpm, this, sequences.size());
                metronome.start();
            }
        }
    }

    private void loadAdView() {
        final AdView adView = findViewById(R.id.adViewTutorial);
        adView.loadAd(new AdRequest.Builder().build());
    }

    private void showMissingFileDialog() {
        new MaterialDialog.Builder(this)
                .cancelable(false)
                .contentColorRes(R.color.text_description)
                .backgroundColorRes(R.color.colorPrimary)
                .content(R.string.tutorials_file_not_exist)
                .positiveText(R.string.dialog_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        onBackPressed();
                    }
                })
                .show();
    }

    private void showBpmDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_tutorial_bpm_set, null);
        dialogBuilder.setView(dialogView);

        Button doneButton = dialogView.findViewById(R.id.button_tutorial_dialog_bpm_done);
        SeekBar bpmSeekbar = dialogView.findViewById(R.id.seekbar_tutorial_dialog_set_bpm);
        final TextView bpmText = dialogView.findViewById(R.id.text_view_tutorial_dialog_set_bpm);
        bpmText.setText(Integer.toString(bpm));
        bpmDialog = dialogBuilder.create();

        // The seekbar is offset by 50: bpm 100 sets progress 50, and progress 0 means 50 bpm.
        bpmSeekbar.setProgress(bpm - 50);
        bpmSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int lastBpm = bpm;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lastBpm = progress;
                bpm = progress + 50;
                bpmText.setText(Integer.toString(bpm));

                // Called on every change, so a running metronome is rebuilt each time the slider
                // moves.
                updateBpm();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateBpm();
                if (bpmDialog != null && bpmDialog.isShowing()) {
                    bpmDialog.dismiss();
                }
            }
        });
        bpmDialog.show();

    }

    /**
     * onClick only lets this run when nothing is playing or a preview is on, so the first branch
     * ends a preview. Starting sets both playing and previewing, which blocks the start and learn
     * buttons and makes onStep play sounds.
     */
    private void togglePreview() {
        if (playing || previewing) {
            playing = false;
            previewing = false;
            listenButton.setText(getString(R.string.tutorials_menu_listen));
            startButton.setAlpha(1f);
            learnButton.setAlpha(1f);
            for (int i = 0; i < pads.length; i++) {
                pads[i].setPreviewMode(false);
            }
            if (metronome != null) {
                metronome.stop();
                metronome = null;
            }
        } else {
            previewing = true;
            playing = true;
            listenButton.setText(getString(R.string.tutorials_menu_stop_listen));
            startButton.setAlpha(0.5f);
            learnButton.setAlpha(0.5f);
            for (int i = 0; i < pads.length; i++) {
                // Pads in preview mode ignore touches while the metronome plays them.
                pads[i].setPreviewMode(true);
            }

            metronome = new Metronome(bpm, this, sequences.size());
            metronome.start();
        }
    }

    // Start tutorial play back
    private void togglePlayback() {
        // Live mode runs the metronome so the user plays along with the flashes. Learn mode
        // highlights the first group and turns on learn mode on every pad, so touches reach
        // onPadLearnTouch.
        if (!playing) {
            playing = true;
            listenButton.setAlpha(0.5f);
            startButton.setBackgroundResource(R.drawable.icon_tutorial_stop);
            for (int i = 0; i < pads.length; i++) pads[i].setTutorialRunning(true);
            if (liveMode) {
                metronome = new Metronome(bpm, this, sequences.size());
                metronome.start();
            } else {
                groupIndex = 0;
                for (int q = 0; q < sequenceGroups.get(groupIndex).size(); q++) {
                    pads[sequenceGroups.get(groupIndex).get(q)].showPressed();
                }
                for (int i = 0; i < pads.length; i++) {
                    pads[i].setLearnMode(true);
                }
            }


        } else {
            playing = false;
            listenButton.setAlpha(1f);
            startButton.setBackgroundResource(R.drawable.icon_tutorial_play);
            for (int i = 0; i < pads.length; i++) {
                pads[i].setTutorialRunning(false);
            }
            if (liveMode) {
                // A pause has already stopped the metronome and cleared it.
                if (metronome != null) {
                    metronome.stop();
                    metronome = null;
                }
            } else {
                // Stopping learn mode resets progress to the first group and clears every
                // highlight, including pads touched halfway through a group.
                groupIndex = 0;
                pressedPads.clear();
                for (int i = 0; i < pads.length; i++) {
                    pads[i].showNormal();
                }

                for (int i = 0; i < pads.length; i++) {
                    pads[i].setLearnMode(false);
                }
            }
        }
    }

    private void initViews() {
        // At most padCount (12) streams, so every pad can sound at once.
        soundPool = new SoundPool(padCount, AudioManager.STREAM_MUSIC, 0);
        menuButton = findViewById(R.id.button_tutorial_menu);
        startButton = findViewById(R.id.button_tutorial_start);
        learnButton = findViewById(R.id.button_tutorial_learn);
        bpmButton = findViewById(R.id.button_tutorial_bpm);
        listenButton = findViewById(R.id.button_tutorial_preview);

        menuButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        bpmButton.setOnClickListener(this);
        learnButton.setOnClickListener(this);
        listenButton.setOnClickListener(this);


        pad1 = findViewById(R.id.tutorial_pad1);
        pad2 = findViewById(R.id.tutorial_pad2);
        pad3 = findViewById(R.id.tutorial_pad3);
        pad4 = findViewById(R.id.tutorial_pad4);
        pad5 = findViewById(R.id.tutorial_pad5);
        pad6 = findViewById(R.id.tutorial_pad6);
        pad7 = findViewById(R.id.tutorial_pad7);
        pad8 = findViewById(R.id.tutorial_pad8);
        pad9 = findViewById(R.id.tutorial_pad9);
        pad10 = findViewById(R.id.tutorial_pad10);
        pad11 = findViewById(R.id.tutorial_pad11);
        pad12 = findViewById(R.id.tutorial_pad12);

        pad1.setPadTutorialListener(this);
        pad2.setPadTutorialListener(this);
        pad3.setPadTutorialListener(this);
        pad4.setPadTutorialListener(this);
        pad5.setPadTutorialListener(this);
        pad6.setPadTutorialListener(this);
        pad7.setPadTutorialListener(this);
        pad8.setPadTutorialListener(this);
        pad9.setPadTutorialListener(this);
        pad10.setPadTutorialListener(this);
        pad11.setPadTutorialListener(this);
        pad12.setPadTutorialListener(this);

        pads = new PadTutorial[]{pad1, pad2, pad3, pad4, pad5, pad6, pad7,
                pad8, pad9, pad10, pad11, pad12};

        assets = getResources().getAssets();
        // loadPreset writes to the pads and bpmButton, so it must run after they are bound and the
        // pads array is built.
        loadPreset();
        loadAdView();
    }

    /**
     * Called on the UI thread with the metronome's step. Example: if sequences.get(2) is [0, 5],
     * the third step flashes pad1 and pad6 and, in preview, plays both. An empty step does
     * nothing.
     */
    @Override
    public void onStep(int step) {
        currentGroup = sequences.get(step);
        for (int i = 0; i < currentGroup.size(); i++) {
            pads[currentGroup.get(i)].flash();
            if (previewing) {
                playPadSound(pads[currentGroup.get(i)].getPadStreamID(),
                        pads[currentGroup.get(i)]);
            }
        }
    }

    @Override
    public void onPadLearnTouch(PadTutorial pad) {
        // Only learn mode while playing counts touches, and a touch on a pad outside the current
        // group is ignored. Example with groups [[0, 3], [5]]: touching pad index 3 stores
        // position 1 and touching 0 stores position 0. The count 2 then equals the group size, so
        // [0, 3] goes back to normal, [5] is highlighted and groupIndex becomes 1. Finishing [5]
        // highlights group 0 again, and groupIndex 2 wraps to 0.
        if (!liveMode) {
            if (playing) {
                currentGroup = sequenceGroups.get(groupIndex);
                if (groupIndex == sequenceGroups.size() - 1) {
                    nextGroup = sequenceGroups.get(0); } else {nextGroup = sequenceGroups.get(groupIndex + 1);}

                if (currentGroup.contains(Arrays.asList(pads).indexOf(pad))) {
                    int padIndex = Arrays.asList(pads).indexOf(pad);
                    // Touching the same pad twice within a group counts it once.
                    if (!pressedPads.contains(currentGroup.indexOf(padIndex))) {
                        pressedPads.add(currentGroup.indexOf(padIndex));
                    }

                    if (currentGroup.size() == pressedPads.size()) {
                        for (int i = 0; i < currentGroup.size(); i++) {
                            pads[currentGroup.get(i)].showNormal();
                        }
                        for (int i = 0; i < nextGroup.size(); i++) {
                            pads[nextGroup.get(i)].showPressed();
                        }
                        groupIndex += 1;
                        pressedPads.clear();
                    }

                    if (groupIndex == sequenceGroups.size()) {
                        groupIndex = 0;
                    }
                }
            }
        }

    }

    // Play sound
    @Override
    public void playPadSound(int streamID, PadTutorial pad) {
        // Stopping the pad's previous stream first makes a retrigger restart the sound instead of
        // layering it.
        soundPool.stop(streamID);
        // A pad in a choke group cuts off the other pads of that group before it plays.
        if (pad.chokeGroup != -1) {
            for (int i = 0; i < padCount; i++) {
                PadTutorial otherPad = pads[i];
                if (otherPad.chokeGroup == pad.chokeGroup && pad != otherPad) {
                    soundPool.stop(otherPad.streamId);
                }
            }
        }
        // The new stream id is stored so the next trigger or choke can stop it. Both volumes are
        // 1, priority 0, no loop and rate 1.
        pad.setPadStreamID(soundPool.play(pad.soundId, 1, 1, 0, 0, 1));
    }

    /**
     * Pad n (1 to 12) reads <preset>/<preset>_n.wav, e.g. pad 3 of preset "kit" reads
     * kit/kit_3.wav. Any exception ends the loop and shows a toast, and the pads loaded before it
     * keep their sounds.
     */
    void loadSounds(String presetName) {
        try {
            for (int i = 0; i < pads.length; i++) {
                if (presetDownloadable) {
                    pads[i].soundId = soundPool.load(
                            getExternalFilesDir(null).toString() + "/" + presetName +
                                    "/" + presetName + "_" + (i + 1) + ".wav", 1);
                    pads[i].soundPath = getExternalFilesDir(null).toString() +
                            "/" + presetName + "/" + presetName + "_" + (i + 1) + ".wav";
                } else {
                    // try-with-resources closes the asset descriptor once SoundPool has been
                    // handed it.
                    try (AssetFileDescriptor fd = assets.openFd(presetName + "/" + presetName + "_" + (i + 1) + ".wav")) {
                        pads[i].soundId = soundPool.load(fd, 1);
                    }
                    pads[i].soundPath = presetName + "/" + presetName + "_" + (i + 1) + ".wav";
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.toast_alert_cannot_load_preset), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_tutorial_menu:
                onBackPressed();
                break;
            case R.id.button_tutorial_learn:
                // While previewing, the mode cannot change.
                if (previewing) return;
                if (playing) {
                    togglePlayback();
                    // liveMode follows the button label: LEARN changes to LIVE and sets liveMode,
                    // and LIVE changes back.
                    if (learnButton.getText().equals("LEARN")) {
                        learnButton.setText("LIVE");
                        liveMode = true;
                    } else {
                        learnButton.setText("LEARN");
                        liveMode = false;
                    }
                    // restart playback in the newly selected mode
                    togglePlayback();
                } else {
                    if (learnButton.getText().equals("LEARN")) {
                        learnButton.setText("LIVE");
                        liveMode = true;
                    } else {
                        learnButton.setText("LEARN");
                        liveMode = false;
                    }
                }
                break;

            case R.id.button_tutorial_preview:
                if (playing) {
                    // While a tutorial plays without preview, the listen button is ignored.
                    if (!previewing) return;
                }
                togglePreview();
                break;

            case R.id.button_tutorial_bpm:
                showBpmDialog();
                break;

            case R.id.button_tutorial_start:
                if (previewing) return;
                togglePlayback();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        presetLoader = new PresetLoader();
        Intent intent = getIntent();
        // Basic tutorials always use preset 0 from the assets. Preset tutorials take the preset
        // position and the downloadable flag from the extras. With neither extra, positions stay 0
        // and the preset is read from the assets.
        if (intent.hasExtra("tutorial_basic_position")) {
            presetPosition = 0;
            tutorialPosition = intent.getIntExtra("tutorial_basic_position", 0);
            presetDownloadable = false;
            basicMode = true;
        } else if (intent.hasExtra("tutorial_preset_position")) {
            presetPosition = intent.getIntExtra("preset_position", 0);
            tutorialPosition = intent.getIntExtra("tutorial_preset_position", 0);
            presetDownloadable = intent.getBooleanExtra("isPresetDownloadable", false);
        }
        // Views, sounds and the help dialog are set up only when the preset loads.
        if (presetLoader.load(Integer.toString(presetPosition), this)) {
            initViews();
            loadSounds(presetLoader.presetName);

            showHowToUse();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen stops the steps; playing stays set, so the next stop press has no
        // metronome to stop.
        if (metronome != null) {
            metronome.stop();
            metronome = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pool lives as long as the screen; it is null when the preset failed to load.
        if (soundPool != null) {
            soundPool.release();
        }
    }

    void loadPreset() {
        PresetCatalog presetCatalog = new PresetCatalog();
        ArrayList<PresetEntry> presetEntries = presetCatalog.load(this, basicMode);
        // A tutorial position past the catalog shows a dialog whose OK leaves the screen, and
        // nothing after it runs.
        if (tutorialPosition >= presetEntries.size()) {
            showMissingFileDialog();
            return;
        }
        PresetEntry entry = presetEntries.get(tutorialPosition);
        bpm = entry.getBpm();
        disabledPads = entry.getDisabledPads();
        sequences = entry.getSequences();

        // Disabled pads get the custom drawable, stop responding and keep choke group -1. The
        // others take their color and choke group from the preset at the same index.
        for (int k = 0; k < pads.length; k++) {
            if (disabledPads.contains(k)) {
                pads[k].setPadDrawables("");
                pads[k].setEnabled(false);
            } else {
                pads[k].setPadDrawables(presetLoader.padColors.get(k));
                pads[k].chokeGroup = presetLoader.chokeGroups.get(k);
            }
        }
        bpmButton.setText("BPM " + bpm);

        // Example: sequences [[0], [], [3, 4]] gives the groups [[0], [3, 4]].
        for (int i = 0; i < sequences.size(); i++) {
            if (sequences.get(i).size() != 0) {
                sequenceGroups.add(sequences.get(i));
            }
        }
    }

    void showHowToUse() {
        // The help dialog appears on every visit until the preference equals "done"; without the
        // preference the default "0" shows it.
        if (!preferences.getString("tutorials_how_to_use", "0").equals("done")) {
            DialogFragment howToUseFragment = new HowToUseDialog();
            howToUseFragment.setStyle(DialogFragment.STYLE_NO_FRAME,
                    android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            howToUseFragment.show(getFragmentManager(), "tutorialHowToUseDialogFragment");
        }
    }
}
