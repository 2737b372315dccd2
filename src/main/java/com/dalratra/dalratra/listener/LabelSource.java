/*
 * Supplies three strings: a title, a subtitle and a hint.
 */
package com.dalratra.dalratra.listener;

public interface LabelSource {
    String getTitle();
    String getSubtitle();
    String getHint();
}
