/*
 * Two network helpers: a VPN check that scans the device's interfaces, and a login call that posts
 * a JSON request to the router and returns the first Set-Cookie value. The login reads the
 * gateway's encrypted password from PrefsStore, decrypts it with AesCipher and sends it to the URL
 * from ServerUrls. Errors during the interface scan or the HTTP exchange are printed and reported
 * as false or null.
 */
package com.dalratra.dalratra.util

import com.dalratra.dalratra.config.ServerUrls
import org.json.JSONObject
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URL
import java.util.Collections

object NetworkUtils {
    fun isVpnConnected(): Boolean {
        var isVPNConnected = false

        try {
            // an interface named "tun0" or "ppp0" that is up and has addresses counts as a VPN
            val niList = NetworkInterface.getNetworkInterfaces()
            if (niList != null) {
                for (intf in Collections.list(niList)) {
                    if (!intf.isUp || intf.interfaceAddresses.size == 0) {
                        continue
                    }
                    if (intf.name == "tun0" || intf.name == "ppp0") {
                        isVPNConnected = true
                        break
                    }
                }
            }

        } catch (e: Throwable) {
            // Any error during the scan leaves the result false, even if a matching interface
            // would have been found later.
            e.printStackTrace()
        }

        return isVPNConnected
    }

    /**
     * Logs in to the router with the stored password of the given gateway and
     * returns the session cookie. Return `null` otherwise.
     *
     * @param gatewayId id of the gateway whose stored password is used
     */
    fun fetchSessionCookie(gatewayId: String): String? {
        val encryptedPassword = PrefsStore.INSTANCE.getString(gatewayId)
        // With no stored password, no request is sent.
        if (encryptedPassword == null || encryptedPassword.isEmpty()) {
            return null
        }

        // Decryption and the URL lookup run outside the try block, so their exceptions reach the
        // caller.
        val sPassword = AesCipher.INSTANCE.decrypt(null, encryptedPassword)
        val sHttpUrl = ServerUrls.INSTANCE.appUrl
        // The body takes the form {"method":"router.login","params":{"password":...}}.
        val jsonRes = JSONObject()
        jsonRes.put("method", "router.login")
        val jsonParams = JSONObject()
        jsonParams.put("password", sPassword)
        jsonRes.put("params", jsonParams)
        try {
            val sURL = URL(sHttpUrl)
            val httpURLConnection = sURL.openConnection() as HttpURLConnection
            // Copies the process-wide follow-redirects setting onto this connection.
            httpURLConnection.instanceFollowRedirects = HttpURLConnection.getFollowRedirects()
            // Allows 15 seconds each for connecting and for reading.
            httpURLConnection.connectTimeout = 15000
            httpURLConnection.readTimeout = 15000
            httpURLConnection.useCaches = false
            httpURLConnection.doInput = true
            httpURLConnection.requestMethod = "POST"
            httpURLConnection.doOutput = true
            httpURLConnection.addRequestProperty("Content-Type", "application/json")
            val dos = DataOutputStream(httpURLConnection.outputStream)
            dos.write(jsonRes.toString().toByteArray())
            // Closing the stream completes the request body before responseCode triggers the
            // exchange.
            dos.close()
            // Any status other than 200 falls through to null.
            if (HttpURLConnection.HTTP_OK == httpURLConnection.responseCode) {
                val cookies =
                    httpURLConnection.headerFields["Set-Cookie"]
                if (cookies != null && cookies.isNotEmpty()) {
                    // Only the first Set-Cookie header is returned, as the raw header string with
                    // any attributes it carries.
                    return cookies[0]
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }
}
