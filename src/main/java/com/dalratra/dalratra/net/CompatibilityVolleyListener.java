/*
 * Adds the callbacks DefaultVolleyListener invokes for the firmware and application update error
 * codes.
 */
package com.dalratra.dalratra.net;

public interface CompatibilityVolleyListener<T> extends VolleyListener<T> {
    void onFirmwareLatestVersionRequest();    // 100299, 300603

    void onApplicationLatestVersionRequest();    // 300602
}
