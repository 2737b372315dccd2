/*
 * Holds channel numbers per Wi-Fi band from JSON shaped like
 * {"2.4G":{"numbers":[1,6,11]},"5G":{"numbers":[36,40]}}. Each band maps to a ChannelList whose
 * list comes from that band's "numbers" key. Either band stays null when its key is absent.
 */
package com.dalratra.dalratra.model.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class SupportedChannel {

    public static final class ChannelList {
        @SerializedName("numbers")
        private List<Integer> channelList;

        public final List<Integer> getChannelList() {
            return channelList;
        }

        public final void setChannelList(List<Integer> channelList) {
            this.channelList = channelList;
        }
    }

    @SerializedName("2.4G")
    private ChannelList band2gList;

    @SerializedName("5G")
    private ChannelList band5gList;

    public final ChannelList getBand2gList() {
        return band2gList;
    }

    public final ChannelList getBand5gList() {
        return band5gList;
    }

    public final void setBand2gList(ChannelList channelList) {
        this.band2gList = channelList;
    }

    public final void setBand5gList(ChannelList channelList) {
        this.band5gList = channelList;
    }
}
