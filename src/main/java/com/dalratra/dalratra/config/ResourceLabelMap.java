/*
 * Two-way lookup between fixed keys (transport protocols and Wi-Fi security modes) and localized
 * strings. getLabel turns a key into its resource text. findKeyByLabel scans every entry, resolves
 * each resource through the application instance, and returns the first key whose text equals the
 * label.
 */
package com.dalratra.dalratra.config;

import android.app.Application;

import com.laki.wifi.R;
import com.dalratra.dalratra.DalratraApplication;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ResourceLabelMap {
    public static final ResourceLabelMap INSTANCE = new ResourceLabelMap();
    private ResourceLabelMap(){}

    private static final HashMap<String, Integer> labels = new HashMap<>();

    static {
        // transport protocols
        labels.put("TCP&UDP", R.string.trans0433);
        labels.put("TCP", R.string.trans0431);
        labels.put("UDP", R.string.trans0432);

        // security modes
        labels.put("open", R.string.trans0554);
        labels.put("wpa", R.string.trans0555);
        labels.put("wpa2", R.string.trans0556);
        labels.put("wpawpa2", R.string.trans0557);
        labels.put("wpa2wpa3", R.string.trans0573);
        labels.put("wpa3", R.string.trans0572);
    }

    public String findKeyByLabel(String label){
        Set<Map.Entry<String, Integer>> entrySet = labels.entrySet();
        for (Map.Entry<String, Integer> entry : entrySet) {
            String key = entry.getKey();
            int res = entry.getValue();
            // A null label matches the first entry the HashMap yields, and that order is not tied
            // to the order of the put calls.
            if (label == null) {
                return key;
            }
            Application instance = DalratraApplication.Companion.getInstance();
            Intrinsics.checkNotNull(instance);
            if (Intrinsics.areEqual(label, instance.getString(res))) {
                return key;
            }
        }
        // Reached when no resource text equals the label, for example text from a locale other
        // than the current one.
        return null;
    }

    public String getLabel(String paramString) {
        Intrinsics.checkNotNullParameter(paramString, "paramString");
        // Unknown keys, including differently cased ones such as tcp, give null rather than
        // throwing; a null key throws.
        Integer resId = labels.get(paramString);
        return resId == null ? null : DalratraApplication.Companion.getInstance().getString(resId);
    }
}
