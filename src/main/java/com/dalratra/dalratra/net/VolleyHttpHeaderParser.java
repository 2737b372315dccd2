/*
 * Turns the charset named in the response headers into a Charset, using UTF-8 when the
 * Content-Type names none. An unknown or malformed name makes Charset.forName throw.
 */
package com.dalratra.dalratra.net;

import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.Charset;
import java.util.Map;

public final class VolleyHttpHeaderParser {

    public static final VolleyHttpHeaderParser.Companion Companion = new VolleyHttpHeaderParser.Companion();

    public static final class Companion {

        public static Charset parseCharset(Map<String, String> headers) {
            var charsetName = HttpHeaderParser.parseCharset(headers, "UTF-8");
            Charset forName = Charset.forName(charsetName);
            return forName;
        }

        private Companion() {}

    }
}
