/*
 * Lets a model expose a display string through getShowText, as FeedbackTag does.
 */
package com.dalratra.dalratra.model;

public interface ITextShowInterface {
    String getShowText();
}
