/*
 * One entry of PingGroup.pingMeasurements, pairing an IP and MAC address with a pingTime and a
 * list of DeviceDescription objects.
 */
package com.telmemex.ambeent.micro.httpclient.pojos;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a submeasurement that belongs to {@link PingGroup}
 */
public class Ping {

    @SerializedName("pingTime")
    public Long pingTime;

    @SerializedName("ip")
    public String ipAddress;

    @SerializedName("macAddress")
    public String macAddress;

    @SerializedName("descriptionsDevice")
    public List<DeviceDescription> descriptionsDevice;

    public Ping() {
        // An empty list rather than null, so Gson writes [] for a ping with no descriptions.
        descriptionsDevice = new ArrayList<>();
    }

}
