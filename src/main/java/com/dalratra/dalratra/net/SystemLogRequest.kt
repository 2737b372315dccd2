/*
 * GET request that hands its listener the response body as text, decoded with the charset taken
 * from the response headers.
 */
package com.dalratra.dalratra.net

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import java.io.UnsupportedEncodingException


class SystemLogRequest(listener: VolleyListener<String>, url: String) : BaseRequest<String>(com.android.volley.Request.Method.GET, url, listener) {


    private val requestListener = listener


    @SuppressWarnings("rawtypes")
    protected override fun parseNetworkResponse(networkResponse: NetworkResponse?): Response<String> {
        if (networkResponse == null) {
            // A null response still succeeds, with "" and no cache entry.
            return Response.success("",null)
        }else {
            var parsed = ""
            try {
                networkResponse.data?.let {
                    parsed = String(it, VolleyHttpHeaderParser.Companion.parseCharset(networkResponse.headers))
                }

            } catch (e: UnsupportedEncodingException) {
                // An unsupported charset is only printed; parsed stays "" and the request still
                // succeeds below.
                e.printStackTrace()
            }

            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(networkResponse))
        }
    }

}
