/*
 * Stand-in for com.example.internet_speed_testing.ProgressionModel (from the internet-speed-testing
 * library), which no registry serves here: only the members the app calls. One snapshot of a speed
 * test: progress in percent (0..100) and speed in bits per second.
 */
package com.example.internet_speed_testing;

import java.math.BigDecimal;

public class ProgressionModel {

    private final float progressDownload;
    private final float progressUpload;
    private final BigDecimal downloadSpeed;
    private final BigDecimal uploadSpeed;

    ProgressionModel(float progressDownload, BigDecimal downloadSpeed,
                     float progressUpload, BigDecimal uploadSpeed) {
        this.progressDownload = progressDownload;
        this.downloadSpeed = downloadSpeed;
        this.progressUpload = progressUpload;
        this.uploadSpeed = uploadSpeed;
    }

    /** Download progress in percent, 0..100. */
    public float getProgressDownload() {
        return progressDownload;
    }

    /** Upload progress in percent, 0..100 (always 0: no upload is done). */
    public float getProgressUpload() {
        return progressUpload;
    }

    /** Download speed in bits per second. */
    public BigDecimal getDownloadSpeed() {
        return downloadSpeed;
    }

    /** Upload speed in bits per second (always 0: no upload is done). */
    public BigDecimal getUploadSpeed() {
        return uploadSpeed;
    }
}
