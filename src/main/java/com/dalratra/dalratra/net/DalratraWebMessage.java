/*
 * Gson model of a message that carries the JSON "type" and "action" strings, which are only read
 * through getters.
 */
package com.dalratra.dalratra.net;

import com.google.gson.annotations.SerializedName;

public final class DalratraWebMessage {

    @SerializedName("type")
    private String type;

    @SerializedName("action")
    private String action;

    public final String getType() {
        return type;
    }

    public final String getAction() {
        return action;
    }
}
