/*
 * Gson-mapped holder that keeps the JSON "output" string in a private field.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

public final class OutResponse {

    @SerializedName("output")
    private String mOutput;
}
