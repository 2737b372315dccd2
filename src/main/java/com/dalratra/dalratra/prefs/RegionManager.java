/*
 * Looks up region names in a JSON map stored as a raw resource, keyed by sort letter with a list
 * of local regions under each letter. getRegionName scans the lists for a code. fillRegionList
 * merges local names into regions received from a server and groups them by letter. Both go
 * through loadRegionMap, which reads and parses the whole resource again on every call, so nothing
 * is cached between lookups.
 */
package com.dalratra.dalratra.prefs;

import android.content.Context;
import android.text.TextUtils;

import com.laki.wifi.R;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.response.LocalRegion;
import com.dalratra.dalratra.model.response.Region;

import kotlin.jvm.internal.Intrinsics;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public final class RegionManager {
    public static final RegionManager INSTANCE = new RegionManager();

    private RegionManager() {
    }

    /**
     * Returns the name of the first local region whose code equals the given one. It returns null
     * for an empty code, a null context, an empty map or no match.
     */
    public final String getRegionName(Context context, String code) {
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        Map<String, List<LocalRegion>> regionMap = loadRegionMap(context);
        if (regionMap == null || regionMap.isEmpty()) {
            return null;
        }
        for (String sortLetter : regionMap.keySet()) {
            List<LocalRegion> list = regionMap.get(sortLetter);
            if (list != null && !list.isEmpty()) {
                for (LocalRegion localRegion : list) {
                    if (Intrinsics.areEqual(localRegion.getCode(), code)) {
                        return localRegion.getName();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Appends each server region that has a local counterpart to regionList, and charList gathers
     * each sort letter once. Local regions with no matching server id are dropped, and nothing is
     * added when the map or the server list is empty. The matched server objects are renamed in
     * place.
     */
    public final void fillRegionList(Context context, ArrayList<String> charList, List<Region> regionList, List<Region> serverRegionList) {
        Intrinsics.checkNotNullParameter(charList, "charList");
        Intrinsics.checkNotNullParameter(regionList, "regionList");
        Intrinsics.checkNotNullParameter(serverRegionList, "serverRegionList");
        Map<String, List<LocalRegion>> regionMap = loadRegionMap(context);
        if (regionMap != null) {
            if ((regionMap.isEmpty() ^ true) && (serverRegionList.isEmpty() ^ true)) {
                for (String sortLetter : regionMap.keySet()) {
                    List<LocalRegion> list = regionMap.get(sortLetter);
                    if (list != null && !list.isEmpty()) {
                        for (LocalRegion localRegion : list) {
                            Region region = null;
                            // Match the local region against the server's regions by id
                            for (Region serverRegion : serverRegionList) {
                                // Compares as strings, so a server id of 12 matches a local code
                                // of "12".
                                if (Intrinsics.areEqual(localRegion.getCode(), String.valueOf(serverRegion.getId()))) {
                                    serverRegion.setName(localRegion.getName());
                                    region = serverRegion;
                                    break;
                                }
                            }
                            if (region != null) {
                                // Example: with charList empty, the first region matched under "B"
                                // gets setFirst(true) and adds "B", and the next one under "B"
                                // gets false. Letters already passed in by the caller also give
                                // false.
                                boolean contains = charList.contains(sortLetter);
                                region.setFirst(!contains);
                                region.setSortLetter(sortLetter);
                                regionList.add(region);
                                if (!contains) {
                                    charList.add(sortLetter);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Joins the resource's lines without separators before parsing them with Gson. It returns null
     * for a null context.
     */
    private final Map<String, List<LocalRegion>> loadRegionMap(Context context) {
        if (context == null) {
            return null;
        }
        InputStream stream = context.getResources().openRawResource(R.raw.region);
        Intrinsics.checkNotNullExpressionValue(stream, "context.resources.openRawResource(R.raw.region)");
        Scanner scanner = new Scanner(stream);
        StringBuilder builder = new StringBuilder();
        while (scanner.hasNextLine()) {
            builder.append(scanner.nextLine());
        }
        GsonUtils gsonUtils = GsonUtils.INSTANCE;
        String json = builder.toString();
        return (Map) (json != null ? gsonUtils.gson().fromJson(json, new RegionMapType().getType()) : null);
    }
}
