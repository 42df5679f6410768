package com.dravenex.dubstepdrumpadsguru.Youtube;

import java.io.Serializable;
import java.util.List;

/**
 * The videos of one channel user, handed from the fetcher thread to the screen in a Message.
 */
public class YoutubeLibrary implements Serializable {
    private final String user;
    private final List<YoutubeVideo> videos;

    /**
     * The list is stored as given; its class must be Serializable too for the Bundle to carry it.
     */
    public YoutubeLibrary(String user, List<YoutubeVideo> videos) {
        this.user = user;
        this.videos = videos;
    }

    public List<YoutubeVideo> getVideos() {
        return videos;
    }
}
