/*
 * Maps device details to and from JSON under the names in each @SerializedName. It serves as the
 * insertDevice and updateDevice body and as the getDeviceInfo result. Under Gson's default
 * settings null reference fields are left out when sending, while the primitives buildTime and
 * sdkInt are always written, as 0 if never set.
 */
package com.telmemex.ambeent.micro.httpclient.pojos;

import com.google.gson.annotations.SerializedName;

/**
 * Serves as Api body for insertDevice and updateDevice
 * and for the getDeviceInfo api responses
 */
@SuppressWarnings("unused")
public class Device {

    @SerializedName("macAddress")
    public String macAddress;

    @SerializedName("firebaseToken")
    public String firebaseToken;

    @SerializedName("manufacturer")
    public String manufacturer;

    @SerializedName("fingerprint")
    public String fingerprint;

    @SerializedName("bootloader")
    public String bootloader;

    @SerializedName("buildTime")
    public long buildTime;

    @SerializedName("buildID")
    public String buildID;

    /**
     * Boxed so that an unset value stays null and is left out of the body, unlike the primitive
     * fields.
     */
    @SerializedName("points")
    public Integer points;

    @SerializedName("host")
    public String host;

    @SerializedName("brand")
    public String brand;

    @SerializedName("device")
    public String device;

    @SerializedName("createdAt")
    public String createdAt;

    @SerializedName("release")
    public String release;

    @SerializedName("radio")
    public String radio;

    @SerializedName("product")
    public String product;

    @SerializedName("board")
    public String board;

    @SerializedName("hardware")
    public String hardware;

    @SerializedName("model")
    public String model;

    @SerializedName("id")
    public String id;

    @SerializedName("display")
    public String display;

    @SerializedName("sdkInt")
    public int sdkInt;
}
