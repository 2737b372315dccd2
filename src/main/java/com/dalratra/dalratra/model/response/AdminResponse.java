/*
 * Carries an admin credential reply: a password, which the constructor requires, and a username,
 * which gets a value only from the JSON username key, since no constructor or setter sets it.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import com.dalratra.dalratra.model.JsonOptional;

import kotlin.jvm.internal.Intrinsics;

public final class AdminResponse {
    @SerializedName("password") private final String password;
    @SerializedName("username") private @JsonOptional String username;

    public AdminResponse(final String password) {
        Intrinsics.checkNotNullParameter(password, "password");
        this.password = password;
    }

    public final String getPassword() {
        return this.password;
    }

    public final String getUsername() {
        return this.username;
    }
}
