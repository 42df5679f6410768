// Stand-in for PRDownloader's OnPauseListener (the library is not served here).
package com.downloader;

public interface OnPauseListener {
    void onPause();
}
