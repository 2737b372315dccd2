/*
 * WAN link status string from JSON, plus three shared status constants. The constants are public
 * and static but not final, and the Companion setters overwrite them. A change made anywhere is
 * therefore seen by every later reader. getStatus returns the raw string and does not compare it
 * with these values.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

public final class WanStatusResponse {
    public static final Companion Companion = new Companion();

    public final static class Companion {
        private Companion() {
        }

        public final String getSTATUS_CONNECTED() {
            return WanStatusResponse.STATUS_CONNECTED;
        }

        public final String getSTATUS_LINKED() {
            return WanStatusResponse.STATUS_LINKED;
        }

        public final String getSTATUS_UNLINKED() {
            return WanStatusResponse.STATUS_UNLINKED;
        }

        public final void setSTATUS_CONNECTED(String str) {
            WanStatusResponse.STATUS_CONNECTED = str;
        }

        public final void setSTATUS_LINKED(String str) {
            WanStatusResponse.STATUS_LINKED = str;
        }

        public final void setSTATUS_UNLINKED(String str) {
            WanStatusResponse.STATUS_UNLINKED = str;
        }
    }


    @SerializedName("status")
    private String status;

    /**
     * This is only a default literal; Companion.setSTATUS_CONNECTED can replace it at runtime for
     * the whole process.
     */
    public static String STATUS_CONNECTED = "connected";

    public static String STATUS_LINKED = "linked";

    public static String STATUS_UNLINKED = "unlinked";
    public final String getStatus() {
        return this.status;
    }

    /**
     * Overwrites this instance's parsed status and leaves the shared constants unchanged.
     */
    public final void setStatus$dalratra_orionRelease(String str) {
        this.status = str;
    }
}
