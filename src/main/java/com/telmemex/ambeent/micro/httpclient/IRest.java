/*
 * Declares the backend HTTP endpoints as Retrofit methods, and each one returns a Call that does
 * nothing until the caller runs execute() or enqueue(). The interface fixes no host: relative
 * paths such as "Measurement" resolve against whichever base URL was given to the ServiceGenerator
 * factory that created the proxy. The Gson converter turns @Body arguments into JSON and parses
 * typed results such as Router or Device the same way, while ResponseBody results are handed back
 * raw.
 */
package com.telmemex.ambeent.micro.httpclient;

import com.telmemex.ambeent.micro.httpclient.pojos.Device;
import com.telmemex.ambeent.micro.httpclient.pojos.MeasurementGroup;
import com.telmemex.ambeent.micro.httpclient.pojos.OptimizationPatchRequest;
import com.telmemex.ambeent.micro.httpclient.pojos.OptimizationPostRequest;
import com.telmemex.ambeent.micro.httpclient.pojos.PingGroup;
import com.telmemex.ambeent.micro.httpclient.pojos.Router;
import com.telmemex.ambeent.micro.httpclient.pojos.UnsupportedRouter;
import com.telmemex.ambeent.micro.httpclient.pojos.YoutubeMeasurement;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Defines the contact points of the backend API
 */
@SuppressWarnings("unused")
public interface IRest {


    /**
     * The raw ResponseBody returned here, and by the other ResponseBody methods, holds the open
     * response stream, so the caller has to close it after reading.
     */
    @Headers({"Content-Type: application/json", "Connection: close"})
    @POST("Measurement")
    Call<ResponseBody> postMeasurement(@Body MeasurementGroup measurementGroup);

    /**
     * The MAC string replaces {macAddress} in the path, so it must not be null; Retrofit rejects a
     * null path value when it builds the request.
     */
    @GET("Router/get/{macAddress}")
    Call<Router> getRouterInfo(@Path("macAddress") String mac);

    @Headers({"Content-Type: application/json", "Connection: close"})
    @POST("Router")
    Call<Router> updateRouterInfo(@Body Router routerRequest);

    @GET("Device/{macAddress}")
    Call<Device> getDeviceInfo(@Path("macAddress") String mac);

    @Headers({"Content-Type: application/json", "Connection: close"})
    @PATCH("Device")
    Call<Device> updateDevice(@Body Device device);

    @Headers({"Content-Type: application/json", "Connection: close"})
    @POST("Device/{macAddress}")
    Call<ResponseBody> insertDeviceHost(@Path("macAddress") String mac, @Body Router router);

    @Headers({"Content-Type: application/json", "Connection: close"})
    @POST("Device")
    Call<Device> insertDevice(@Body Device device);

    @Headers({"Content-Type: application/json", "Connection: close"})
    @POST("Ping")
    Call<ResponseBody> postPing(@Body PingGroup pingGroup);

    @Headers({"Content-Type: application/json", "Connection: close"})
    @POST("SpeedTest")
    Call<ResponseBody> postSpeedTest(@Body SpeedTest speedTest);

    @Headers({"Content-Type: application/json", "Connection: close"})
    @PATCH("Optimization")
    Call<ResponseBody> patchOptimization(@Body OptimizationPatchRequest optObj);

    /**
     * Gson reads the JSON array into a list of Router objects.
     */
    @GET("Device/{macAddress}/routers")
    Call<List<Router>> getHostedRouters(@Path("macAddress") String mac);

    @GET("BrandCheck/{macAddress}")
    Call<ResponseBody> getRouterBrand(@Path("macAddress") String mac);

    @Headers({"Content-Type: application/json", "Connection: close"})
    @POST("optimization")
    Call<ResponseBody> checkOptimization(@Body OptimizationPostRequest optObj);

    /**
     * The MAC is sent as the macAddress query parameter rather than as a path segment, and the
     * request has no body.
     */
    @Headers({"Content-Type: application/json", "Connection: close"})
    @POST("SpeedTest/lastSpeedTest")
    Call<ResponseBody> getLastSpeed(@Query("macAddress") String macAddress);

    @Headers({"Content-Type: application/json", "Connection: close"})
    @POST("UnsupportedRouter")
    Call<ResponseBody> postUnsupportedRouter(@Body UnsupportedRouter unsupportedRouterBody);

    @Headers({"Content-Type: application/json", "Connection: close"})
    @POST("Streaming")
    Call<ResponseBody> postYoutubeMeasurements(@Body YoutubeMeasurement youtubeMeasurementObject);
}
