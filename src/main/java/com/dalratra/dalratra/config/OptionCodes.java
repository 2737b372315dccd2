/*
 * Singleton holding two fixed option codes; getCodes hands out the shared array, not a copy.
 */
package com.dalratra.dalratra.config;

public final class OptionCodes {
    public static final OptionCodes INSTANCE = new OptionCodes();
    private OptionCodes(){}

    private static final String[] codes = {"01", "02",};

    public String[] getCodes() {
        return codes;
    }
}
