/*
 * Builds Retrofit proxies for interfaces such as IRest against three base URLs, each read from a
 * system property that falls back to a built-in default. All three factory methods share one
 * OkHttp builder. Each call sets ten-minute connect, write and read timeouts on it, builds a fresh
 * client, installs that client on the matching Retrofit builder and then creates the proxy.
 */
package com.telmemex.ambeent.micro.httpclient;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

@SuppressWarnings("WeakerAccess")
public class ServiceGenerator {

    /**
     * Read once during class initialization, so setting the property later has no effect. An
     * override must end with "/" or Retrofit's baseUrl rejects it and class loading fails.
     */
    private static String API_URL = System.getProperty("ambeent.api.url", "https://api.example/api/v1/optimization/");

    private static String API_URL_50 = System.getProperty("ambeent.api.url50", "https://api.example/api/v1/extras/v1/");

    private static String API_URL_WEB = System.getProperty("ambeent.api.urlweb", "https://web-api.example/api/v1/");

    private static OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

    /**
     * Retrofit tries converter factories in the order they were added, so Gson is consulted before
     * Scalars for every body and result type.
     */
    private static Retrofit.Builder builder5000 =
            new Retrofit.Builder()
                    .baseUrl(API_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create());

    private static Retrofit.Builder builder5050 =
            new Retrofit.Builder()
                    .baseUrl(API_URL_50)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create());

    private static Retrofit.Builder builderAzure =
            new Retrofit.Builder()
                    .baseUrl(API_URL_WEB)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create());

    public static <S> S createService5000(Class<S> serviceClass) {

        httpClient.connectTimeout(10, TimeUnit.MINUTES)
                .writeTimeout(10, TimeUnit.MINUTES)
                .readTimeout(10, TimeUnit.MINUTES);

        OkHttpClient client = httpClient.build();

        // client() replaces whatever client an earlier call installed on this shared builder, and
        // build() then produces a new Retrofit instance.
        Retrofit retrofit = builder5000.client(client).build();

        return retrofit.create(serviceClass);
    }

    public static <S> S createService5050(Class<S> serviceClass) {

        httpClient.connectTimeout(10, TimeUnit.MINUTES)
                .writeTimeout(10, TimeUnit.MINUTES)
                .readTimeout(10, TimeUnit.MINUTES);

        OkHttpClient client = httpClient.build();

        Retrofit retrofit = builder5050.client(client).build();

        return retrofit.create(serviceClass);
    }

    public static <S> S createAzureApiService(Class<S> serviceClass) {
        httpClient.connectTimeout(10, TimeUnit.MINUTES)
                .writeTimeout(10, TimeUnit.MINUTES)
                .readTimeout(10, TimeUnit.MINUTES);

        OkHttpClient client = httpClient.build();

        Retrofit retrofit = builderAzure.client(client).build();

        return retrofit.create(serviceClass);
    }
}
