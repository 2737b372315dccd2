/*
 * Closes each non-null Closeable in argument order. An IOException is printed and swallowed, so
 * one failed close does not stop the rest.
 */
package com.dalratra.dalratra.util;

import java.io.Closeable;
import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

public final class IoUtils {

    public static final IoUtils instance = new IoUtils();

    public final void closeQuietly(final Closeable... closeables) {
        Intrinsics.checkNotNullParameter(closeables, "closeables");
        for (final Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    private IoUtils() {
    }
}
