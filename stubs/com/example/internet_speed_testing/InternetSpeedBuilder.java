/*
 * Stand-in for com.example.internet_speed_testing.InternetSpeedBuilder (from the
 * internet-speed-testing library), which no registry serves here: only the members the app calls.
 * start() really downloads the URL with HttpURLConnection (so http.proxyHost/http.proxyPort apply)
 * on a background thread and reports progress and speed on the main thread. No upload is done.
 */
package com.example.internet_speed_testing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;

public class InternetSpeedBuilder {

    private static final String TAG = InternetSpeedBuilder.class.getSimpleName();

    private static final int TIMEOUT_MS = 15000;
    private static final int CHUNK_SIZE = 16 * 1024;
    private static final BigDecimal NANOS_PER_SECOND = BigDecimal.valueOf(1000000000L);

    public interface OnEventInternetSpeedListener {
        void onDownloadProgress(int time, ProgressionModel progressionModel);

        void onUploadProgress(int time, ProgressionModel progressionModel);

        void onTotalProgress(int time, ProgressionModel progressionModel);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnEventInternetSpeedListener listener;

    /** The activity is not needed by this stand-in. */
    public InternetSpeedBuilder(Activity activity) {
    }

    public void setOnEventInternetSpeedListener(OnEventInternetSpeedListener listener) {
        this.listener = listener;
    }

    /**
     * Downloads url once on a background thread. The listener gets onDownloadProgress each time
     * the whole percent advances, then a last one with progress 100 and the final speed, then
     * onTotalProgress; "time" is the elapsed milliseconds. On an I/O error nothing more is
     * reported. taskCount is ignored (the app passes 1).
     */
    public void start(final String url, int taskCount) {
        final OnEventInternetSpeedListener target = listener;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                download(url, target);
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    private void download(String url, OnEventInternetSpeedListener target) {
        HttpURLConnection connection = null;
        long startNanos = System.nanoTime();
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            long length = connection.getContentLengthLong();
            long total = 0;
            int lastReported = -1;
            byte[] buffer = new byte[CHUNK_SIZE];
            InputStream in = connection.getInputStream();
            try {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    if (length > 0) {
                        int progress = (int) Math.min(99, total * 100 / length);
                        if (progress > lastReported) {
                            lastReported = progress;
                            reportDownload(target, startNanos, progress, total);
                        }
                    }
                }
            } finally {
                in.close();
            }
            if (length > 0 && total < length) {
                throw new IOException("Body ended after " + total + " of " + length + " bytes");
            }
            ProgressionModel last = reportDownload(target, startNanos, 100, total);
            final int time = elapsedMillis(startNanos);
            final ProgressionModel totalModel = last;
            if (target != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        target.onTotalProgress(time, totalModel);
                    }
                });
            }
        } catch (IOException e) {
            Log.e(TAG, "Speed test download failed: " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private ProgressionModel reportDownload(final OnEventInternetSpeedListener target, long startNanos,
                                            int progress, long bytes) {
        long elapsedNanos = Math.max(1, System.nanoTime() - startNanos);
        BigDecimal speed = BigDecimal.valueOf(bytes * 8)
                .multiply(NANOS_PER_SECOND)
                .divide(BigDecimal.valueOf(elapsedNanos), 2, RoundingMode.HALF_UP);
        final ProgressionModel model = new ProgressionModel(progress, speed, 0, BigDecimal.ZERO);
        final int time = (int) Math.min(Integer.MAX_VALUE, elapsedNanos / 1000000L);
        if (target != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    target.onDownloadProgress(time, model);
                }
            });
        }
        return model;
    }

    private static int elapsedMillis(long startNanos) {
        return (int) Math.min(Integer.MAX_VALUE, (System.nanoTime() - startNanos) / 1000000L);
    }
}
