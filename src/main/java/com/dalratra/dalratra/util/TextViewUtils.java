/*
 * Renders text into a TextView as Markdown with Markwon, treating null as empty. A new Markwon
 * instance is created on every call.
 */
package com.dalratra.dalratra.util;

import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

public final class TextViewUtils {

    public static final TextViewUtils INSTANCE = new TextViewUtils();

    public final void setText(final TextView textView, final String text) {
        Intrinsics.checkNotNullParameter(textView, "textView");
        io.noties.markwon.Markwon helper = io.noties.markwon.Markwon.create(textView.getContext());
        helper.setMarkdown(textView, text != null ? text : "");
    }

    private TextViewUtils() {

    }
}
