/*
 * Forms the postMeasurement body: one group's timestamp, location and connection fields plus a
 * list of Measurement entries. Primitive fields are always sent, so a latitude that was never set
 * goes out as 0.0.
 */
package com.telmemex.ambeent.micro.httpclient.pojos;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/*
This class represents a single measurement.
It is used as request body in POST Measurement requests to the API.
 */
@SuppressWarnings("unused")
public class MeasurementGroup {

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("staMac")
    public String staMac;

    @SerializedName("country")
    public String country;

    @SerializedName("linkSpeed")
    public int linkSpeed;

    @SerializedName("fidelity")
    public int fidelity;

    @SerializedName("latitude")
    public double latitude;

    @SerializedName("longitude")
    public double longitude;

    @SerializedName("trueLocation")
    public boolean trueLocation;

    @SerializedName("locationAge")
    public long locationAge;

    @SerializedName("customerId")
    public String customerId;

    @SerializedName("companyId")
    public String companyId;

    @SerializedName("measurements")
    public List<Measurement> measurements;

    /**
     * Starting with an empty list means a group with no entries serializes as [] instead of having
     * the field left out.
     */
    public MeasurementGroup() {

        measurements = new ArrayList<>();
    }
}
