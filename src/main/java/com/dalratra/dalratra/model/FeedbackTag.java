/*
 * Pairs a display text, exposed through ITextShowInterface, with a tag string. The text must never
 * be null, while the tag may be.
 */
package com.dalratra.dalratra.model;

import kotlin.jvm.internal.Intrinsics;

public final class FeedbackTag implements ITextShowInterface {


    private String showText;
    private String tag;

    /**
     * Only showText is checked for null; tag is stored as given, including null.
     */
    public FeedbackTag(String showText, String tag) {
        Intrinsics.checkNotNullParameter(showText, "showText");
        this.showText = showText;
        this.tag = tag;
    }

    @Override
    public String getShowText() {
        return showText;
    }

    public final String getTag() {
        return tag;
    }

    public void setShowText(String showText) {
        Intrinsics.checkNotNullParameter(showText, "<set-?>");
        this.showText = showText;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }
}
