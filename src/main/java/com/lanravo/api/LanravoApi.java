/*
 * Configuration endpoints, relative to the endpoint ApiClient was built with. Each call is
 * asynchronous and answers through its Retrofit callback.
 */
package com.lanravo.api;

import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.OTAConfig;
import com.lanravo.model.SettingCell;

import retrofit.Callback;
import retrofit.http.GET;

/**
 * The platform's configuration endpoints.
 */
public interface LanravoApi {
    @GET("/settings")
    void getSettings(Callback<SettingCell[]> callback);

    @GET("/ota/config")
    void getOTAVersionConfig(Callback<OTAConfig> callback);

    @GET("/mopub/units")
    void getMoPubUnits(Callback<MoPubAdUnits[]> callback);
}
