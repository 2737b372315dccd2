package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.AccountInfo;
import com.dalratra.dalratra.model.JsonOptional;

public final class LoginResponse {

    @JsonOptional @SerializedName("result") private AccountInfo accountInfo;

    /**
     * Null when the login response carries no "result" object.
     */
    public final AccountInfo getAccountInfo() {
        return this.accountInfo;
    }
}
