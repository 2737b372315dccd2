/*
 * Keeps a list of router sessions, one RouterAccountInfo per router id, saved as a JSON array
 * under "routerAccountList" in a private preferences file of the same name. Each public method
 * asks UtilsManager for the current gateway id and works on the first entry whose router id equals
 * it, ignoring case. The list is read once in the constructor; writes change it in memory and then
 * replace the file's contents through saveRouterAccounts. An empty gateway id makes lookups return
 * "" or false and leaves the list unchanged.
 */
package com.dalratra.dalratra.store;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.RouterAccountInfo;
import com.dalratra.dalratra.prefs.UtilsManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The lint check is suppressed because the editor is created once and kept, not committed where it
 * is made.
 */
@SuppressLint({"CommitPrefEdits"})
public final class RouterAccountStore {
    public static final RouterAccountStore.Companion Companion = new RouterAccountStore.Companion();
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;
    // The in-memory copy is read once; writes through another store instance are not seen here
    // until a new store is built.
    private final List<RouterAccountInfo> routerAccounts;

    public RouterAccountStore(Context context) {
        this.prefs = context.getSharedPreferences("routerAccountList", Context.MODE_PRIVATE);
        // This single editor is reused by every save for the life of the store.
        SharedPreferences.Editor editor = this.prefs.edit();
        this.editor = editor;
        this.routerAccounts = this.loadRouterAccounts();
    }

    private final List<RouterAccountInfo> loadRouterAccounts() {
        String json = this.prefs.getString("routerAccountList", null);
        // A missing key gives a new empty ArrayList; otherwise the JSON is parsed with the list
        // type from GsonUtils and cast without a check.
        if (json == null) {
            return new ArrayList<>();
        } else {
            Gson gson = GsonUtils.INSTANCE.gson();
            Type type = GsonUtils.INSTANCE.getTYPE_ROUTER_ACCOUNT_INFO();
            Object accounts = gson.fromJson(json, type);
            return (List<RouterAccountInfo>) accounts;
        }
    }

    private final void saveRouterAccounts() {
        SharedPreferences prefs = this.prefs;
        if (prefs != null) {
            String res = GsonUtils.INSTANCE.gson().toJson(this.routerAccounts);
            // clear() wipes every key in the file when applied, before the put takes effect, so
            // only routerAccountList remains afterwards.
            this.editor.clear();
            this.editor.putString("routerAccountList", res);
            this.editor.apply();
        }

    }

    // Blanks the session instead of removing the entry, so hasRouterAccount stays true and
    // getRouterSession returns "" afterwards. Only the first match is changed, and nothing is
    // written when the gateway id is empty or unmatched.
    public final void clearRouterSession(Context ctx) {
        String gatewayId = UtilsManager.Companion.getInstance(ctx).getGatewayId();
        if (!org.apache.commons.lang3.StringUtils.isEmpty(gatewayId)) {
            Iterator<RouterAccountInfo> iterator = this.routerAccounts.iterator();

            while(iterator.hasNext()) {
                RouterAccountInfo routerAccount = iterator.next();
                String id = routerAccount.getRouterId();
                // Matching ignores case, so a stored "AB:CD" matches a gateway id of "ab:cd".
                if (kotlin.text.StringsKt.equals(id, gatewayId, true)) {
                    routerAccount.setRouterSession("");
                    this.saveRouterAccounts();
                    break;
                }
            }
        }

    }

    // Returns the first match's stored session, or "" for an empty gateway id or no match, so a ""
    // result cannot tell a missing router from a cleared session.
    public final String getRouterSession(Context ctx) {
        String gatewayId = UtilsManager.Companion.getInstance(ctx).getGatewayId();
        if (!org.apache.commons.lang3.StringUtils.isEmpty(gatewayId)) {
            Iterator<RouterAccountInfo> iterator = this.routerAccounts.iterator();

            while(iterator.hasNext()) {
                RouterAccountInfo routerAccount = iterator.next();
                String id = routerAccount.getRouterId();
                if (kotlin.text.StringsKt.equals(id, gatewayId, true)) {
                    return routerAccount.getRouterSession();
                }
            }
        }

        return "";
    }

    // True for any case-insensitive match, even one whose session was cleared.
    public final boolean hasRouterAccount(Context ctx) {
        String gatewayId = UtilsManager.Companion.getInstance(ctx).getGatewayId();
        if (!org.apache.commons.lang3.StringUtils.isEmpty(gatewayId)) {
            Iterator<RouterAccountInfo> iterator = this.routerAccounts.iterator();

            while(iterator.hasNext()) {
                RouterAccountInfo routerAccount = iterator.next();
                String id = routerAccount.getRouterId();
                if (kotlin.text.StringsKt.equals(id, gatewayId, true)) {
                    return true;
                }
            }
        }

        return false;
    }

    // Updates the first matching entry, or appends one new entry built from the gateway id and the
    // session, so each call adds at most one entry.
    public final void saveRouterSession(Context ctx, String session) {
        String gatewayId = UtilsManager.Companion.getInstance(ctx).getGatewayId();
        if (!org.apache.commons.lang3.StringUtils.isEmpty(gatewayId)) {
            Iterator<RouterAccountInfo> iterator = this.routerAccounts.iterator();
            boolean found = false;

            while(iterator.hasNext()) {
                RouterAccountInfo routerAccount = iterator.next();
                String id = routerAccount.getRouterId();
                if (kotlin.text.StringsKt.equals(id, gatewayId, true)) {
                    routerAccount.setRouterSession(session);
                    found = true;
                    break;
                }
            }

            // No stored entry for this gateway yet
            if (!found) {
                this.routerAccounts.add(new RouterAccountInfo(gatewayId, session));
            }
        }

        // Runs even when the gateway id is empty, in which case it rewrites the unchanged list.
        this.saveRouterAccounts();
    }

    public static final class Companion {
        private Companion() {
        }

    }
}
