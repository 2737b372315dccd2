/*
 * A ParamRequest that decodes the response body in the charset derived from its headers, then
 * deserialises it with Gson into the Type given at construction. The parsed object is returned
 * with cache metadata from Volley's HttpHeaderParser. JSON syntax errors become a ParseError
 * result.
 */
package com.dalratra.dalratra.net;

import android.content.Context;
import android.util.Pair;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dalratra.dalratra.model.GsonUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;

public final class GsonParamRequest<T> extends ParamRequest<T> {
    /**
     * A Type rather than a Class, so parameterized targets such as lists are possible.
     */
    private final Type mType;

    @SafeVarargs
    public GsonParamRequest(int method, String urlWithoutParameters, Type type,
                            Context context, VolleyListener<T> listener, Pair<String, String>... parameters) {
        // Copies the parameters before handing them to ParamRequest.
        super(method, urlWithoutParameters, context, listener, Arrays.copyOf(parameters, parameters.length));

        mType = type;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {

        Response result;
        ParseError error;
        try {
            // keeps the checked catch below valid for the compiler
            if (false) {
                throw (UnsupportedEncodingException) null;
            }
            Gson gson = GsonUtils.INSTANCE.gson();
            byte[] data = response.data;
            VolleyHttpHeaderParser.Companion headerParser = VolleyHttpHeaderParser.Companion;
            Map<String, String> headers = response.headers;
            Charset charset = headerParser.parseCharset(headers);
            String jsonString = new String(data, charset);
            // Malformed JSON throws JsonSyntaxException, which becomes a ParseError below; an
            // empty body makes Gson return null, which is delivered as a success.
            T t = gson.fromJson(jsonString, this.mType);
            // The cache entry derived from the response headers accompanies the parsed value.
            result = Response.success(t, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            error = new ParseError(e);

            result = Response.error(error);
        } catch (JsonSyntaxException e) {
            error = new ParseError(e);

            result = Response.error(error);
        }

        return result;
    }
}
