package com.telmemex.ambeent.micro.httpclient.pojos;

import com.google.gson.annotations.SerializedName;

/**
 * Serves as Api body for the patchOptimization request
 * Can be accessed via {@link com.telmemex.ambeent.micro.httpclient.IRest}
 */
public class OptimizationPatchRequest {

    @SerializedName("macAddress")
    public String macAddress;

    @SerializedName("staMac")
    public String staMac;

    /**
     * Primitive int, so it is always sent, as 0 when never set.
     */
    @SerializedName("channel")
    public int channel;
}
