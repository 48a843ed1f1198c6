package com.telmemex.ambeent.micro.httpclient.pojos;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as Api body for the checkOptimization request
 * Can be accessed via {@link com.telmemex.ambeent.micro.httpclient.IRest}
 */

public class OptimizationPostRequest {

    /**
     * The JSON keys "2.4" and "5" are not valid Java names, hence the explicit mapping.
     */
    @SerializedName("2.4")
    public List<String> twoDotFourGHz;

    @SerializedName("5")
    public List<String> fiveGHz;

    @SerializedName("history")
    public int history;


    /**
     * Both lists start empty, so an unfilled band is sent as [] rather than dropped.
     */
    public OptimizationPostRequest() {

        this.twoDotFourGHz = new ArrayList<>();
        this.fiveGHz = new ArrayList<>();
    }
}
