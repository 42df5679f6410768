/*
 * Holds the configuration's version string and preset list; there are no setters, and both getters
 * return null until the fields are filled.
 */
package preset;

import com.dravenex.dubstepdrumpadsguru.presets.Preset;

import java.util.ArrayList;

/**
 * Model of presets_configuration.json.
 */
public class PresetConfig {
    private String version;
    private ArrayList<Preset> presets;

    public String getVersion() {
        return version;
    }

    public ArrayList<Preset> getPresets() {
        return presets;
    }
}
