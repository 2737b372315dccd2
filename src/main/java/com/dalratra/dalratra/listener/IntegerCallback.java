/*
 * Callback reporting a selection as a boxed Integer rather than a primitive int.
 */
package com.dalratra.dalratra.listener;

public interface IntegerCallback {
    void onItemSelected(Integer integer);
}
