/*
 * Drives the pad screen. onCreate starts the account and configuration tasks, creates a SoundPool
 * for the twelve pads and loads either the preset at the intent's position or blank custom pads.
 * Pad presses arrive through playPad and stopPad, which play or stop SoundPool streams and, while
 * recording, feed TrackRecorder. A blank pad opens CustomSampleDialog, and the dialog's answer
 * fills the pad remembered in customPadIndex. The pattern editor edits a 32-step pattern of the
 * selected pad. Looping locks the pad and starts one shared Metronome whose onStep retriggers
 * every locked pad. The metronome stops once no pad is locked or the screen is destroyed.
 */
package com.dravenex.dubstepdrumpadsguru.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dravenex.dubstepdrumpadsguru.R;
import com.dravenex.dubstepdrumpadsguru.custom_presets.CustomSampleDialog;
import com.dravenex.dubstepdrumpadsguru.menu.MenuActivity;
import com.dravenex.dubstepdrumpadsguru.presets.PresetLoader;
import com.dravenex.dubstepdrumpadsguru.tutorials.Metronome;
import com.dravenex.dubstepdrumpadsguru.tutorials.MetronomeTask;

import app.sync.AuthTask;
import app.sync.ConfigSyncTask;

/**
 * The pad screen: twelve pads that play the preset's sounds, recording, pad settings, looped
 * patterns and custom pads.
 */
public class MainActivity extends Activity implements View.OnClickListener,
        CustomSampleDialog.SampleChosenListener, MetronomeTask.StepListener {

    /**
     * The order sets the pad index: pads[i] is bound to PAD_IDS[i] and plays sample number i + 1.
     */
    static final int[] PAD_IDS = {R.id.pad1, R.id.pad2, R.id.pad3, R.id.pad4, R.id.pad5, R.id.pad6,
            R.id.pad7, R.id.pad8, R.id.pad9, R.id.pad10, R.id.pad11, R.id.pad12};
    /**
     * Must equal the length of PAD_IDS, since onCreate indexes that array up to padCount - 1.
     */
    final int padCount = 12;
    /**
     * The editor lays steps out in rows of eight, so 32 steps give four rows.
     */
    final int patternSteps = 32;
    final int patternBpm = 120;

    Pad[] pads = new Pad[padCount];
    /**
     * Holds only the latest stream each pad started. stopPad stops that stream, and an older
     * overlapping stream of the same pad plays on until it ends.
     */
    int[] streamIds = new int[padCount];
    boolean patternSelectMode;
    boolean padSettingsMode;
    int selectedPadIndex;

    SoundPool soundPool;
    TrackRecorder trackRecorder;
    Metronome metronome;
    PresetLoader presetLoader;
    boolean presetDownloadable;
    boolean customPreset;
    String presetTitle;
    /**
     * Remembers which blank pad opened the dialog, since onSampleChosen receives no pad.
     */
    private int customPadIndex;
    private String theme;
    private Button recordButton, padSettingsButton, patternButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        theme = preferences.getString("pads_theme", "default");
        // A fresh install gets its device user; then the server's newer presets and tutorials
        // (the default executor runs the two in this order).
        String userHash = preferences.getString("userhash", null);
        if (userHash == null) {
            new AuthTask(this, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)).execute();
        }
        new ConfigSyncTask(this, userHash).execute();
        // One stream per pad lets all twelve pads sound at once.
        soundPool = new SoundPool(padCount, AudioManager.STREAM_MUSIC, 0);
        trackRecorder = new TrackRecorder(this);

        recordButton = findViewById(R.id.button_record);
        padSettingsButton = findViewById(R.id.button_pad_settings);
        patternButton = findViewById(R.id.button_pattern);
        findViewById(R.id.button_menu).setOnClickListener(this);
        recordButton.setOnClickListener(this);
        padSettingsButton.setOnClickListener(this);
        patternButton.setOnClickListener(this);
        for (int i = 0; i < padCount; i++) {
            pads[i] = findViewById(PAD_IDS[i]);
            pads[i].index = i;
        }

        Intent intent = getIntent();
        // Only the presence of the extra counts; its value is not read.
        customPreset = intent.hasExtra("custom_preset");
        presetDownloadable = intent.getBooleanExtra("isPresetDownloadable", false);
        String presetPosition = intent.getStringExtra("preset_position");
        if (customPreset) {
            presetTitle = getString(R.string.custom_preset_title);
            for (Pad pad : pads) {
                // Custom pads are coloured with an empty colour name before any sample is chosen.
                pad.setPadColor("", theme);
            }
        } else {
            presetLoader = new PresetLoader();
            // Without a position extra, the first preset ("0") loads. When load returns false,
            // presetTitle stays null and no sounds load.
            if (presetLoader.load(presetPosition != null ? presetPosition : "0", this)) {
                presetTitle = presetLoader.loadedPreset.getName();
                loadSounds(presetLoader.presetName);
            }
        }
        // Custom samples and downloaded presets are files; bundled presets are assets.
        trackRecorder.setFromFileSystem(customPreset || presetDownloadable);
    }

    void loadSounds(String presetName) {
        try {
            for (int i = 0; i < padCount; i++) {
                // Example: presetName "dub" and i = 0 give "dub/dub_1.wav". For downloaded presets
                // this path sits under the external files directory; otherwise it is an asset
                // path.
                String file = presetName + "/" + presetName + "_" + (i + 1) + ".wav";
                if (presetDownloadable) {
                    pads[i].padName = getExternalFilesDir(null) + "/" + file;
                    pads[i].sampleId = soundPool.load(pads[i].padName, 1);
                } else {
                    pads[i].padName = file;
                    // The asset descriptor is closed as soon as load has been called.
                    try (AssetFileDescriptor fd = getAssets().openFd(file)) {
                        pads[i].sampleId = soundPool.load(fd, 1);
                    }
                }
                // padColors needs an entry for every pad; a shorter list throws here, and the
                // catch below turns that into the toast.
                pads[i].setPadColor(presetLoader.padColors.get(i), theme);
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.toast_alert_cannot_load_preset), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    public void playPad(Pad pad, long eventTime) {
        if (pad.padName == null) {
            // A blank custom pad asks for its sample first.
            customPadIndex = pad.index;
            new CustomSampleDialog().show(getFragmentManager(), "customSampleDialog");
            return;
        }
        // Plays at full volume on both sides, with priority 0, no looping, and the pad's pitch as
        // the playback rate.
        streamIds[pad.index] = soundPool.play(pad.sampleId, 1, 1, 0, 0, pad.getPadPitch());
        if (trackRecorder.isRecording()) {
            pad.resetPlayback();
            trackRecorder.addPadEvent(pad, eventTime);
            // The mark lets stopPad end exactly the events this pad started while recording.
            pad.setPadMustBeCutInRecording(true);
        }
    }

    public void stopPad(Pad pad, long eventTime) {
        soundPool.stop(streamIds[pad.index]);
        // A pad pressed before recording began is released without an end event, since its mark
        // was never set.
        if (trackRecorder.isRecording() && pad.isPadMustBeCutInRecording()) {
            trackRecorder.endPadEvent(pad, eventTime);
            pad.setPadMustBeCutInRecording(false);
        }
    }

    @Override
    public void onSampleChosen(String samplePath, String color, String buttonName) {
        // Cancel reports an empty path: the pad stays blank.
        if (samplePath.isEmpty()) {
            return;
        }
        // customPadIndex was set by the playPad call that opened the dialog.
        Pad pad = pads[customPadIndex];
        pad.padName = samplePath;
        pad.sampleId = soundPool.load(samplePath, 1);
        pad.setPadColor(color, theme);
    }

    public void openPatternEditor() {
        final Pad pad = pads[selectedPadIndex];
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        // Step numbers run row by row; for example, row 2, column 3 is step 19.
        for (int row = 0; row < patternSteps / 8; row++) {
            LinearLayout line = new LinearLayout(this);
            for (int column = 0; column < 8; column++) {
                final int step = row * 8 + column;
                CheckBox box = new CheckBox(this);
                box.setChecked(pad.getPadPattern()[step] != 0);
                // Each tick writes the pad's pattern at once, so Close keeps the edits; Close just
                // does not lock or unlock the pad.
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean checked) {
                        pad.setPatternStep(step, (byte) (checked ? 1 : 0));
                    }
                });
                line.addView(box);
            }
            grid.addView(line);
        }
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.pattern_editor_title, selectedPadIndex + 1))
                .setView(grid)
                .setPositiveButton(R.string.pattern_loop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pad.locked = true;
                        pad.showLoopedBackground();
                        // Only one metronome runs for all pads, so looping a second pad reuses it;
                        // this activity is passed to it as the StepListener.
                        if (metronome == null) {
                            metronome = new Metronome(patternBpm, MainActivity.this, patternSteps);
                            metronome.start();
                        }
                    }
                })
                .setNeutralButton(R.string.pattern_clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pad.clearPattern();
                        pad.locked = false;
                        // Runs after the unlock, so clearing the last looped pad stops the
                        // metronome.
                        stopPatternsIfNoneLooped();
                    }
                })
                .setNegativeButton(R.string.pattern_close, null)
                .show();
    }

    private void stopPatternsIfNoneLooped() {
        for (Pad pad : pads) {
            if (pad.locked) {
                return;
            }
        }
        if (metronome != null) {
            metronome.stop();
            metronome = null;
        }
    }

    @Override
    public void onStep(int step) {
        for (Pad pad : pads) {
            // Stopping first restarts the pad's sound from the start on each active step instead
            // of stacking streams. While recording, it also closes any open event before a new one
            // begins.
            if (pad.locked && pad.getPadPattern()[step] != 0) {
                stopPad(pad, System.currentTimeMillis());
                playPad(pad, System.currentTimeMillis());
            }
        }
    }

    private void toggleRecording() {
        if (!trackRecorder.isRecording()) {
            trackRecorder.startRecording();
            recordButton.setSelected(true);
            recordButton.setText(R.string.main_stop_recording);
            return;
        }
        trackRecorder.stopRecording();
        recordButton.setSelected(false);
        recordButton.setText(R.string.main_record);
        // A take without a pad has nothing to mix.
        if (trackRecorder.padEvents.isEmpty()) {
            Toast.makeText(this, R.string.main_nothing_recorded, Toast.LENGTH_SHORT).show();
            return;
        }
        // The WAV is saved under the preset title, and the toast is shown, only when
        // finishRecording reports success.
        if (trackRecorder.finishRecording(null)) {
            trackRecorder.saveWav(presetTitle, false);
            Toast.makeText(this, R.string.main_recording_saved, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_menu:
                startActivity(new Intent(this, MenuActivity.class));
                break;
            case R.id.button_record:
                toggleRecording();
                break;
            case R.id.button_pad_settings:
                // Both modes are toggles, and the button shows each mode's state as selected.
                padSettingsMode = !padSettingsMode;
                padSettingsButton.setSelected(padSettingsMode);
                break;
            case R.id.button_pattern:
                patternSelectMode = !patternSelectMode;
                patternButton.setSelected(patternSelectMode);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The metronome stops before the SoundPool is released, so no later step calls play on a
        // released pool.
        if (metronome != null) {
            metronome.stop();
            metronome = null;
        }
        soundPool.release();
    }
}
