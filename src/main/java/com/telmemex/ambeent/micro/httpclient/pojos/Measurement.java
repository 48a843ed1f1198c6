package com.telmemex.ambeent.micro.httpclient.pojos;

import com.google.gson.annotations.SerializedName;

/*
This class represents a submeasurement that is necessary for the MeasurementGroup class to
be send as body with request type POST.
 */
@SuppressWarnings("unused")
public class Measurement {

    /**
     * Primitive fields are always sent, so an unset connected goes as false and an unset timestamp
     * as 0.
     */
    @SerializedName("rssi")
    public int rssi;

    @SerializedName("macAddress")
    public String macAddress;

    @SerializedName("ssid")
    public String ssid;

    @SerializedName("connected")
    public boolean connected;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("channelWidth")
    public int channelWidth;

    @SerializedName("channel")
    public int channel;
}
