/*
 * Volley request that sends a single string wrapped as {"result": value} JSON and decodes the
 * reply either as raw text or through Gson into the given type. It passes no pairs to
 * ParamRequest, so the URL is used unchanged. The response headers are kept in a field when the
 * reply is parsed.
 */
package com.dalratra.dalratra.net;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import com.dalratra.dalratra.model.GsonUtils;

import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestBinRequest<T> extends ParamRequest<T> {

    private final Type mType;
    private final String mParam ;
    private Map<String, String> mResponseHeaders ;

    public RequestBinRequest(int httpMethod,  String urlWithoutParameters,
                             Type type, Context context, VolleyListener<T> listener, String param) {
        super(httpMethod, urlWithoutParameters, context, listener);
        mType = type;
        mParam = param;
    }

    @Override
    public byte[] getBody()  {
        // Builds the JSON body from mParam in the params encoding; a null mParam makes
        // JSONObject.put drop the key, which gives "{}".
        try {
            JSONObject body = new JSONObject();
            body.put("result", mParam);
            return body.toString().getBytes(Charset.forName(getParamsEncoding()));

        } catch (JSONException uee) {
            uee.printStackTrace();
            throw new RuntimeException(
                    "Encoding not supported: " + getParamsEncoding(), uee);
        }
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=" + getParamsEncoding();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {

        mResponseHeaders = response.headers;

        // A String target type is detected by its toString text, and the body is then returned as
        // decoded text without going through Gson.
        if (mType != null && mType.toString().equals("class java.lang.String")) {
            try {
                String jsonString = new String(response.data,
                        VolleyHttpHeaderParser.Companion.parseCharset(response.headers));
                T t = (T)jsonString;
                return Response.success(t, HttpHeaderParser.parseCacheHeaders(response));

            } catch (JsonParseException e) {
                return Response.error(new ParseError(e));
            }
        } else if (mType != null) {
            try {
                Gson gson = GsonUtils.INSTANCE.gson();
                String jsonString = new String(response.data,
                        VolleyHttpHeaderParser.Companion.parseCharset(response.headers));
                // Any other type is parsed by the shared Gson instance; malformed JSON becomes a
                // ParseError response instead of a thrown exception.
                T t = gson.fromJson(jsonString, mType);
                return Response.success(t, HttpHeaderParser.parseCacheHeaders(response));

            } catch (JsonParseException e) {
                return Response.error(new ParseError(e));
            }
        }

        // With no type, the request still succeeds, with a null result.
        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
    }

}
