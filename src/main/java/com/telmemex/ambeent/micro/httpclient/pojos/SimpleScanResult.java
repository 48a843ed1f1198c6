package com.telmemex.ambeent.micro.httpclient.pojos;

/*
This class holds a subset of information based on the ScanResult class.
 */
public class SimpleScanResult {

    public int level;
    public int channel;

    /**
     * Takes level first, then channel, and copies both with no range check.
     */
    public SimpleScanResult(int level, int channel) {
        this.channel = channel;
        this.level = level;
    }


}
