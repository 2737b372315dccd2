/*
 * Gathers stateless helpers: IPv4 and subnet-mask checks built on dotted strings split into octet
 * arrays, MAC reading and formatting, form-field error messages, unit and duration formatting, and
 * Android plumbing for connectivity, navigation, local broadcasts, dialogs and the soft keyboard.
 * The mask checks chain together: isIpWithinMask splits both strings, rejects blank fields and
 * non-contiguous masks, then builds network and broadcast octets through 8-bit binary strings
 * before comparing them with the address. The error-message helpers return an empty string for
 * valid input and a localized message otherwise. Several helpers reach the app through
 * DalratraApplication.getInstance() instead of a passed Context, so their result depends on that
 * instance existing.
 */
package com.dalratra.dalratra.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import com.laki.wifi.R
import com.dalratra.dalratra.DalratraApplication
import com.dalratra.dalratra.activity.HomeActivity
import com.dalratra.dalratra.activity.InitialActivity
import com.dalratra.dalratra.activity.RecheckRouterAdministratorPasswordActivity
import com.dalratra.dalratra.config.Weekdays
import com.dalratra.dalratra.model.NumberUnit
import com.dalratra.dalratra.prefs.RouterMetaFetcher
import com.dalratra.dalratra.prefs.UtilsManager
import com.dalratra.dalratra.store.AccountManager
import com.dalratra.dalratra.view.CenterPopupDialog

import org.apache.commons.lang3.StringUtils

import java.net.NetworkInterface
import java.net.SocketException
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.UUID
import java.util.regex.Matcher
import java.util.regex.Pattern

import kotlin.math.pow

/**
 * Holds no mutable state; its only fields are the fixed unit arrays used by formatBandwidth, so
 * every function can be called from any place that has the needed Context.
 */
object NetworkUtils2 {

    private fun ipToLong(ipAddress: String): Long {
        val ipParts = ipAddress.split(".").dropLastWhile { it.isEmpty() }.toTypedArray()
        var result = 0L
        result += ipParts[0].toInt().toLong() * 256 * 256 * 256 + ipParts[1].toInt().toLong() * 256 * 256 + ipParts[2].toInt().toLong() * 256 + ipParts[3].toInt().toLong()
        return result
    }

    private fun inRange(value: Long, min: Long, max: Long): Boolean {
        return value in min..max
    }

    fun isPrivateIp(ipAddress: String): Boolean {
        return (inRange(ipToLong(ipAddress), ipToLong("10.0.0.0"), ipToLong("10.255.255.255"))
                || inRange(ipToLong(ipAddress), ipToLong("172.16.0.0"), ipToLong("172.31.255.255"))
                || inRange(ipToLong(ipAddress), ipToLong("192.168.0.0"), ipToLong("192.168.255.255")))
                || ipAddress == "127.0.0.1"
    }

    /**
     * Requires every dot-separated piece to be a non-empty run of digits; it does not check the
     * number of pieces or their size, which isValidStaticIp does.
     */
    fun isValidIpv4(ip: String): Boolean {
        for (str in ip.split(".").dropLastWhile { it.isEmpty() }.toTypedArray()) {
            if (StringUtils.isEmpty(str) || !isNumeric(str)) {
                return false
            }
        }
        return true
    }

    /**
     * Accepts only exactly four parts and exactly three dots; the dot count catches "1.2.3.4.",
     * where dropping the trailing empty piece still leaves four parts but the count is four. A
     * null string fails both checks and returns false.
     */
    fun isValidStaticIp(ipStr: String?, type: String): Boolean {
        /**
         * LAN IP段
         * 127.0.0.1
         *
         * 组播段
         * 224.0.0.1
         * 到
         * 239.0.0.1
         *
         * 广播地址的组合
         *
         */
        val ips = ipStr?.split(".")?.dropLastWhile { it.isEmpty() }?.toTypedArray()
        val count = ipStr?.count { it == '.' }
        if (ips != null && ips.size == 4 && count == 3) {
            for (str in ips) {
                if (StringUtils.isEmpty(str) || !isNumeric(str)) {
                    return false
                }
                // isNumeric passes any run of digits, so a run too long for Int is rejected here.
                if ((str.toIntOrNull() ?: return false) > 255) {
                    return false
                }
            }
            val sum: Int = ips.sumOf { it.toInt() }
            if (sum == 0 || sum == 1020) {
                return false
            }
            // 子网掩码只能是连续的
            if (type == "staticInternetMask") {
                if (!isContiguousMask(ips)) {
                    return false
                }
            }
            if (type != "staticInternetMask" && isLoopbackAddress(ips)) {
                return false
            }
            if (type != "staticInternetMask" && isMulticastRange(ips)) {
                return false
            }
            return true
        }
        return false
    }

    /**
     * Looks only at the trimmed first octet; an empty array or blank first field gives false, and
     * a non-numeric first field throws from toInt.
     */
    fun isLoopbackAddress(octets: Array<String>): Boolean {
        if (octets.isEmpty()) {
            return false
        }

        val addressSegment = octets[0].trim { it <= ' ' }
        if (addressSegment.isEmpty()) {
            return false
        }

        return addressSegment.toInt() == 127
    }

    /**
     * Same shape as isLoopbackAddress, with the first octet tested against the inclusive range
     * 224..239.
     */
    fun isMulticastRange(octets: Array<String>): Boolean {
        if (octets.isEmpty()) {
            return false
        }

        val addressSegment = octets[0].trim { it <= ' ' }
        if (addressSegment.isEmpty()) {
            return false
        }

        return addressSegment.toInt() in 224..239
    }

    /**
     * 判断子网掩码或者IP地址是不是上连续的
     */
    fun isContiguousMask(octets: Array<String>): Boolean {
        var maskBinary = ""
        for (str in octets) {
            val mask = str.trim { it <= ' ' }
            if (mask.isEmpty()) {
                return true
            }

            val maskIntStr = mask.toInt()
            val binaryStr = Integer.toBinaryString(maskIntStr).padStart(8, '0')
            maskBinary += binaryStr
        }
        // The ^ and $ anchors make find() test the whole joined string rather than any part of it.
        val pattern: Pattern = Pattern.compile("^[1]*[0]*$")
        val matcher: Matcher = pattern.matcher(maskBinary)
        return matcher.find()
    }

    fun isIpWithinMask(ip: String, mask: String): Boolean {
        val values = ip.trim { it <= ' ' }.split(".")
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()
        val masks = mask.trim { it <= ' ' }.split(".")
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()

        // Check if there is any blank field in the mask or IP
        if (hasBlankField(masks) || hasBlankField(values)) {
            return false
        }

        // Check if the mask is contiguous
        if (!isContiguousMask(masks)) {
            return false
        }

        // Calculate the broadcast address and network address
        val broadcastAddress = computeBroadcastAddress(masks, values)
        val networkAddress = computeNetworkAddress(masks, values)

        // Check if the IP is equal to the network address or broadcast address
        return sameFirstFourOctets(broadcastAddress, values) || sameFirstFourOctets(networkAddress, values)
    }

    /**
     * Trims each element before testing, so a field of only spaces counts as blank.
     */
    fun hasBlankField(octets: Array<String>): Boolean {
        for (element in octets) {
            if (element.trim { it <= ' ' }.isEmpty()) {
                return true
            }
        }
        return false
    }

    fun computeBroadcastAddress(
        maskAddress: Array<String>,
        ipAddress: Array<String>
    ): Array<String> {
        val binaryArray = arrayOfNulls<String>(maskAddress.size)
        val broadcastArray = arrayOfNulls<String>(ipAddress.size)
        for (i in ipAddress.indices) {
            val maskOctet = maskAddress[i].toInt()
            val ipOctet = ipAddress[i].toInt()
            broadcastArray[i] = (maskOctet.inv() or ipOctet).toString()
            val broadcastOctet = broadcastArray[i]
            if (broadcastOctet != null) {
                binaryArray[i] = toPaddedBinary8(broadcastOctet.toInt())
            }
        }
        return toDecimalStrings(binaryArray)
    }

    fun computeNetworkAddress(
        maskAddress: Array<String>,
        ipAddress: Array<String>
    ): Array<String> {
        val binaryArray = arrayOfNulls<String>(maskAddress.size)
        val networkArray = arrayOfNulls<String>(ipAddress.size)
        for (i in ipAddress.indices) {
            val maskOctet = maskAddress[i].toInt()
            val ipOctet = ipAddress[i].toInt()
            networkArray[i] = (maskOctet and ipOctet).toString()
            val networkAddress = networkArray[i]
            if (networkAddress != null) {
                binaryArray[i] = toPaddedBinary8(networkAddress.toInt())
            }
        }
        return toDecimalStrings(binaryArray)
    }

    /**
     * Integer.toBinaryString of a negative Int always has 32 characters, so substring(24, 32)
     * keeps the low byte; for the broadcast case -64 becomes 11000000. Values 0..255 are only
     * left-padded with zeros.
     */
    private fun toPaddedBinary8(value: Int): String {
        var binary = Integer.toBinaryString(value)
        val paddingNeeded = 8 - binary.length
        if (paddingNeeded > 0) {
            val padding = "0".repeat(paddingNeeded)
            binary = padding + binary
        }
        if (paddingNeeded < 0) {
            // 如果转成二进制字符串的长度大于8就取后8位
            binary = binary.substring(24, 32)
        }
        return binary
    }

    private fun toDecimalStrings(binaryArray: Array<String?>): Array<String> {
        return Array(binaryArray.size) { i ->
            binaryToInt(binaryArray[i]).toString()
        }
    }

    /**
     * Adds 2 raised to each digit's place value from the left: "11000000" gives 128 + 64 = 192. A
     * null entry gives 0.
     */
    private fun binaryToInt(binaryStr: String?): Int {
        var result = 0
        if (binaryStr == null) {
            return result
        }
        val l = binaryStr.length
        for (j in 0 until l) {
            result += 2.0.pow((l - (j + 1)).toDouble()).toInt() * binaryStr[j].toString().toInt()
        }
        return result
    }

    /**
     * Compares the first four positions as strings; elements past the fourth are ignored, and a
     * null or shorter array gives false.
     */
    fun sameFirstFourOctets(array1: Array<String>?, array2: Array<String>?): Boolean {
        if (array1 == null || array1.size < 4 || array2 == null || array2.size < 4) {
            return false
        }
        return array1[0] == array2[0] && array1[1] == array2[1] && array1[2] == array2[2] && array1[3] == array2[3]
    }

    /**
     * From Android M on, the MAC comes from the wlan0 network interface; below that it comes from
     * WifiManager connection info. Both paths strip colons, and a missing value becomes an empty
     * string.
     */
    @SuppressLint("HardwareIds")
    fun getDeviceMac(): String {
        var macStr: String? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            macStr = getWlanMac()
        } else {
            // The cast and the property reads below assume the application instance and Wi-Fi
            // service are present; a null instance makes the cast throw.
            val wifiManager =
                DalratraApplication.getInstance()?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            macStr = wifiInfo.macAddress
            macStr = macStr.replace(":", "")
        }
        return macStr ?: ""
    }

    /**
     * Walks all network interfaces for one named wlan0, ignoring case, and returns its hardware
     * address as uppercase hex without colons, such as 0A1B2C3D4E5F. An interface with no address,
     * or one that throws SocketException, is skipped and the search goes on; null means no wlan0
     * address was found.
     */
    private fun getWlanMac(): String? {
        val networkInterfaces = try {
            NetworkInterface.getNetworkInterfaces()
        } catch (e: SocketException) {
            e.printStackTrace()
            null
        }
        while (networkInterfaces!!.hasMoreElements()) {
            val networkInterface = networkInterfaces.nextElement()
            if (networkInterface != null) {
                if (networkInterface.name.equals(
                        "wlan0",
                        ignoreCase = true
                    )
                ) {
                    val macStr = try {
                        formatMacBytes(networkInterface.hardwareAddress)
                    } catch (e: SocketException) {
                        e.printStackTrace()
                        continue
                    } ?: continue
                    return macStr.replace(":", "")
                }
            }
        }

        return null
    }

    /**
     * Prints each byte as two uppercase hex digits plus a colon, then drops the last colon: bytes
     * 0x0A and 0xBC give "0A:BC". The formatter treats negative bytes as unsigned, so 0xBC prints
     * as BC rather than a negative number. Null or empty input gives null.
     */
    private fun formatMacBytes(macBytes: ByteArray?): String? {
        if (macBytes == null || macBytes.isEmpty()) {
            return null
        }
        val result = StringBuilder()
        for (b in macBytes) {
            result.append(String.format("%02X:", b))
        }
        if (result.isNotEmpty()) {
            result.deleteCharAt(result.length - 1)
        }
        return result.toString()
    }

    /**
     * Removes any colons, puts one after every hex pair, and cuts to 17 characters: "aabbccddeeff"
     * becomes "aa:bb:cc:dd:ee:ff:" and then "aa:bb:cc:dd:ee:ff". Input with fewer than twelve hex
     * digits leaves a shorter string, and substring then throws.
     */
    fun formatMacAddress(macAddress: String?): String {
        if (StringUtils.isEmpty(macAddress)) {
            return ""
        }
        var macStr = macAddress!!.replace(":", "")
        macStr = macStr.replace("([0-9A-Fa-f]{2})".toRegex(), "$1:")
        macStr = macStr.substring(0, 17)
        return macStr
    }

    /**
     * Matches six hex pairs joined by hyphen, comma or colon; matches() requires the whole string,
     * so trailing text fails.
     */
    fun formatMacAddressValid(address: String?): Boolean {
        if (address != null && address != "") {
            val pattern = "([A-Fa-f0-9]{2}[-,:]){5}[A-Fa-f0-9]{2}"
            return pattern.toRegex().matches(address)
        }
        return false
    }

    /**
     * Reads only the first two characters, case-insensitively: "02" gives "Bee", "06" gives "M6",
     * anything else gives "M2". An empty or null id gives null, and a one-character id throws from
     * substring.
     */
    fun getDeviceType(gatewayId: String?): String? {
        if (StringUtils.isEmpty(gatewayId)) return null
        val prefix: String = gatewayId!!.substring(0, 2)
        return if (prefix.equals("02", ignoreCase = true)) {
            "Bee"
        } else if (prefix.equals("06", ignoreCase = true)) {
            "M6"
        } else {
            "M2"
        }
    }

    /**
     * Tests the lowest bit of the first octet parsed as hex: "01" gives 1 and returns true, "02"
     * gives 0 and returns false. Fewer than four elements or a first element not two characters
     * long gives false, and a non-hex first element throws.
     */
    fun isMulticastMac(mac: Array<String>): Boolean {
        if (mac.size >= 4 && mac[0].length == 2) {
            val firstOctet = mac[0].toInt(16)
            return firstOctet and 1 == 1
        } else {
            return false
        }
    }

    /**
     * Looks for any character in the CJK Unified Ideographs range U+4E00 to U+9FA5; other scripts
     * and CJK punctuation do not count.
     */
    fun containsChinese(str: String): Boolean {
        val pattern = "[\\u4e00-\\u9fa5]+"
        return pattern.toRegex().containsMatchIn(str)
    }

    /**
     * Requires 1 to 64 local-part characters from the listed set, an @, then a domain that starts
     * with a letter or digit followed by 1 to 254 letters, digits, hyphens or dots.
     */
    fun isValidEmail(email: String): Boolean {
        if (TextUtils.isEmpty(email)) return false
        return "^[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,64}\\@[a-zA-Z0-9][a-zA-Z0-9\\-.]{1,254}$".toRegex().matches(email)
    }

    /**
     * Counts UTF-8 bytes, not characters, so one CJK character uses 3 of the allowed bytes. Null
     * or empty input returns false.
     */
    fun isWithinByteLength(alias: String?, length: Int): Boolean {
        if (alias == null || alias.isEmpty()) {
            return false
        }
        val bytes = alias.toByteArray(Charsets.UTF_8)
        return bytes.size <= length
    }

    /**
     * WifiInfo.ipAddress holds the first octet in its lowest byte, so bytes are read from low to
     * high: 0x0101A8C0 gives 192.168.1.1. Returns null when getWifiInfo finds no Wi-Fi connection.
     */
    fun getWifiIpAddress(): String? {
        val wi = getWifiInfo() ?: return null
        val ipAddress = wi.ipAddress
        return String.format(
            "%d.%d.%d.%d",
            ipAddress and 0xff,
            ipAddress shr 8 and 0xff,
            ipAddress shr 16 and 0xff,
            ipAddress shr 24 and 0xff
        )
    }

    /**
     * When the model name already contains the manufacturer name, ignoring case, only the
     * capitalized model is returned, so the name is not printed twice; otherwise the capitalized
     * manufacturer goes in front.
     */
    fun getDeviceModelName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.lowercase(Locale.getDefault()).contains(manufacturer.lowercase(
                Locale.getDefault()
            ))
        ) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
    }

    /**
     * Uppercases only the first character and leaves the rest as is; null or empty input gives an
     * empty string.
     */
    fun capitalize(str: String?): String {
        if (str.isNullOrEmpty()) {
            return ""
        }
        val first = str[0]
        return if (Character.isUpperCase(first)) {
            str
        } else {
            Character.toUpperCase(first).toString() + str.substring(1)
        }
    }

    /**
     * Types 1 and 2 start by dividing by 1000, and type 2 then divides by 8, so the result starts
     * at the K units. The loop divides by 1000 while the value exceeds 1000. Type 1 with 2500000
     * gives 2500 and then 2.5 MB; type 2 with 16000000 gives 2000 and then 2.0 MB/s; type 3 with
     * 1500 gives 1.5 K. A zero input takes its unit from string resources instead.
     */
    fun formatBandwidth(number: Double, type: Int): NumberUnit {
        var number = number
        var index = 0
        val bandwidth = NumberUnit()
        var unit: String
        if (number != 0.0) {
            if (3 != type && 4 != type) {
                number = number / 1000
            }
            if (type == 2) {
                number /= 8
            }
            // The test is strictly greater than 1000, so exactly 1000 stays in the current unit.
            // Type 4 stops at its last unit, so 5000000000 with type 4 ends as 5000 Mbps.
            while (true) {
                if (!(number > 1000)) {
                    break
                }
                if (type == 4 && index >= bitrateUnits.size - 1) {
                    break
                }
                index++
                number /= 1000
            }
            // Clamps the index to the last entry of the array for that type, so a very large value
            // picks the final entry and keeps its unscaled number.
            if (type == 4) {
                if (index >= bitrateUnits.size - 1) {
                    index = bitrateUnits.size - 1
                }
            } else {
                if (index >= byteUnits.size - 1) {
                    index = byteUnits.size - 1
                }
            }
            bandwidth.setNumber(number)
            // Type 3, and any type other than 1, 2 or 4, uses bpsUnitPrefixes.
            unit = when (type) {
                1 -> byteUnits[index]
                2 -> speedUnits[index]
                4 -> bitrateUnits[index]
                else -> bpsUnitPrefixes[index]
            }
        } else {
            bandwidth.setNumber(0.0)
            // A zero value uses resource strings, so the unit shown for zero follows the app's
            // translations rather than these arrays.
            val id = when (type) {
                1 -> R.string.default_total_unit_kb
                2 -> R.string.default_speed_unit
                4 -> R.string.default_test_speed_unit
                else -> R.string.default_bandwidth
            }
            unit = DalratraApplication.getInstance()!!.resources.getString(id)
        }
        bandwidth.setUnit(unit)  // 添加单位属性
        return bandwidth
    }

    /**
     * The byte and speed arrays start at K because types 1 and 2 divide by 1000 before the loop;
     * each array ends with "**", which is picked once the index reaches the clamp.
     */
    private val byteUnits = arrayOf("KB", "MB", "GB", "TB", "PB", "EB", "ZB", "**")

    private val speedUnits = arrayOf("KB/s", "MB/s", "GB/s", "TB/s", "PB/s", "EB/s", "ZB/s", "**")

    private val bitrateUnits = arrayOf("bps", "Kbps", "Mbps")

    private val bpsUnitPrefixes = arrayOf("bps", "K", "M", "G", "T", "P", "E", "Z", "**")

    @SuppressLint("HardwareIds")
    fun getDeviceId(): String {
        // Tries Build.SERIAL first and treats the literal "unknown" as missing, then falls back to
        // the secure Android ID.
        var serial: String? = Build.SERIAL
        if ("unknown" == serial) {
            serial = null
        }
        if (serial == null) {
            serial = Settings.Secure.getString(
                DalratraApplication.getInstance()!!.contentResolver, Settings.Secure.ANDROID_ID)
        }

        // The wlan0 MAC is read only when neither Build.SERIAL nor the Android ID gives a value. A
        // null MAC then makes the !! throw.
        if (serial.isNullOrBlank() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            serial = getWlanMac()
        }
        return serial!!
    }

    /**
     * Negative input is clamped to 0, and months and years are fixed at 30 and 365 days. 90061
     * seconds gives 1 day and 3661 seconds left, shown as 1 day 1 hour; 3000000 seconds is past
     * 2592000, so it shows 1 month and 408000 / 86400 = 4 days.
     */
    fun formatDuration(context: Context?, seconds: Long?): String {
        var seconds: Long? = seconds
        if (seconds == null || context == null) {
            return ""
        }

        if (seconds < 0) {
            seconds = 0L
        }

        val secondsLong = seconds

        return when {
            secondsLong < 60 -> {
                // 小于1分钟，显示秒
                secondsLong.toString() + " " + context.getString(R.string.trans0536)
            }

            secondsLong < 3600 -> {
                // 小于1小时，显示分钟
                (secondsLong / 60).toString() + " " + context.getString(R.string.trans0535)
            }

            secondsLong < 86400 -> {
                // 小于1天，显示小时+分钟
                val hour = secondsLong / 3600
                val minute = (secondsLong - hour * 3600) / 60
                "$hour " + context.getString(R.string.trans0534) + " $minute " + context.getString(R.string.trans0535)
            }

            // 86400 * 30 and 86400 * 365 are Int products, 2592000 and 31536000, well inside Int
            // range before they are compared with the Long.
            secondsLong < 86400 * 30 -> {
                // 小于1月，显示天+小时
                val day = secondsLong / 86400
                val hour = (secondsLong - day * 86400) / 3600
                "$day " + context.getString(R.string.trans0533) + " $hour " + context.getString(R.string.trans0534)
            }

            secondsLong < 86400 * 365 -> {
                // 小于1年，显示月+天
                val month = secondsLong / (86400 * 30)
                val day = (secondsLong - (86400 * 30).toLong() * month) / 86400
                "$month " + context.getString(R.string.trans0532) + " $day " + context.getString(R.string.trans0533)
            }

            else -> {
                // 1年以上，显示年+月
                val year = secondsLong / (86400 * 365)
                val month = (secondsLong - (86400 * 365).toLong() * year) / (86400 * 30)
                "$year " + context.getString(R.string.trans0531) + " $month " + context.getString(R.string.trans0532)
            }
        }
    }

    /**
     * Clears the stored router session, resets mesh state and the serial-match flag, then starts a
     * fresh task. A mesh count below 1 leads to InitialActivity, otherwise HomeActivity. The
     * calling activity is finished last.
     */
    fun navigateToEntry(activity: Activity) {
        AccountManager.getInstance().localStore.clearRouterSession(activity.applicationContext)
        val preferences = UtilsManager.getInstance(activity)
        preferences.resetMeshState()
        RouterMetaFetcher.INSTANCE.snMatched = false
        // The intent is chosen after resetMeshState, so getMeshCount reads the stored count after
        // that reset.
        val intent =
            if (preferences.getMeshCount() < 1) Intent(
                activity,
                InitialActivity::class.java
            ) else Intent(activity, HomeActivity::class.java)
        setNewTaskFlags(intent)
        activity.startActivity(intent)
        activity.finish()
    }

    /**
     * Only the length is checked: 6 to 24 characters pass. isLogin picks which message is
     * returned.
     */
    fun getAdminPasswordError(
        context: Context,
        password: String,
        isLogin: Boolean
    ): String {
        val length = password.length

        if (length < 6 || length > 24) {
            return context.getString(if (isLogin) R.string.trans0009 else R.string.trans0118)
        }
        return ""
    }

    /**
     * Requires 8 to 24 characters. When the saved gateway id maps to "M6", a comma is also
     * rejected, except when isAdmin is true.
     */
    fun getWifiPasswordError(context: Context, password: String, isAdmin: Boolean = false): String {
        val length = password.length
        if (length < 8 || length > 24) {
            return context.getString(R.string.trans0169)
        }
        val manager = UtilsManager.getInstance(context)
        val gatewayId = manager.getGatewayId()

        if (getDeviceType(gatewayId) == "M6") {
            if (password.contains(",", ignoreCase = true) && !isAdmin) {
                return context.getString(R.string.trans0452)
            }
        }
        return ""
    }

    /**
     * Same 8 to 24 character rule and message as getWifiPasswordError, without the device-type
     * check.
     */
    fun getWpaPasswordError(context: Context, password: String): String {
        val length = password.length

        if (length < 8 || length > 24) {
            return context.getString(R.string.trans0169)
        }
        return ""
    }

    /**
     * The size limit is 20 UTF-8 bytes, checked before the comma rule, so an oversized name with a
     * comma gets the size message.
     */
    fun getDeviceNameError(context: Context, name: String): String {
        val nameBytes = name.toByteArray(Charsets.UTF_8)
        if (nameBytes.size > 20) {
            return context.getString(R.string.trans0261)
        }
        if (name.contains(",", ignoreCase = true)) {
            return context.getString(R.string.trans0451)
        }
        return ""
    }

    fun getAliasError(context: Context, alias: String, maxLength: Int): String {
        // 判断字符串是否全是空格
        val isAllSpace = alias.all { it == ' ' }
        if (isAllSpace) {
            return context.getString(R.string.trans0237)
        }

        // 判断字符串字节长度是否超过最大值 maxLength
        val nicknameBytes = alias.toByteArray(Charsets.UTF_8)
        if (nicknameBytes.size > maxLength) {
            return context.getString(R.string.trans0261)
        }

        return ""
    }

    /**
     * Counts each CJK character as 2 and every other character as 1 against a limit of 30: 10 CJK
     * characters plus 11 others weigh 31 and fail.
     */
    fun getUrlError(context: Context, url: String): String {
        // 判断字符串是否超过长度
        var chineseCount = 0
        var nonChineseCount = 0
        url.forEach { char ->
            if(containsChinese(char.toString())) {
                chineseCount ++
            } else {
                nonChineseCount ++
            }
        }
        if(chineseCount * 2 + nonChineseCount > 30) {
            return context.getString(R.string.trans0226)
        }

        // 判断字符串是否合法
        val pattern : String = "^(?!_|-)[0-9a-zA-Z-_\\.]+(?<!_|-)$"
        // The pattern allows only ASCII letters, digits, hyphen, underscore and dot, and forbids a
        // leading or trailing hyphen or underscore; a string with CJK characters that passes the
        // length check still fails here.
        if (!url.matches(pattern.toRegex())) {
            return context.getString(R.string.trans0227)
        }

        return ""
    }

    /**
     * Assigns the flags outright, so any flags already on the intent are replaced rather than
     * added to.
     */
    fun setClearTopFlags(intent: Intent) {
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }

    /**
     * NEW_TASK with CLEAR_TASK empties the existing task before the target starts, so back
     * navigation cannot return to earlier screens.
     */
    fun setNewTaskFlags(intent: Intent) {
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    }

    /**
     * Maps the legacy codes Locale may report (iw, ji, in) to he, yi and id, then joins language
     * and country with a hyphen. An empty country leaves a trailing hyphen, such as "en-".
     */
    fun getLocaleTag(): String {
        val locale = Locale.getDefault()
        var language = locale.language
        when (language) {
            "iw" -> language = "he"
            "ji" -> language = "yi"
            "in" -> language = "id"
        }
        return language + "-" + locale.country
    }

    /**
     * Uses resource 0 when all seven days are listed in order and resource 1 for the five-day set
     * from isWeekdaysOnly; otherwise each entry that matches a day name adds resource j + 2,
     * separated by commas.
     */
    fun getScheduleSummary(schedule: Array<String>?, context: Context): String {
        if (schedule.isNullOrEmpty()) {
            return ""
        }
        val stringBuffer = StringBuffer()
        if (isAllDays(schedule)) {
            stringBuffer.append(context.resources.getString(Weekdays.INSTANCE.scheduleResIds[0]))
        } else if (isWeekdaysOnly(schedule)) {
            stringBuffer.append(context.resources.getString(Weekdays.INSTANCE.scheduleResIds[1]))
        } else {
            // Entries that match no day name add nothing, and the output follows the order of the
            // input array.
            for (i in schedule.indices) {
                for (j in Weekdays.INSTANCE.dayNames.indices) {
                    if (Weekdays.INSTANCE.dayNames[j].equals(schedule[i], ignoreCase = true)) {
                        if (i > 0) {
                            stringBuffer.append(",")
                        }
                        stringBuffer.append(context.resources.getString(Weekdays.INSTANCE.scheduleResIds[j + 2]))
                        break
                    }
                }
            }
        }
        return stringBuffer.toString()
    }

    fun isSpecialModel(model: String?): Boolean {
        return model?.startsWith("F8272E", ignoreCase = true) == true
    }

    /**
     * Requires exactly seven entries matching dayNames position by position, ignoring case; the
     * same days in another order return false.
     */
    fun isAllDays(scheduleList: Array<String>): Boolean {
        if (scheduleList.size != 7) {
            return false
        }
        return (0..6).all { i ->
            Weekdays.INSTANCE.dayNames[i].equals(scheduleList[i], ignoreCase = true)
        }
    }

    /**
     * Requires exactly five entries matching dayNames at positions 1 through 5 in order; (i + 1) %
     * 7 gives those positions for i from 0 to 4.
     */
    fun isWeekdaysOnly(scheduleList: Array<String>): Boolean {
        if (scheduleList.size != 5) {
            return false
        }
        return (0..4).all { i ->
            Weekdays.INSTANCE.dayNames[(i + 1) % 7].equals(scheduleList[i], ignoreCase = true)
        }
    }

    /**
     * The host must be an Activity or a Fragment; any other type makes the cast throw. Nothing is
     * shown when the activity is gone or finishing.
     */
    fun showBlockingDialog(hostEntity: Any?) {
        val activity = when (hostEntity) {
            is Activity -> hostEntity
            else -> (hostEntity as Fragment).activity
        }
        if (activity == null || activity.isFinishing) return
        val preDisconnectDialog = CenterPopupDialog(
            activity,
            null, null,
            null,
            activity.getString(R.string.trans0268),
            activity.getString(R.string.trans0024), null
        )
        // The dialog cannot be dismissed by back or an outside touch, so its positive button,
        // which runs navigateToEntry, is the only way out.
        preDisconnectDialog.setCanceledOnTouchOutside(false)
        preDisconnectDialog.setCancelable(false)
        preDisconnectDialog.setPositiveClickListener { view -> onDialogConfirm(activity, view) }
        preDisconnectDialog.show()
        // applyWindowLayout is called after show, once the dialog has a window.
        preDisconnectDialog.applyWindowLayout()
    }

    private fun onDialogConfirm(activity: Activity, view: View) {
        navigateToEntry(activity)
    }

    fun getTimeLabels(context: Context): Array<String> {
        return arrayOf(
            context.resources.getString(R.string.trans0445), context.resources.getString(R.string.trans0446),
            context.resources.getString(R.string.trans0447), context.resources.getString(R.string.trans0448),
            context.resources.getString(R.string.trans0449), context.resources.getString(R.string.trans0450)
        )
    }

    /**
     * The values match getTimeLabels by position, six of each, and getTimeLabelForValue depends on
     * that order; the context parameter is not read.
     */
    fun getTimeValues(context: Context): Array<String> {
        return arrayOf(
            "3600",
            "14400",
            "28800",
            "43200",
            "86400",
            "604800"
        )
    }

    /**
     * Finds the value's position with indexOf and returns the label at the same position, or null
     * for a value not in the list.
     */
    fun getTimeLabelForValue(context: Context, timeValue: String): String? {
        val timeValues = getTimeValues(context)
        val timeLabels = getTimeLabels(context)
        val index = timeValues.indexOf(timeValue)
        return if (index >= 0) timeLabels[index] else null
    }

    // 去掉连字符的随机UUID
    fun generateUuid(): String {
        // The result is 32 hex characters, the four hyphens removed.
        return UUID.randomUUID().toString().replace("-", "")
    }

    /**
     * Returns four labels, the same count as getDurationValues; two of them reuse resources from
     * getTimeLabels.
     */
    fun getLimitLabels(context: Context): Array<String> {
        return arrayOf(
            context.resources.getString(R.string.trans0527),
            context.resources.getString(R.string.trans0447),
            context.resources.getString(R.string.trans0449),
            context.resources.getString(R.string.trans0530)
        )
    }

    fun getDurationValues(): Array<String> {
        return arrayOf(
            "10800",
            "28800",
            "86400",
            "-1",
        )
    }

    /**
     * Returns null when the application instance is missing or the active network is not Wi-Fi, so
     * callers can tell "no Wi-Fi" from a real WifiInfo.
     */
    fun getWifiInfo():  WifiInfo? {
        val context = DalratraApplication.getInstance()?.applicationContext ?: return null
        val manager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return if (isWifiConnected(context)) manager.connectionInfo else null
    }

    /**
     * On Android Q and later, the active network must declare internet capability; earlier
     * versions ask the deprecated NetworkInfo whether it is connected. No active network gives
     * false on both paths.
     */
    fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val network = connectivityManager.activeNetwork
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            // 只要有可用网络直接通过
            networkCapabilities?.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET
            ) ?: false
        } else {
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            activeNetworkInfo?.isConnected ?: false
        }
    }

    /**
     * On Android Q and later, this checks the transport of the active network only; earlier
     * versions ask for the Wi-Fi NetworkInfo directly, whether or not it is the active one.
     */
    fun isWifiConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val network = connectivityManager.activeNetwork
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        } else {
            val networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            networkInfo?.isConnected == true
        }
    }

    /**
     * Sends through LocalBroadcastManager, so only receivers registered with it in this process
     * get the mode. A null context or empty mode sends nothing.
     */
    fun sendWorkModeChange(mode: String?, context: Context?) {
        if (context == null) {
            return
        }

        if (TextUtils.isEmpty(mode)) {
            return
        }

        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        val intent = Intent("com.dalratra.work_mode_change")
        intent.putExtra("extraWorkMode", mode)
        localBroadcastManager.sendBroadcast(intent)
    }

    /**
     * Brings HomeActivity to the front first with clear-top flags, then broadcasts the upgrading
     * status, then finishes the caller when it is an activity that is not already finishing.
     */
    fun sendMeshUpgradingState(context: Context?) {
        if (context == null) {
            return
        }

        val intent = Intent(context, HomeActivity::class.java)
        NetworkUtils2.setClearTopFlags(intent)
        context.startActivity(intent)

        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        val meshStatusIntent = Intent("com.dalratra.mesh_status_change")
        meshStatusIntent.putExtra("meshStatus", "upgrading")
        localBroadcastManager.sendBroadcast(meshStatusIntent)

        if (context is Activity && !context.isFinishing) {
            context.finish()
        }
    }

    /**
     * Shows a toast and returns when URLUtil rejects the string; an ACTION_VIEW intent with no app
     * to handle it is caught and shown as a toast instead of crashing.
     */
    fun openUrl(context: Context?, url: String) {
        if (context == null) {
            return
        }

        try {
            val isUrl: Boolean = URLUtil.isValidUrl(url)
            if (!isUrl) {
                Toast.makeText(
                    context,
                    "This is not a valid link",
                    Toast.LENGTH_LONG
                ).show()
                return
            }

            val i = Intent("android.intent.action.VIEW")
            val u = Uri.parse(url)
            i.data = u
            context.startActivity(i)
        }

        catch (e: ActivityNotFoundException) {
            Toast.makeText(
                context,
                "You don't have any browser to open web page",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Each setting runs only when the installed WebView supports it. Force-dark follows the system
     * night mode, and the transparent background lets the view's container show through.
     */
    fun applyWebDarkMode(webView: WebView, resources: Resources) {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
            WebSettingsCompat.setForceDarkStrategy(
                webView.settings,
                WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY
            )
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                WebSettingsCompat.setForceDark(webView.settings, WebSettingsCompat.FORCE_DARK_ON)
            } else {
                WebSettingsCompat.setForceDark(webView.settings, WebSettingsCompat.FORCE_DARK_OFF)
            }
            webView.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    fun showKeyboard(context: Context, view: View) {
        val inputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Schedules the task after 500 ms on a java.util.Timer thread.
     */
    fun showKeyboardDelayed(editText: EditText) {
        val timer = Timer()
        val showKeyboardTask = ShowKeyboardTask(editText)
        timer.schedule(showKeyboardTask, 500L)
    }

    /**
     * toByteArray() with no argument encodes as UTF-8, so CJK characters count three bytes each.
     */
    fun exceedsByteLength(text: String, maxByteLength: Int): Boolean {
        val textBytes = text.toByteArray()
        return textBytes.size > maxByteLength
    }

    /**
     * Returns the first run of four digits: "code 123456" gives "1234". Null means no such run.
     */
    fun extractSmsCode(smsContent: String): String? {
        val pattern = "\\d{4}"
        val regex = pattern.toRegex()
        val matchResult = regex.find(smsContent)
        return matchResult?.value
    }

    /**
     * Empty input fails; otherwise every character must be a digit as Character.isDigit defines
     * it.
     */
    fun isNumeric(str: String): Boolean {
        return !TextUtils.isEmpty(str) && TextUtils.isDigitsOnly(str)
    }

    /**
     * getButton gives null until the dialog's buttons are created, so this is meant to run after
     * show; missing buttons are skipped. A color of -1 selects the text_content color for the
     * positive button.
     */
    fun styleDialogButtons(dialog: AlertDialog, context: Context?, color: Int) {
        if (context == null) {
            return
        }

        val btnOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        if (btnOk != null) {
            val textColor = if (color == -1) ContextCompat.getColor(
                context,
                R.color.text_content
            ) else color
            btnOk.setTextColor(textColor)
            btnOk.isAllCaps = false
        }

        val btnCancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        if (btnCancel != null) {
            btnCancel.setTextColor(ContextCompat.getColor(context, R.color.text_content))
            btnCancel.isAllCaps = false
        }
    }

    /**
     * Returns null for any band other than "wired", "2.4g" or "5g", and also when the application
     * instance is missing.
     */
    fun getBandLabel(band: String): CharSequence? {
        val context = DalratraApplication.getInstance()?.applicationContext

        return when (band) {
            "wired" -> context?.getText(R.string.trans0253)
            "2.4g" -> context?.getText(R.string.trans0255)
            "5g" -> context?.getText(R.string.trans0256)
            else -> null
        }
    }

    /**
     * DecimalFormat pads to three integer digits and one decimal, so 5.2 becomes "005.2". Leading
     * zeros get the hint color and the rest the title color.
     */
    fun formatSpannedNumber(context: Context, number: Double): SpannableStringBuilder? {
        val df = DecimalFormat("000.0")
        val speedStr = df.format(number)
        val charArray = speedStr.toCharArray()

        // 找到第一个大于0的数字的位置
        var index = -1
        // For zero, index is the full length, so the whole string takes the hint color and the
        // title span is empty.
        if (number == 0.0) {
            // 数字为0
            index = speedStr.length
        } else {
            // Stops at the first non-zero digit, or at the decimal separator; "005.2" gives index
            // 2. For "000.5", the separator at 3 gives index 2, so "0.5" keeps the title color.
            // The comma covers locales that use it as the separator.
            for (i in charArray.indices) {
                val c = charArray[i]
                if (c in '1'..'9') {
                    index = i
                    break
                }
                if (c == '.' || c == ',') {
                    index = i - 1
                    break
                }
            }
        }

        // Returns null only when neither a non-zero digit nor a separator was found.
        if (index == -1) {
            return null
        }

        val spannableStringBuilder = SpannableStringBuilder(speedStr)
        val textHintColor = ForegroundColorSpan(
            ContextCompat.getColor(
                context,
                R.color.text_hint
            )
        )
        spannableStringBuilder.setSpan(
            textHintColor,
            0,
            index,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )

        val textTitleColor = ForegroundColorSpan(
            ContextCompat.getColor(
                context,
                R.color.text_title
            )
        )
        spannableStringBuilder.setSpan(
            textTitleColor,
            index,
            spannableStringBuilder.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        return spannableStringBuilder
    }

    /**
     * Duration is in milliseconds and negatives become 0. Under 5000 ms a fixed message is shown;
     * then whole seconds, minutes or hours fill the format strings, so 150000 ms gives 2 minutes.
     */
    fun formatTimeAgo(context: Context?, duration: Long?): String {
        var duration: Long? = duration
        if (context == null || duration == null) {
            return ""
        }

        if (duration <= 0) {
            duration = 0L
        }

        if (duration < 5000) {
            return context.getString(R.string.trans0010)
        }

        if (duration < 60000) {
            // 小于1分钟，显示秒
            val seconds = duration / 1000
            return String.format(context.getString(R.string.trans0011), seconds)
        } else if (duration < 3600000) {
            // 小于1小时，显示分钟
            val minutes = duration / 60000
            return String.format(context.getString(R.string.trans0012), minutes)
        } else if (duration < 86400000) {
            // 小于1天，显示小时
            val hours = duration / 3600000
            return String.format(context.getString(R.string.trans0013), hours)
        } else {
            // 超过1天，显示完整的日期时间
            val now = System.currentTimeMillis()
            // At a day or more, the result is the absolute local date and time of now minus the
            // duration, not a relative count.
            val date = Date(now - duration)
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            return format.format(date)
        }
    }

    fun hideKeyboard(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * A ConstraintLayout Group holds only ids, so each referenced view is looked up from the root
     * view and given the listener one by one.
     */
    fun Group.setGroupClickListener(listener: View.OnClickListener?) {
        for (id in referencedIds) {
            val innerView = rootView.findViewById<View>(id)
            innerView.setOnClickListener(listener)
        }
    }

    /**
     * Same lookup as setGroupClickListener, but sets isClickable on each referenced view.
     */
    fun Group.setGroupClickable(clickable: Boolean) {
        for (id in referencedIds) {
            val innerView = rootView.findViewById<View>(id)
            innerView.isClickable = clickable
        }
    }

    /**
     * Sends the extraFirstStepBind extra as false when starting the password recheck screen.
     */
    fun openRecheckPasswordScreen(context: Context) {
        val intent = Intent(context, RecheckRouterAdministratorPasswordActivity::class.java)
        intent.putExtra("extraFirstStepBind", false)
        context.startActivity(intent)
    }

    /**
     * A non-empty supportSsid is returned unchanged. Otherwise the result is "MESHWIFI-" plus the
     * last four characters of mac, so "AABBCCDDEEFF" gives "MESHWIFI-EEFF". A shorter mac is used
     * whole, and a null mac gives "MESHWIFI-".
     */
    fun buildDefaultSsid(
        supportSsid: String?,
        deviceName: String?,
        mac: String?
    ): String? {
        if (supportSsid != null && supportSsid != "") {
            return supportSsid
        }
        var macSuffix = ""
        if (mac != null) {
            macSuffix = if (mac.length >= 4) {
                mac.substring(mac.length - 4)
            } else {
                mac
            }
        }
        return "MESHWIFI-$macSuffix"
    }
}
