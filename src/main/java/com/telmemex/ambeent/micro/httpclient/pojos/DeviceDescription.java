/*
 * Carries one device's manufacturer, model number, model name and IP inside a Ping's
 * descriptionsDevice list.
 */
package com.telmemex.ambeent.micro.httpclient.pojos;

import com.google.gson.annotations.SerializedName;

/**
 * Represents a class that belongs to {@link Ping}
 */
public class DeviceDescription {

    @SerializedName("manufacturer")
    public String manufacturer;

    @SerializedName("modelNumber")
    public String modelNumber;

    @SerializedName("modelName")
    public String modelName;

    @SerializedName("ip")
    public String ip;
}
