package preset;

/**
 * Model of presets_configuration.json.
 */
public class PresetConfig {
    private String version;

    public String getVersion() {
        return version;
    }
}
