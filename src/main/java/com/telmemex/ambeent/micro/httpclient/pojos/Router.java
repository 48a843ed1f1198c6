/*
 * Maps router records to and from JSON. It serves as the body of updateRouterInfo and
 * insertDeviceHost and as the result of getRouterInfo and getHostedRouters. Every field is a
 * reference type, so under Gson's default settings any field left null is dropped from the
 * outgoing JSON and only the fields that were set are sent.
 */
package com.telmemex.ambeent.micro.httpclient.pojos;

import com.google.gson.annotations.SerializedName;

/**
 * Serves as Api body for updateRouterInfo and insertDeviceHost
 * and for the getRouterInfo and getHostedRouters api responses
 */
@SuppressWarnings("unused")
public class Router {

    /**
     * Typed as Object, so Gson keeps whatever JSON shape the server returns: a string stays a
     * String, a number becomes a Double and an object becomes a map.
     */
    @SerializedName("ipAddress")
    public Object ipAddress;

    @SerializedName("macAddress")
    public String macAddress;

    @SerializedName("ssid")
    public String ssid;

    @SerializedName("rssi")
    public Integer rssi;

    @SerializedName("model")
    public String model;

    @SerializedName("distOne")
    public String distOne;

    @SerializedName("distTwo")
    public String distTwo;

    @SerializedName("distThree")
    public String distThree;

    @SerializedName("brand")
    public String brand;

    /**
     * Uses the same Object handling as ipAddress.
     */
    @SerializedName("hostId")
    public Object hostId;

    @SerializedName("id")
    public String id;

    @SerializedName("channel")
    public Integer channel;

    @SerializedName("apMeasurement")
    public String apMeasurement;

    @SerializedName("fakeLatitude")
    public Double fakeLatitude;

    @SerializedName("fakeLongitude")
    public Double fakeLongitude;

    @SerializedName("country")
    public String country;

    @SerializedName("latitude")
    public Double latitude;

    @SerializedName("longitude")
    public Double longitude;

    @SerializedName("cluster")
    public Integer cluster;

    @SerializedName("createdAt")
    public String createdAt;

    @SerializedName("modelVersion")
    public String modelVersion;

    @SerializedName("optId")
    public String optId;

    @SerializedName("optTimestamp")
    public String optTimestamp;

    @SerializedName("optimizedChannel")
    public Integer optimizedChannel;

    @SerializedName("uptTimestamp")
    public String uptTimestamp;

    @SerializedName("distFail")
    public Boolean distFail;

    @SerializedName("adminUsername")
    public String adminUsername;

    @SerializedName("adminPassword")
    public String adminPassword;
}
