// Stand-in for PRDownloader's OnStartOrResumeListener (the library is not served here).
package com.downloader;

public interface OnStartOrResumeListener {
    void onStartOrResume();
}
