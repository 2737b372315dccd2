/*
 * Lets the user pick a manual channel for one band and returns it to the caller. The intent's
 * "extraBandType" chooses the title and which band's list is used: "5g" selects the 5g list and
 * anything else the 2g one. The intent's "extraChannel" holds the current channel used to
 * preselect a row. loadChannels fetches the supported channels for the shown mesh into
 * channelNames, the list the adapter displays. Tapping a row parses that entry back to a number,
 * then either finishes with result 0 when nothing changed or returns RESULT_OK with a new manual
 * Channel.
 */
package com.dalratra.dalratra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.laki.wifi.R;
import com.dalratra.dalratra.adapter.ChannelSelectAdapter;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.model.response.Channel;
import com.dalratra.dalratra.model.response.ResultResponse;
import com.dalratra.dalratra.model.response.SupportedChannel;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ChannelSelectActivity extends TitleBarActivity {
    /**
     * Passed to the adapter at creation and afterwards only cleared and refilled in place, never
     * reassigned. Entries are decimal channel numbers such as "36".
     */
    private final List<String> channelNames = new ArrayList<>();
    private ChannelSelectAdapter channelListAdapter;
    private RecyclerView channelListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_select);
        String bandType = this.getIntent().getStringExtra("extraBandType");
        this.setTitleText(this.getString(Intrinsics.areEqual(bandType, "2.4g") ? R.string.trans0680 : R.string.trans0681));
        View channelView = this.findViewById(R.id.list_channel);
        this.channelListView = (RecyclerView) channelView;
        this.channelListAdapter = new ChannelSelectAdapter(this, this.channelNames);
        RecyclerView listView = this.channelListView;
        listView.setAdapter(this.channelListAdapter);
        listView = this.channelListView;
        listView.setLayoutManager(new LinearLayoutManager(this));
        ChannelSelectAdapter listAdapter = this.channelListAdapter;

        listAdapter.setClickListener(new ChannelSelectAdapter.OnChannelSelectedListener() {
            @Override
            public void onChannelSelected(int position) {
                // Entries are built from integers in toChannelStrings, so parsing succeeds; for
                // example "11" gives 11.
                int newChannelNumber = Integer.parseInt(channelNames.get(position));
                Intent currentIntent = ChannelSelectActivity.this.getIntent();
                Channel old = currentIntent != null ? (Channel) currentIntent.getParcelableExtra("extraChannel") : null;
                // When the current channel is already manual and the tapped number equals it, the
                // screen finishes with result 0 (RESULT_CANCELED) and no data, so the caller gets
                // no change.
                if (Intrinsics.areEqual(old != null ? old.getMode() : null, "manual")) {
                    if (Intrinsics.areEqual("manual", "auto")) {
                        ChannelSelectActivity.this.setResult(0);
                        ChannelSelectActivity.this.finish();
                        return;
                    }

                    // A null old number skips the comparison, so any tap is returned as a change.
                    Integer number = old.getNumber();
                    if (number != null) {
                        // the same channel as before: nothing changed
                        if (newChannelNumber == number.intValue()) {
                            ChannelSelectActivity.this.setResult(0);
                            ChannelSelectActivity.this.finish();
                            return;
                        }
                    }
                }

                Intent intent = new Intent();
                currentIntent = ChannelSelectActivity.this.getIntent();
                // The band type is echoed back unchanged so the caller can tell which band the
                // result belongs to.
                intent.putExtra("extraBandType", currentIntent != null ? currentIntent.getStringExtra("extraBandType") : null);

                // The new Channel carries the tapped number, the old bandwidth (or null when there
                // was no old channel) and mode "manual".
                Channel channel = new Channel(Integer.valueOf(newChannelNumber),
                        old != null ? old.getBandwidth() : null, "manual", null, 8, null);
                intent.putExtra("extraChannel", channel);
                // The caller reads "extraBandType" and "extraChannel" from this intent.
                ChannelSelectActivity.this.setResult(Activity.RESULT_OK, intent);
                ChannelSelectActivity.this.finish();
            }
        });
        // The list starts empty, and rows appear only after this load succeeds.
        this.loadChannels();
    }

    @Override
    public boolean shouldShowAddButton(TextView addBtn) {
        return false;
    }

    @Override
    public void hideNetworkErrorView() {
        super.hideNetworkErrorView();
        this.loadChannels();
    }

    private void loadChannels() {
        RecyclerView listView = this.channelListView;
        // The loading popup is anchored to the list view and dismissed in cleanup.
        this.showLoadingPopup(listView);
        String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        Server server = Server.Companion.getInstance();
        server.meshChannelSupportedGet(this, meshId, new DefaultAuthVolleyListener<ResultResponse<SupportedChannel>>(this, false) {
            @Override
            public void onSuccess(ResultResponse<SupportedChannel> response) {
                // The list is cleared first so a reload does not append duplicates. If the
                // response, the band entry or its channel list is missing, channelList stays null
                // and the list ends up empty.
                channelNames.clear();
                List<String> targetList;
                SupportedChannel.ChannelList bandList;
                List<Integer> channelList;
                if (Intrinsics.areEqual(ChannelSelectActivity.this.getIntent().getStringExtra("extraBandType"), "5g")) {
                    targetList = channelNames;
                    SupportedChannel supportedChannel = response.getResponse();
                    if (supportedChannel != null) {
                        bandList = supportedChannel.getBand5gList();
                        if (bandList != null) {
                            channelList = bandList.getChannelList();
                        } else {
                            channelList = null;
                        }
                    } else {
                        channelList = null;
                    }
                } else {
                    targetList = channelNames;
                    SupportedChannel supportedChannel = response.getResponse();
                    if (supportedChannel != null) {
                        bandList = supportedChannel.getBand2gList();
                        if (bandList != null) {
                            channelList = bandList.getChannelList();
                        } else {
                            channelList = null;
                        }
                    } else {
                        channelList = null;
                    }
                }

                // toChannelStrings turns a null list into an empty one, so addAll never receives
                // null.
                targetList.addAll(this.toChannelStrings(channelList));
                Intent intent = ChannelSelectActivity.this.getIntent();
                Channel channel = intent != null ?
                        (Channel) intent.getParcelableExtra("extraChannel") : null;
                if (channel != null) {
                    // Auto mode selects no row (-1). Otherwise the row whose text matches the
                    // current number is selected. indexOf gives -1 when that number is not
                    // offered, and a null number becomes the text "null", which also matches no
                    // row.
                    if (Intrinsics.areEqual(channel.getMode(), "auto")) {
                        ChannelSelectAdapter adapter = channelListAdapter;
                        adapter.setSelectedPosition(-1);
                    } else {
                        ChannelSelectAdapter adapter = channelListAdapter;
                        adapter.setSelectedPosition(
                                channelNames.indexOf(String.valueOf(channel.getNumber())));
                    }
                }

                ChannelSelectAdapter adapter = channelListAdapter;
                adapter.notifyDataSetChanged();
                // An empty channel list shows the no-content view.
                ChannelSelectActivity.this.toggleNoContent(channelNames.isEmpty());
            }

            @Override
            public void cleanup() {
                super.cleanup();
                ChannelSelectActivity.this.dismissPopup();
            }

            @Override
            public void onFailure(ErrorPrompt errorPrompt) {
                super.onFailure(errorPrompt);
                // On failure the network error view is shown instead of the list.
                ChannelSelectActivity.this.toggleNetworkError(true);
            }

            // Converts each channel number to its decimal text, so [1, 6, 11] becomes ["1", "6",
            // "11"]. A null list gives an empty one.
            private List<String> toChannelStrings(List<Integer> channelList) {
                List<String> channelStrings = new ArrayList<>();
                if (channelList != null) {
                    Iterator<Integer> iterator = channelList.iterator();

                    while (iterator.hasNext()) {
                        Integer channelNo = iterator.next();
                        channelStrings.add(String.valueOf(channelNo.intValue()));
                    }
                }

                return channelStrings;
            }
        });
    }
}
