/*
 * Volley request that sends a JSON body and decodes the reply into the type the listener declares.
 * getBody picks either the raw JSON string from the first constructor or the params returned by
 * getParams, and encodeParameters wraps them under a method name. getHeaders adds the client
 * version, device identifiers, time zone offset, locale and, when logged in, the session cookie.
 * parseNetworkResponse reads the type argument off the listener's class by reflection, returning
 * plain text for String and a Gson-decoded object for any other type.
 */
package com.dalratra.dalratra.net

import android.content.Context
import android.content.pm.PackageManager
import android.util.Pair
import com.android.volley.Header
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.dalratra.dalratra.model.GsonUtils
import com.dalratra.dalratra.store.AccountManager
import com.dalratra.dalratra.util.NetworkUtils2
import org.json.JSONObject
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.nio.charset.Charset
import java.util.Date
import java.util.HashMap
import java.util.TimeZone


open class GsonObjectRequest<T> : ParamRequest<T> {

    /**
     * When non-null, this takes precedence over getParams in getBody. It must be JSON object text,
     * since encodeParameters parses it with JSONObject.
     */
    private var mJsonParam: String? = null
    protected var start: Long = 0
    private var end: Long = 0
    private var sendTime: Long = 0

    companion object {
        var sAwsCookie: String? = null
    }
    private var mDalratraMethod: String? = null


    constructor(
        method: Int, dalratraMethod: String,
        urlWithoutParameters: String,
        context: Context,
        listener: VolleyListener<T>,
        jsonParam: String?
    ) : super(method, urlWithoutParameters, context, listener) {

        mContext = context
        mJsonParam = jsonParam
        mDalratraMethod = dalratraMethod

        // Timestamp in milliseconds of construction, not of sending.
        start = System.currentTimeMillis()
    }

    constructor(
        method: Int,
        dalratraMethod: String?,
        urlWithoutParameters: String,
        context: Context,
        listener: VolleyListener<T>,
        vararg paramPairs: Pair<String, String>
    ) : super(method, urlWithoutParameters, context, listener, *paramPairs) {

        mContext = context
        mDalratraMethod = dalratraMethod

        start = System.currentTimeMillis()
    }


    // Wraps the parameters in a {"method": ..., "params": ...} JSON body
    private fun <T> encodeParameters(jsonObject: T, paramsEncoding: String): ByteArray {
        try {
            val jsonData = JSONObject()
            jsonData.put("method", mDalratraMethod)

            // Example: method "getUser" with params {"id":"7"} gives
            // {"method":"getUser","params":{"id":"7"}}. Any other type leaves "params" out. A null
            // method name drops the "method" key, because org.json's put removes a key when the
            // value is null.
            if (jsonObject is String) {
                val jsonParams = JSONObject(jsonObject as String)
                jsonData.put("params", jsonParams)
            } else if (jsonObject is Map<*, *>) {
                val jsonParams = JSONObject(jsonObject as Map<String, String>)
                jsonData.put("params", jsonParams)
            }

            return jsonData.toString().toByteArray(Charset.forName(paramsEncoding))
        } catch (uee: Exception) {
            throw RuntimeException("Encoding not supported: " + paramsEncoding, uee)
        }

    }

    override fun getBody(): ByteArray {
        val jsonObject: Any? = if (mJsonParam != null) {
            mJsonParam!!
        } else {
            val params = getParams()
            // Null or empty params become "{}", so the body still carries "params":{}.
            if (params.isNullOrEmpty()) {
                JSONObject().toString()
            } else {
                params
            }
        }

        val paramEncord = paramsEncoding
        return encodeParameters(jsonObject, paramEncord)
    }

    override fun getBodyContentType(): String {
        // Uses the same charset name that getBody encodes with.
        return "application/json; charset=" + paramsEncoding
    }

    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        try {
            // If the package lookup throws, the three headers below are skipped, but the remaining
            // headers are still set.
            val pInfo = mContext.packageManager.getPackageInfo(
                mContext.packageName,
                0
            )
            headers["X-ClientVersion"] = pInfo.versionName
            headers["X-Trace-Id"] = NetworkUtils2.getDeviceId()
            headers["X-Caller"] = NetworkUtils2.getDeviceModelName() + "-" +
                    NetworkUtils2.getDeviceId()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        val tz = TimeZone.getDefault()
        val nowDate = Date()
        // Offset at the current instant, daylight saving included, converted to seconds; for
        // example, UTC+5:30 gives 19800000 ms, sent as "19800".
        var offsetFromUtc = tz.getOffset(nowDate.time) / 1000
        headers["X-ClientTimeOffset"] = offsetFromUtc.toString()
        headers["Accept-Language"] = NetworkUtils2.getLocaleTag()

        if (AccountManager.getAccountSession().isLoggedIn()) {
            val cookie = AccountManager.getAccountSession().getSession()
            // getSession must be non-null whenever isLoggedIn is true, or !! throws.
            headers["Cookie"] = cookie!!
        }

        return headers
    }

    @SuppressWarnings("rawtypes")
    protected override fun parseNetworkResponse(response: NetworkResponse): Response<T> {
        mResponseHeaders = response.allHeaders
        val rowTypes: Array<Type>
        // Uses the first generic interface of the listener's class, or its generic superclass if
        // it has none; for an anonymous listener declared with User, rowTypes[0] is User. The
        // first interface must be parameterized, because this runs outside the try.
        val gsonTypes = listener::class.java.genericInterfaces
        if (gsonTypes.isEmpty()) {
            val type = listener::class.java.genericSuperclass
            if (type is ParameterizedType) {
                rowTypes = (type as ParameterizedType).actualTypeArguments

            } else {
                // With no type argument, control falls through to the Gson branch with Void as the
                // target.
                rowTypes = arrayOf(Void::class.java)
            }
        } else {
            rowTypes = (gsonTypes[0] as ParameterizedType).actualTypeArguments
        }
        val responseType = rowTypes[0]
        try {
            if (responseType == String::class.java) {
                val jsonStr =
                    String(response.data, VolleyHttpHeaderParser.Companion.parseCharset(response.headers))
                // Blank bodies, for example only whitespace, fail with "parse error" in both
                // branches instead of yielding an empty value.
                if (jsonStr.isNullOrEmpty() || jsonStr.isBlank()) {
                    return Response.error(VolleyError("parse error"))
                }

                @Suppress("UNCHECKED_CAST")
                return Response.success(jsonStr as T, HttpHeaderParser.parseCacheHeaders(response))
            } else {
                val gson = GsonUtils.INSTANCE.gson()

                val jsonStr =
                    String(response.data, VolleyHttpHeaderParser.Companion.parseCharset(response.headers))
                if (jsonStr.isNullOrEmpty() || jsonStr.isBlank()) {
                    return Response.error(VolleyError("parse error"))
                }

                return Response.success(gson.fromJson<T>(jsonStr, responseType), HttpHeaderParser.parseCacheHeaders(response))
            }
        } catch (e: Exception) {
            // Decoding and charset failures reach the error listener as a VolleyError wrapping the
            // cause.
            return Response.error(VolleyError("parse error", e))
        }

    }

    /**
     * Null until parseNetworkResponse runs.
     */
    protected var mResponseHeaders: List<Header>? = null

    open fun setSession(context: Context?) {
        // do nothing
    }

    /**
     * Assigned in both constructors; getHeaders needs it for the package lookup.
     */
    protected var mContext: Context

}
