package com.dravenex.dubstepdrumpadsguru.presets;

import android.content.Context;

import com.dravenex.dubstepdrumpadsguru.util.AppUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import preset.PresetConfig;

/**
 * Reads presets_configuration.json: the copy that ConfigSyncTask saved, else the bundled one.
 */
public class PresetLoader {
    /** The loaded preset's file name: its sounds are <presetName>/<presetName>_1..12.wav. */
    public String presetName;
    /**
     * The loaded preset's own lists, not copies. After a failed load, all four fields keep the
     * last successful values.
     */
    public ArrayList<String> padColors;
    public ArrayList<Integer> chokeGroups;
    public Preset loadedPreset;

    /** All presets, in the order of the configuration file. */
    public ArrayList<Preset> load(Context context) {
        try {
            // Any read or parse failure gives an empty list, so a load by position then returns
            // false.
            PresetConfig config = new Gson().fromJson(AppUtils.readDataFile(context, "presets_configuration.json"), PresetConfig.class);
            return new ArrayList<>(config.getPresets());
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /** Loads the preset at that position; false when there is none. */
    public boolean load(String position, Context context) {
        ArrayList<Preset> presets = load(context);
        int index;
        try {
            // The position is a decimal index: "3" is the fourth preset.
            index = Integer.parseInt(position);
        } catch (NumberFormatException e) {
            return false;
        }
        if (index < 0 || index >= presets.size()) {
            return false;
        }
        loadedPreset = presets.get(index);
        presetName = loadedPreset.getFileName();
        padColors = loadedPreset.getPadColors();
        chokeGroups = loadedPreset.getChokeGroups();
        return true;
    }
}
