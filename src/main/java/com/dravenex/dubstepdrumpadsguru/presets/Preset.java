/*
 * Holds one preset entry as read from the configuration file. There are no setters: Gson fills the
 * fields by field name when PresetLoader parses the file, and each getter returns the stored value
 * as is.
 */
package com.dravenex.dubstepdrumpadsguru.presets;

import java.util.ArrayList;

/**
 * One preset of presets_configuration.json.
 */
public class Preset {
    private String key;
    private String name;
    private String tag;
    private String subtitle;
    private String description;
    private String tags;
    private String image;
    private String fileName;
    private String purchased;
    private String youtubeId;
    private String previewFile;
    private String logoFileName;
    /** One colour name per pad (orange, pink, green, blue). */
    private ArrayList<String> padColors;
    /** One choke group per pad; -1 is none. */
    private ArrayList<Integer> chokeGroups;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getTags() {
        return tags;
    }

    public String getImage() {
        return image;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPurchased() {
        return purchased;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public String getPreviewFile() {
        return previewFile;
    }

    public String getLogoFileName() {
        return logoFileName;
    }

    /**
     * MainActivity reads entry i for pad i, from 0 to 11, so this list needs twelve entries.
     */
    public ArrayList<String> getPadColors() {
        return padColors;
    }

    /**
     * Null when the entry in the file has no such key, since Gson leaves absent fields unset.
     */
    public ArrayList<Integer> getChokeGroups() {
        return chokeGroups;
    }
}
