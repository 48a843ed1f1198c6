/*
 * Holds the JSON body for postSpeedTest. Gson leaves out any field that is null, including the
 * boxed speed.
 */
package com.telmemex.ambeent.micro.httpclient;

import com.google.gson.annotations.SerializedName;

/**
 * Http body for {@link IRest#postSpeedTest}
 */
@SuppressWarnings("unused")
public class SpeedTest {

    @SerializedName("companyId")
    public String companyId;

    @SerializedName("modemMac")
    public String modemMac;

    @SerializedName("staMac")
    public String staMac;

    @SerializedName("speed")
    public Long speed;
}
