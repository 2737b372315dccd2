/*
 * Gson TypeToken for WifiResponse, used when turning single-SSID form JSON into dual-SSID data.
 */
package com.dalratra.dalratra.activity;

import com.google.gson.reflect.TypeToken;

import com.dalratra.dalratra.model.response.WifiResponse;

public final class WifiResponseTypeToken extends TypeToken<WifiResponse> {
    WifiResponseTypeToken() {
    }
}
