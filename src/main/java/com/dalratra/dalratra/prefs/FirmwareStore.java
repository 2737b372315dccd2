/*
 * Keeps per-mesh firmware upgrade lists as Gson JSON in the routerUpgradeList shared preferences,
 * keyed by mesh ID, and holds the most recently loaded list in memory. loadFirmwareList reads one
 * mesh's list and replaces the in-memory copy with it. refreshUpgradeList checks that copy against
 * the routers' current versions to mark which upgrades succeeded, then empties the stored list for
 * the shown mesh. saveFirmwareList writes a list back. refreshUpgradeList therefore finds nothing
 * unless loadFirmwareList has run first.
 */
package com.dalratra.dalratra.prefs;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.dalratra.dalratra.DalratraApplication;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.response.Firmware;
import com.dalratra.dalratra.model.response.Router;
import com.dalratra.dalratra.model.response.VersionDescription;

import io.github.g00fy2.versioncompare.Version;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

/**
 * 升级管理类
 * 用来管理升级相关
 */
public final class FirmwareStore {

    public static final FirmwareStore INSTANCE = new FirmwareStore();
    /**
     * Set only by loadFirmwareList, including to null when the stored value is absent or blank.
     */
    private static List<Firmware> cachedFirmwareList;

    private FirmwareStore() {
    }

    /**
     * Works on the cached Firmware objects themselves, because addAll copies references, so the
     * flags and versions set here also appear in cachedFirmwareList. Returns an empty list when
     * nothing was loaded.
     */
    public List<Firmware> refreshUpgradeList(Context applicationContext, List<Router> nodeList) {
        Intrinsics.checkNotNullParameter(applicationContext, "applicationContext");
        Intrinsics.checkNotNullParameter(nodeList, "nodeList");

        List<Firmware> firmwareList = new ArrayList<>();
        boolean allUpgraded = true;
        List<Firmware> cachedList = cachedFirmwareList;
        if (cachedList != null) {
            firmwareList.addAll(cachedList);
            for (Firmware firmware : firmwareList) {
                boolean isNodeMatched = false;
                // Serials match ignoring case; a null serial, version holder or current version on
                // a matched pair makes checkNotNull throw.
                for (int i = 0, size = nodeList.size(); i < size; i++) {
                    String sn = nodeList.get(i).getSn();
                    Intrinsics.checkNotNull(sn);
                    String firmwareSn = firmware.getSn();
                    Intrinsics.checkNotNull(firmwareSn);
                    if (StringsKt.equals(sn, firmwareSn, true)) {
                        VersionDescription version = nodeList.get(i).getVersion();
                        Intrinsics.checkNotNull(version);
                        String curVersion = version.getCurVersion();
                        Intrinsics.checkNotNull(curVersion);
                        Version curVersionParsed = new Version(curVersion);

                        String latestVersion = firmware.getLatestVersion();
                        Intrinsics.checkNotNull(latestVersion);
                        // Leading and trailing characters up to ' ' are stripped.
                        Version latestVersionParsed = new Version(latestVersion.trim());
                        allUpgraded = allUpgraded && curVersionParsed.isAtLeast(latestVersionParsed);

                        // Success means the router runs at least the target version. For example,
                        // current 1.2.3 against latest "1.2.3 " compares as 1.2.3 after trimming
                        // and counts as upgraded, while current 1.2.2 does not.
                        firmware.setUpgradeSuccess(curVersionParsed.isAtLeast(latestVersionParsed));

                        VersionDescription version2 = nodeList.get(i).getVersion();
                        Intrinsics.checkNotNull(version2);
                        String curVersion2 = version2.getCurVersion();
                        // The firmware now records the version the router is running.
                        firmware.setCurrentVersion(curVersion2 == null ? "" : curVersion2);

                        isNodeMatched = true;
                        break;
                    }
                }
                // Firmware whose router no longer appears in nodeList is reported as not upgraded.
                if (!isNodeMatched) {
                    firmware.setUpgradeSuccess(Boolean.FALSE);
                    allUpgraded = false;
                }
            }
        }
        // Reset the stored upgrade list of the current mesh.
        saveFirmwareList(UtilsManager.Companion.getInstance(applicationContext).getShownMeshId(), CollectionsKt.emptyList());
        return firmwareList;
    }

    /**
     * Returns null for a blank mesh ID without touching the cache. Otherwise it parses the stored
     * JSON into a list, or gives null when the stored value is missing or blank, and caches that
     * result either way.
     */
    public List<Firmware> loadFirmwareList(String meshId) {
        Intrinsics.checkNotNullParameter(meshId, "meshId");

        boolean isBlank = StringsKt.isBlank(meshId);
        if (isBlank)
            return null;

        Application app = DalratraApplication.Companion.getInstance();
        Intrinsics.checkNotNull(app);

        SharedPreferences preferences = app.getSharedPreferences("routerUpgradeList",
                Context.MODE_PRIVATE);
        String firmwareListJson = preferences.getString(meshId, "");
        List<Firmware> firmwareList = null;
        boolean isEmpty = firmwareListJson == null || StringsKt.isBlank(firmwareListJson);
        if (!isEmpty)
            firmwareList = (List<Firmware>) GsonUtils.INSTANCE.gson().fromJson(firmwareListJson, GsonUtils.INSTANCE.getTYPE_FIRMWARE_LIST());
        cachedFirmwareList = firmwareList;
        return firmwareList;
    }

    /**
     * Returns false for a blank mesh ID or when serialising throws; after a failure apply still
     * runs but has no change to write. apply commits asynchronously, so true does not mean the
     * value is already on disk.
     */
    public boolean saveFirmwareList(String meshId, List<Firmware> firmwareList) {
        Intrinsics.checkNotNullParameter(meshId, "meshId");
        Intrinsics.checkNotNullParameter(firmwareList, "firmwareList");

        boolean isNotEmpty = StringsKt.isBlank(meshId) == false;
        if (!isNotEmpty)
            return false;

        Application app = DalratraApplication.Companion.getInstance();
        Intrinsics.checkNotNull(app);
        SharedPreferences preferences = app.getSharedPreferences("routerUpgradeList",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        boolean result = true;
        try {
            editor.putString(meshId, GsonUtils.INSTANCE.gson().toJson(firmwareList));
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        editor.apply();
        return result;
    }
}
