/*
 * Callback reporting that the item at a boxed index was toggled, with a boolean flag.
 */
package com.dalratra.dalratra.listener;

public interface IndexToggleCallback {
    void onItemToggled(Integer index, boolean b);
}
