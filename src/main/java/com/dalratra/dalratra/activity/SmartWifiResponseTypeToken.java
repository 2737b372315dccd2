/*
 * Gson TypeToken for WifiResponse, used when turning dual-SSID form JSON into single-SSID data.
 */
package com.dalratra.dalratra.activity;

import com.google.gson.reflect.TypeToken;

import com.dalratra.dalratra.model.response.WifiResponse;

public final class SmartWifiResponseTypeToken extends TypeToken<WifiResponse> {
    SmartWifiResponseTypeToken() {
    }
}
