/*
 * Callback for edit and add events; an edit also carries the original value.
 */
package com.dalratra.dalratra.listener;

public interface ActionCallback {
    void onEdit(String original, String name, String address);

    void onAdd(String name, String address, String secType);
}
