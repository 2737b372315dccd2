/*
 * Callbacks for named entries: update, submit with protocol and inbound and outbound ports, remove
 * by name, or select with an address.
 */
package com.dalratra.dalratra.listener;

public interface SettingsCallback {
    void onUpdate(String name, String address, String proto, String code);

    void onSubmit(String name, String protocol, String inboundPort, String serverAddress, String outboundPort);

    void onRemove(String name);

    void onSelect(String name, String address);
}
