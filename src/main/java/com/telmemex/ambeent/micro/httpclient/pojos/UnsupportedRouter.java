/*
 * Body for postUnsupportedRouter, pairing the modem and station MAC addresses with a user email
 * and a free-text note; Gson leaves out any null field.
 */
package com.telmemex.ambeent.micro.httpclient.pojos;

import com.google.gson.annotations.SerializedName;

/**
 * Serves as Api body for the postUnsupportedRouter request
 */
@SuppressWarnings("unused")
public class UnsupportedRouter {

    @SerializedName("modemMac")
    public String modemMac;

    @SerializedName("staMac")
    public String staMac;

    @SerializedName("email")
    public String email;

    @SerializedName("noteOfUser")
    public String noteOfUser;

}
