package com.dalratra.dalratra.util;

import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

public final class TextViewUtils {

    public static final TextViewUtils INSTANCE = new TextViewUtils();

    public final void setText(final TextView textView, final String text) {
        Intrinsics.checkNotNullParameter(textView, "textView");
        e.b.a.e helper = e.b.a.e.b(textView.getContext());
        helper.c(textView, text != null ? text : "");
    }

    private TextViewUtils() {

    }
}
