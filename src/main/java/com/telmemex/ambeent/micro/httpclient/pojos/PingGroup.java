package com.telmemex.ambeent.micro.httpclient.pojos;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Object represents the Ping body that needs to be send towards the API as a request body
 * of type POST
 */
public class PingGroup {

    @SerializedName("modemMac")
    public String modemMac;

    @SerializedName("staMac")
    public String staMac;

    @SerializedName("customerId")
    public String customerId;

    @SerializedName("companyId")
    public String companyId;

    @SerializedName("pingMeasurements")
    public List<Ping> pingMeasurements;

    /**
     * Starts empty so pings can be added directly, and the body sends [] when none were added.
     */
    public PingGroup() {
        pingMeasurements = new ArrayList<>();
    }

}
