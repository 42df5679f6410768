package com.dravenex.dubstepdrumpadsguru.Youtube;

import java.io.Serializable;

/**
 * One video of the feed: its title, where it plays and its thumbnail.
 */
public class YoutubeVideo implements Serializable {
    private final String title;
    private final String url;
    private final String thumbnailUrl;

    /**
     * All three strings are taken from the feed unchecked: url is the item's player link and
     * thumbnailUrl its square thumbnail.
     */
    public YoutubeVideo(String title, String url, String thumbnailUrl) {
        this.title = title;
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
