/*
 * Port entry read by Gson from the JSON keys id, name and type, with each field null when its key
 * is absent.
 */
package com.dalratra.dalratra.model.response

import com.google.gson.annotations.SerializedName

data class Port(
    @SerializedName("id") val mId: Int? = null,
    @SerializedName("name") val mName: String? = null,
    @SerializedName("type") val mType: String? = null)
