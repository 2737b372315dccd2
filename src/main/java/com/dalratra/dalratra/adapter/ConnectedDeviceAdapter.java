/*
 * Lists network stations with their name, IP, formatted MAC and connection details, and forwards
 * row taps through the AdapterView.OnItemClickListener interface. onBindViewHolder reads each
 * Station by position and marks the row whose MAC matches NetworkUtils2.getDeviceMac. It also
 * derives the connection icon, band label and guest tag from the station's connected_network. Row
 * clicks are wired once per holder in onCreateViewHolder and resolved to a position only when the
 * click happens.
 */
package com.dalratra.dalratra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.laki.wifi.R;
import com.dalratra.dalratra.model.response.Station;
import com.dalratra.dalratra.util.NetworkUtils2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;

public final class ConnectedDeviceAdapter extends RecyclerView.Adapter<ConnectedDeviceAdapter.ConnectedDeviceViewHolder> {
    private final Context context;
    /**
     * The list passed to the constructor is used directly, so the rows reflect the caller's later
     * changes only after the caller notifies the adapter.
     */
    private ArrayList<Station> devices;
    /**
     * Receives taps with a null AdapterView and an id of 0, so listeners can rely only on the view
     * and position arguments.
     */
    private AdapterView.OnItemClickListener itemClickListener;

    public static final class ConnectedDeviceViewHolder extends RecyclerView.ViewHolder {
        private ImageView adminImage;
        private TextView bandTypeLabel;
        private ImageView connectTypeImage;
        private TextView deviceIpText;
        private TextView deviceMacText;
        private TextView deviceNameText;
        private TextView guestWifiLabel;

        public ConnectedDeviceViewHolder(View rootView) {
            super(rootView);
            View findViewById = rootView.findViewById(R.id.image_admin);
            this.adminImage = (ImageView) findViewById;
            View findViewById2 = rootView.findViewById(R.id.label_band_type);
            this.bandTypeLabel = (TextView) findViewById2;
            View findViewById3 = rootView.findViewById(R.id.label_guest_wifi);
            this.guestWifiLabel = (TextView) findViewById3;
            View findViewById4 = rootView.findViewById(R.id.text_device_name);
            this.deviceNameText = (TextView) findViewById4;
            View findViewById5 = rootView.findViewById(R.id.text_device_mac);
            this.deviceMacText = (TextView) findViewById5;
            View findViewById6 = rootView.findViewById(R.id.text_device_ip);
            this.deviceIpText = (TextView) findViewById6;
            View findViewById7 = rootView.findViewById(R.id.image_connect_type);
            this.connectTypeImage = (ImageView) findViewById7;
        }

        public final ImageView getAdminImage() { return this.adminImage; }
        public final TextView getBandTypeLabel() { return this.bandTypeLabel; }
        public final ImageView getConnectTypeImage() { return this.connectTypeImage; }
        public final TextView getDeviceIpText() { return this.deviceIpText; }
        public final TextView getDeviceMacText() { return this.deviceMacText; }
        public final TextView getDeviceNameText() { return this.deviceNameText; }
        public final TextView getGuestWifiLabel() { return this.guestWifiLabel; }
    }

    @Override
    public void onBindViewHolder(ConnectedDeviceViewHolder holder, int position) {
        Station station = this.devices.get(position);
        // NetworkUtils2.INSTANCE is the single shared object used three times per bind: for MAC
        // formatting, for the current device's MAC and for the band label.
        NetworkUtils2 utils = NetworkUtils2.INSTANCE;
        String currentMac = utils.getDeviceMac();
        holder.getDeviceNameText().setText(station.getName());
        holder.getDeviceIpText().setText(station.getIp());
        holder.getDeviceMacText().setText(utils.formatMacAddress(station.getMac()));
        ImageView adminImage = holder.getAdminImage();
        String mac = station.getMac();
        // checkNotNull throws a NullPointerException when the station has no MAC, so every station
        // bound here must carry one.
        Intrinsics.checkNotNull(mac);
        // Compared ignoring case, so "AA:BB" and "aa:bb" both mark this device's row.
        adminImage.setVisibility(StringsKt.equals(currentMac, mac, true) ? View.VISIBLE : View.GONE);
        // Without connected_network the icon and the band label are cleared and the guest label
        // is hidden.
        if (station.getConnected_network() == null) {
            holder.getConnectTypeImage().setImageDrawable(null);
            holder.getBandTypeLabel().setText("");
            holder.getGuestWifiLabel().setVisibility(View.GONE);
            return;
        }
        // Wireless bands and wired links get different connection icons
        String band = station.getConnected_network().getBand();
        // A null band, or any value other than "5g", "2.4g" and "wired", matches no branch and
        // leaves the icon unchanged.
        if (band != null) {
            if (band.equals("5g")) {
                holder.getConnectTypeImage().setImageDrawable(this.context.getDrawable(R.drawable.ic_wireless));
            } else if (band.equals("2.4g")) {
                holder.getConnectTypeImage().setImageDrawable(this.context.getDrawable(R.drawable.ic_wireless));
            } else if (band.equals("wired")) {
                holder.getConnectTypeImage().setImageDrawable(this.context.getDrawable(R.drawable.ic_connector));
            }
        }
        // The label text comes from NetworkUtils2.getBandLabel. With a null band the label keeps
        // whatever text it already had.
        String bandLabel = station.getConnected_network().getBand();
        if (bandLabel != null) {
            holder.getBandTypeLabel().setText(utils.getBandLabel(bandLabel));
        }
        String guestId = station.getConnected_network().getGuest_id();
        // isBlank treats an empty or whitespace-only guest_id, such as "  ", as no guest network,
        // so the label is hidden.
        holder.getGuestWifiLabel().setVisibility(guestId != null && !StringsKt.isBlank(guestId) ? View.VISIBLE : View.GONE);
    }

    public ConnectedDeviceAdapter(Context mContext, ArrayList<Station> mData) {
        this.context = mContext;
        this.devices = mData;
    }

    @Override
    public int getItemCount() {
        return this.devices.size();
    }

    @Override
    public ConnectedDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.cell_connected_device_list, parent, false);
        ConnectedDeviceViewHolder holder = new ConnectedDeviceViewHolder(view);
        holder.itemView.setOnClickListener(v -> dispatchClick(holder, ConnectedDeviceAdapter.this, v));
        return holder;
    }

    private static final void dispatchClick(ConnectedDeviceViewHolder holder, ConnectedDeviceAdapter adapter, View v) {
        // getLayoutPosition is -1 when the holder has no place in the current layout, for example
        // while it is being removed, and such clicks are dropped. The listener gets the row view
        // and that same layout position.
        if (holder.getLayoutPosition() != -1) {
            AdapterView.OnItemClickListener listener = adapter.getItemClickListener();
            if (listener != null) {
                listener.onItemClick(null, holder.itemView, holder.getLayoutPosition(), 0L);
            }
        }
    }

    public final AdapterView.OnItemClickListener getItemClickListener() { return this.itemClickListener; }
    public final void setItemClickListener(AdapterView.OnItemClickListener onItemClickListener) { this.itemClickListener = onItemClickListener; }
}
