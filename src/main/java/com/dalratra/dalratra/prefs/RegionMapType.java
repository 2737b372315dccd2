/*
 * Carries the full map-of-lists type so Gson can build LocalRegion lists from the region resource.
 */
package com.dalratra.dalratra.prefs;

import com.google.gson.reflect.TypeToken;

import com.dalratra.dalratra.model.response.LocalRegion;

import java.util.List;
import java.util.Map;

public final class RegionMapType extends TypeToken<Map<String, ? extends List<? extends LocalRegion>>> {
}
