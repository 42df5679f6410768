/*
 * Holds a tutorial file's integer version and entries; Gson leaves tutorials null when that key is
 * missing, and PresetCatalog then returns an empty list.
 */
package tutorial;

import java.util.ArrayList;

import u2.PresetEntry;

/**
 * Model of the tutorial files (basic_tutorials.json, preset_tutorials.json).
 */
public class TutorialVersion {
    private int version;
    private ArrayList<PresetEntry> tutorials;

    public int getVersion() {
        return version;
    }

    public ArrayList<PresetEntry> getTutorials() {
        return tutorials;
    }
}
