/*
 * Finds the phone dial prefix for the device's network location, such as "+81", and keeps it in
 * static state that every caller shares. fetchCountryCode first stores a default from resources,
 * then starts the lookup through Server. On success it maps the returned ISO country code to a
 * dial code through two parallel arrays. The listener is told the stored value from cleanup, and
 * the pending request is held so cancelRequest can stop it.
 */
package com.dalratra.dalratra.util;

import android.content.Context;

import com.android.volley.Request;
import com.laki.wifi.R;
import com.dalratra.dalratra.model.IpInfo;
import com.dalratra.dalratra.net.DefaultVolleyListener;
import com.dalratra.dalratra.net.Server;

public final class CountryCodes {

    /**
     * Receives the stored code once a fetch's cleanup runs.
     */
    public interface CountryCodeListener {
        public void onCountryCode(String code);
    }

    public static final CountryCodes instance = new CountryCodes();

    /**
     * Parallel to dialCodes: the entry at index i here pairs with index i there, so both arrays
     * must be edited at the same position. For example, JP at index 1 maps to "81".
     */
    private static String[] isoCodes = {
        "WF", "JP", "JM", "JO", "WS", "GW", "GU", "GT", "GR", "GQ", "GY", "GE", "GD", "GB", "GA",
        "GN", "GM", "GL", "GI", "GH", "PR", "PW", "PT", "PY", "PA", "PF", "PG", "PE", "PK", "PH",
        "PN", "PL", "PM", "ZM", "ZA", "ZW", "ME", "MD", "MG", "MF", "MA", "MC", "MM", "ML", "MO",
        "MN", "MH", "MK", "MU", "MT", "MW", "MV", "MP", "MS", "MR", "MY", "MX", "MZ", "FR", "FI",
        "FJ", "FK", "FM", "FO", "CK", "CI", "CH", "CO", "CN", "CM", "CL", "CC", "CA", "CG", "CF",
        "CD", "CZ", "CY", "CX", "CR", "CV", "CU", "SZ", "SY", "SR", "SV", "ST", "SK", "SI", "SH",
        "SO", "SN", "SM", "SL", "SC", "SB", "SA", "SG", "SE", "SD", "YE", "YT", "LB", "LC", "LA",
        "LK", "LI", "LV", "LT", "LU", "LR", "LS", "LY", "VA", "VC", "VE", "VG", "IQ", "VI", "IS",
        "IR", "IT", "VN", "IM", "IL", "IN", "IE", "ID", "BD", "BE", "BF", "BG", "BA", "BB", "BL",
        "BM", "BN", "BO", "BH", "BI", "BJ", "BT", "BW", "BR", "BS", "BY", "BZ", "RU", "RW", "RS",
        "RO", "OM", "HR", "HT", "HU", "HK", "HN", "EE", "EG", "EC", "ET", "ES", "ER", "UY", "UZ",
        "US", "UG", "UA", "VU", "NI", "NL", "NO", "NA", "NC", "NE", "NG", "NZ", "NP", "NR", "NU",
        "KG", "KE", "KI", "KH", "KN", "KM", "KR", "KP", "KW", "KZ", "KY", "DO", "DM", "DJ", "DK",
        "DE", "DZ", "TZ", "TV", "TW", "TT", "TR", "TN", "TO", "TL", "TM", "TJ", "TK", "TH", "TG",
        "TD", "TC", "AE", "AD", "AG", "AF", "AI", "AM", "AL", "AO", "AN", "AQ", "AS", "AR", "AU",
        "AT", "AW", "AZ", "QA"
    };

    /**
     * Several countries share a prefix, such as "1" or "61", so the same dial code can come back
     * for different countries.
     */
    private static String[] dialCodes = {
        "681", "81", "1876", "962", "685", "245", "1671", "502", "30", "240", "592", "995", "1473",
        "44", "241", "224", "220", "299", "350", "233", "1", "680", "351", "595", "507", "689",
        "675", "51", "92", "63", "870", "48", "508", "260", "27", "263", "382", "373", "261",
        "1599", "212", "377", "95", "223", "853", "976", "692", "389", "230", "356", "265", "960",
        "1670", "1664", "222", "60", "52", "258", "33", "358", "679", "500", "691", "298", "682",
        "225", "41", "57", "86", "237", "56", "61", "1", "242", "236", "243", "420", "357", "61",
        "506", "238", "53", "268", "963", "597", "503", "239", "421", "386", "290", "252", "221",
        "378", "232", "248", "677", "966", "65", "46", "249", "967", "262", "961", "1758", "856",
        "94", "423", "371", "370", "352", "231", "266", "218", "39", "1784", "58", "1284", "964",
        "1340", "354", "98", "39", "84", "44", "972", "91", "353", "62", "880", "32", "226", "359",
        "387", "1246", "590", "1441", "673", "591", "973", "257", "229", "975", "267", "55", "1242",
        "375", "501", "7", "250", "381", "40", "968", "385", "509", "36", "852", "504", "372", "20",
        "593", "251", "34", "291", "598", "998", "1", "256", "380", "678", "505", "31", "47", "264",
        "687", "227", "234", "64", "977", "674", "683", "996", "254", "686", "855", "1869", "269",
        "82", "850", "965", "7", "1345", "1809", "1767", "253", "45", "49", "213", "255", "688",
        "886", "1868", "90", "216", "676", "670", "993", "992", "690", "66", "228", "235", "1649",
        "971", "376", "1268", "93", "1264", "374", "355", "244", "599", "672", "1684", "54", "61",
        "43", "297", "994", "974"
    };

    /**
     * Set when a fetch starts and cleared in cleanup. cancelRequest does not clear it.
     */
    private static Request<?> request = null;

    private CountryCodes() {

    }

    /**
     * Static, so the most recent fetch wins. It stays null until fetchCountryCode is first called.
     */
    private static String countryCode = null;

    /**
     * Does nothing when no request is held.
     */
    public final void cancelRequest() {
        final Request<?> current = request;
        if (current != null) {
            current.cancel();
        }
    }

    public final void fetchCountryCode(final Context context, final CountryCodeListener listener) {
        // Seeding the default first means getCountryCode returns it while the request runs and
        // after a country that has no match.
        countryCode = context.getString(R.string.default_country_code);
        request = Server.Companion.getInstance().getCountryCodeByNetwork(new DefaultVolleyListener<IpInfo>(context, false) {
            @Override
            public void onSuccess(IpInfo response) {
                final String countryCodeDialCode = instance.findDialCode(response.getCountry());
                // unknown countries keep the default code
                if (countryCodeDialCode != null) {
                    // parseInt turns the digit string into a number and back into text, so "1876"
                    // becomes "+1876". A non-digit entry would throw NumberFormatException.
                    instance.setCountryCode("+" + Integer.parseInt(countryCodeDialCode));
                }
            }

            @Override
            public void cleanup() {
                super.cleanup();
                // The listener is notified here, not in onSuccess, and gets whatever is stored at
                // that point: the looked-up code or the default.
                listener.onCountryCode(instance.getCountryCode());
                // After this, a later cancelRequest no longer targets the finished request.
                request = null;
            }
        });
    }

    public final String getCountryCode() {
        return countryCode;
    }

    public final void setCountryCode(final String code) {
        countryCode = code;
    }

    /**
     * Looks up the dial code for an ISO country code, e.g. US gives 1, GB gives 44.
     * Returns null if the country is not listed.
     */
    private String findDialCode(final String countryCode) {
        // Linear scan that returns the first match. A null or lower-case code matches nothing,
        // because equals is case-sensitive and every entry is upper-case.
        for (int i = 0; i < isoCodes.length; i++) {
            if (isoCodes[i].equals(countryCode)) {
                return dialCodes[i];
            }
        }
        return null;
    }
}
