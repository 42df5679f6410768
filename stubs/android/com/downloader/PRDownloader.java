// Stand-in for PRDownloader (the library is not served here): a real HTTP download into a folder,
// with progress, completion and error reported on the main thread.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Each start runs one plain download on its own new thread, with no pause or resume and no way to
 * cancel, unlike PRDownloader, which can pause, resume and cancel a download.
 */
public class PRDownloader {

    public static Builder download(String url, String dirPath, String fileName) {
        return new Builder(url, new File(dirPath, fileName));
    }

    public static class Builder {
        private final DownloadRequest request;

        Builder(String url, File file) {
            request = new DownloadRequest(url, file);
        }

        public DownloadRequest build() {
            return request;
        }
    }

    public static class DownloadRequest {
        private final String url;
        private final File file;
        private final Handler main = new Handler(Looper.getMainLooper());
        private OnStartOrResumeListener startListener;
        private OnProgressListener progressListener;

        DownloadRequest(String url, File file) {
            this.url = url;
            this.file = file;
        }

        public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
            startListener = listener;
            return this;
        }

        /**
         * The listener is ignored here and is never called, while PRDownloader calls it when a
         * download is paused.
         */
        public DownloadRequest setOnPauseListener(OnPauseListener listener) {
            return this;
        }

        /**
         * The listener is ignored here and is never called, while PRDownloader calls it when a
         * download is cancelled.
         */
        public DownloadRequest setOnCancelListener(OnCancelListener listener) {
            return this;
        }

        public DownloadRequest setOnProgressListener(OnProgressListener listener) {
            progressListener = listener;
            return this;
        }

        public int start(final OnDownloadListener listener) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        download();
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDownloadComplete();
                            }
                        });
                    } catch (final Exception e) {
                        file.delete();
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(new Error(e));
                            }
                        });
                    }
                }
            }).start();
            return file.hashCode();
        }

        private void download() throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new java.io.IOException("HTTP " + connection.getResponseCode());
                }
                if (startListener != null) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            startListener.onStartOrResume();
                        }
                    });
                }
                final long total = connection.getContentLength();
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                        done += read;
                        final Progress progress = new Progress(done, total);
                        if (progressListener != null) {
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressListener.onProgress(progress);
                                }
                            });
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
