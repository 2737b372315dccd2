/*
 * Central Gson helper. Each call to gson() builds a Gson with StrictTypeAdapterFactory registered,
 * and both fromJson overloads and toJson go through it, so model types read here get the
 * required-field check. The three list types are built once in the static initializer and are
 * passed as the Type argument, for example fromJson(json, INSTANCE.getTYPE_FIRMWARE_LIST()) to
 * read a list of Firmware. Callers use the single INSTANCE, since the constructor is private.
 */
package com.dalratra.dalratra.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import com.dalratra.dalratra.model.response.Firmware;

import kotlin.jvm.internal.Intrinsics;

import java.io.Reader;
import java.lang.reflect.Type;
import java.util.List;

public final class GsonUtils {

    public static final GsonUtils INSTANCE = new GsonUtils();
    private static final Type TYPE_TIME_ZONE_LIST;
    private static final Type TYPE_ROUTER_ACCOUNT_INFO;
    private static final Type TYPE_FIRMWARE_LIST;

    static {
        // The anonymous TypeToken subclass records List<? extends TimeZoneModel> as its generic
        // supertype, and getType reads it back. A plain class literal would lose the element type.
        Type timeZoneListType = new TypeToken<List<? extends TimeZoneModel>>() {
        }.getType();
        Intrinsics.checkNotNullExpressionValue(timeZoneListType, "object : TypeToken<List<TimeZoneModel>>() {}.type");
        TYPE_TIME_ZONE_LIST = timeZoneListType;


        // Holds a List type, not a single RouterAccountInfo.
        Type routerAccountInfoListType = new TypeToken<List<? extends RouterAccountInfo>>() {
        }.getType();
        Intrinsics.checkNotNullExpressionValue(routerAccountInfoListType, "object : TypeToken<List<RouterAccountInfo>>() {}.type");
        TYPE_ROUTER_ACCOUNT_INFO = routerAccountInfoListType;

        Type firmwareListType = new TypeToken<List<? extends Firmware>>() {
        }.getType();
        Intrinsics.checkNotNullExpressionValue(firmwareListType, "object : TypeToken<List<Firmware>>() {}.type");
        TYPE_FIRMWARE_LIST = firmwareListType;

    }

    private GsonUtils() {
    }

    /**
     * The type to build is passed in, such as one of the list types above: Java erases T, so it
     * cannot be read from T itself.
     */
    public final <T> T fromJson(Reader reader, Type type) {
        // The reader must be non-null, unlike the String overload below, which accepts null.
        Intrinsics.checkNotNullParameter(reader, "reader");
        Gson gson = gson();
        return (T) gson.fromJson(reader, type);
    }

    public final <T> T fromJson(String json, Type type) {
        // A null json string returns null without building a Gson at all.
        if (json == null) {
            return null;
        }
        Gson gson = gson();
        return (T) gson.fromJson(json, type);
    }

    public final Type getTYPE_FIRMWARE_LIST() {
        return TYPE_FIRMWARE_LIST;
    }

    public final Type getTYPE_ROUTER_ACCOUNT_INFO() {
        return TYPE_ROUTER_ACCOUNT_INFO;
    }

    public final Type getTYPE_TIME_ZONE_LIST() {
        return TYPE_TIME_ZONE_LIST;
    }

    /**
     * A new Gson is built on each call rather than shared between calls.
     */
    public final Gson gson() {
        Gson create = new GsonBuilder().registerTypeAdapterFactory(new StrictTypeAdapterFactory()).create();
        Intrinsics.checkNotNullExpressionValue(create, "GsonBuilder()\n                .registerTypeAdapterFactory(StrictTypeAdapterFactory())\n                .create()");
        return create;
    }

    public final <T> String toJson(T t) {
        String json = gson().toJson(t, new TypeToken<T>() {
        }.getType());
        Intrinsics.checkNotNullExpressionValue(json, "gson().toJson(t, object : TypeToken<T>() {}.type)");
        return json;
    }
}
