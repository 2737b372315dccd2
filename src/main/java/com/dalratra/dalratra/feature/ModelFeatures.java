/*
 * Decides whether a router model supports a named feature. NetworkUtils2 resolves the model to a
 * device type: M6 uses its own list, M2 and Bee share the default list, and any other type
 * supports nothing. Lookups are exact, case-sensitive string matches against those lists.
 */
package com.dalratra.dalratra.feature;

import com.dalratra.dalratra.util.NetworkUtils2;

import java.util.ArrayList;
import java.util.List;

/**
 * Features supported by each router model.
 */
public final class ModelFeatures {
    public static final ModelFeatures INSTANCE = new ModelFeatures();
    private ModelFeatures(){}

    private static final List<String> defaultFeatures;
    private static final List<String> m6Features;

    static {
        defaultFeatures = new ArrayList<>();
        defaultFeatures.add("access device");
        defaultFeatures.add("UPnP");
        defaultFeatures.add("IPv6");
        defaultFeatures.add("VLAN");
        defaultFeatures.add("OpenVPN");
        defaultFeatures.add("wpa");
        defaultFeatures.add("light control");
        defaultFeatures.add("automatic upgrade");
        defaultFeatures.add("timezone under bridge mode");
        defaultFeatures.add("auto channel select option");

        m6Features = new ArrayList<>();
        m6Features.add("UPnP");
        m6Features.add("OpenVPN");
        m6Features.add("wpa2wpa3");
        m6Features.add("wpa3");
        m6Features.add("automatic upgrade");
        m6Features.add("timezone under bridge mode");
        m6Features.add("VLAN");
        m6Features.add("IPv6");
        m6Features.add("light control");
        m6Features.add("wifi 5 compatibility mode");
    }

    /**
     * Example: a model resolving to M6 with func wpa3 gives true. One resolving to M2 gives false,
     * since the default list has wpa but not wpa3. An unknown type returns false before func is
     * looked at.
     */
    public boolean isFeatureSupported(String model, String func){
        List<String> features;
        // getDeviceType can run up to three times per call, once for each comparison.
        if (kotlin.jvm.internal.Intrinsics.areEqual(NetworkUtils2.INSTANCE.getDeviceType(model), "M6")) {
            features = m6Features;
        } else if (kotlin.jvm.internal.Intrinsics.areEqual(NetworkUtils2.INSTANCE.getDeviceType(model), "M2") || kotlin.jvm.internal.Intrinsics.areEqual(NetworkUtils2.INSTANCE.getDeviceType(model),
                "Bee") ) {
                features = defaultFeatures;
        } else {
            return false;
        }
        return features.contains(func);
    }
}
