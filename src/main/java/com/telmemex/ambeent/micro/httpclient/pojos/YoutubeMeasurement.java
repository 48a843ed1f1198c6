/*
 * Body for the Streaming endpoint, serialized by Gson under the names shown. latency is a
 * primitive int, so it is always sent, as 0 when unset.
 */
package com.telmemex.ambeent.micro.httpclient.pojos;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class YoutubeMeasurement {

    @SerializedName("companyId")
    public String companyId;

    @SerializedName("customerId")
    public String customerId;

    @SerializedName("latency")
    public int latency;

    @SerializedName("modemMac")
    public String modemMac;

    @SerializedName("staMac")
    public String staMac;

    @SerializedName("quality")
    public String quality;
}
