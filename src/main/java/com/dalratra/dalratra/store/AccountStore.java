/*
 * Keeps the signed-in cloud account as one AccountInfo, saved as JSON under the key "account" in a
 * private preferences file of the same name. The constructor loads it once; after that, each
 * mutating method changes the in-memory object and rewrites the whole JSON through saveAccount. A
 * missing or unreadable saved value leaves the account null, and only setSession or setAccount
 * replace it.
 */
package com.dalratra.dalratra.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import com.dalratra.dalratra.model.AccountInfo;
import com.dalratra.dalratra.model.GsonUtils;

public final class AccountStore {
    public static final AccountStore.Companion Companion = new AccountStore.Companion();
    private String email;
    private String mobile;
    private AccountInfo account;
    private final SharedPreferences prefs;

    public AccountStore(Context context) {
        this.prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        Gson gson = GsonUtils.INSTANCE.gson();
        try {
            // With no saved value Gson parses null to null; ill-formed JSON is caught and logged,
            // and in both cases the account stays null.
            String accountStr = this.prefs.getString("account", null);
            this.account = gson.fromJson(accountStr, AccountInfo.class);
        } catch (Exception e) {
            String message = "Saved account on disk is ill-formed.";
            Log.w("ACME_DEBUG", message, e);
        }

    }

    private final void onAccountChanged() {
    }

    private final void saveAccount() {
        SharedPreferences prefs = this.prefs;
        if (prefs != null) {
            Gson gson = GsonUtils.INSTANCE.gson();
            // The whole object is rewritten each time with apply(). A null account is written as
            // the JSON text null, which the constructor reads back as a null account.
            prefs.edit().putString("account", gson.toJson(this.account)).apply();
        }

    }

    /**
     * These getters read account without a null check, so they need an account that was loaded,
     * passed to setAccount or created by setSession.
     */
    public final String getEmail() {
        AccountInfo info = this.account;
        return info.getEmail();
    }

    public final String getMobile() {
        AccountInfo info = this.account;
        return info.getMobile();
    }

    public final String getNick() {
        AccountInfo info = this.account;
        return info.getNick();
    }

    public final String getSession() {
        AccountInfo info = this.account;
        return info.getSession();
    }

    public final String getType() {
        AccountInfo info = this.account;
        return info.getType();
    }

    /**
     * Logged in means an account exists with a non-null session; an empty-string session still
     * counts.
     */
    public final boolean isLoggedIn() {
        AccountInfo info = this.account;
        if (info != null) {
            if (info.getSession() != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clears only the session and keeps email, mobile and the other fields, so isLoggedIn turns
     * false while getEmail still returns the old value.
     */
    public final void logout() {
        AccountInfo info = this.account;
        if (info != null) {
            info.setSession(null);
        }

        this.onAccountChanged();
        this.saveAccount();
    }

    public final void setAccount(AccountInfo accountInfo) {
        this.account = accountInfo;
        this.onAccountChanged();
        this.saveAccount();
    }

    public final void setEmail(String value) {
        this.email = value;
        AccountInfo info = this.account;
        // Unlike setSession, this does not create an account when none exists.
        info.setEmail(value);
        this.saveAccount();
    }

    public final void setMobile(String value) {
        this.mobile = value;
        AccountInfo info = this.account;
        info.setMobile(value);
        this.saveAccount();
    }

    public final void setSession(String sessionToken) {
        // The only setter that creates an empty AccountInfo when none exists, so a session can be
        // stored before any other account data.
        if (this.account == null) {
            this.account = new AccountInfo();
        }

        AccountInfo info = this.account;
        info.setSession(sessionToken);
        this.saveAccount();
    }

    /**
     * The router was logged into again in the background after its session expired: the new
     * router session (the Set-Cookie value, up to its first ';') is kept for the gateway, and the
     * cloud account stays signed in.
     */
    public final void showSessionExpired(Context context, String sessionKey) {
        // Example: "SID=abc; Path=/; HttpOnly" is stored as "SID=abc", and a value with no ';' is
        // stored whole.
        AccountManager.Companion.getLocalStore().saveRouterSession(context, sessionKey.split(";")[0]);
    }

    public static final class Companion {
        private Companion() {
        }

    }
}
