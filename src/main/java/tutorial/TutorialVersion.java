package tutorial;

/**
 * Model of the tutorial files (basic_tutorials.json, preset_tutorials.json).
 */
public class TutorialVersion {
    private int version;

    public int getVersion() {
        return version;
    }
}
