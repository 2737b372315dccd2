/*
 * Lists RSVDIP records in a RecyclerView, one row each with the record's name, a labelled and
 * formatted MAC address, a labelled IP, and a checkbox view that appears only while
 * isSelectionMode() is true. setDevices replaces the rows held in getItems(). onBindViewHolder
 * fills each row and stores the record as the tag of the name view. onItemTap later reads that tag
 * back from the tapped row, turns the record into JSON with Gson and passes it to
 * MacIpDetailActivity, so a row must have been bound before a tap on it can carry data.
 */
package com.dalratra.dalratra.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.laki.wifi.R;
import com.dalratra.dalratra.activity.MacIpDetailActivity;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.RSVDIP;
import com.dalratra.dalratra.util.NetworkUtils2;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class MacIpListAdapter extends SelectableAdapter {

    public MacIpListAdapter(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public static final class DeviceViewHolder extends SelectableAdapter.SelectableViewHolder {

        private TextView ip;
        private TextView mac;
        private View mCheckboxView;
        private TextView name;

        /**
         * Looks up the four row views once per holder. If the inflated layout lacks any of the
         * ids, the check throws here, and the casts need the name, MAC and IP views to be
         * TextViews.
         */
        public DeviceViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            View findViewById = view.findViewById(R.id.image_checkbox);
            Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.image_checkbox)");
            this.mCheckboxView = findViewById;
            View findViewById2 = view.findViewById(R.id.text_device_name);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById(R.id.text_device_name)");
            this.name = (TextView) findViewById2;
            View findViewById3 = view.findViewById(R.id.text_device_mac);
            Intrinsics.checkNotNullExpressionValue(findViewById3, "view.findViewById(R.id.text_device_mac)");
            this.mac = (TextView) findViewById3;
            View findViewById4 = view.findViewById(R.id.text_device_ip);
            Intrinsics.checkNotNullExpressionValue(findViewById4, "view.findViewById(R.id.text_device_ip)");
            this.ip = (TextView) findViewById4;
        }

        public final TextView getIpView() {
            return this.ip;
        }

        public final TextView getMacView() {
            return this.mac;
        }

        public final TextView getNameView() {
            return this.name;
        }

        public final View getCheckboxView() {
            return this.mCheckboxView;
        }
    }

    @Override
    public void onItemTap(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intent intent = new Intent(getContext(), MacIpDetailActivity.class);
        View findViewById = view.findViewById(R.id.text_device_name);
        // The extra is added only when the name view exists and its tag is an RSVDIP; otherwise
        // the detail activity starts without the extraSelectedReleaseTime extra.
        if (!(findViewById == null || findViewById.getTag() == null || !(findViewById.getTag() instanceof RSVDIP))) {
            intent.putExtra("extraSelectedReleaseTime", GsonUtils.INSTANCE.gson().toJson(findViewById.getTag()));
        }
        getContext().startActivity(intent);
    }

    public final void setDevices(List<RSVDIP> list) {
        // A null or empty list is ignored and the current rows stay. Any other list replaces the
        // rows rather than appending, because clearItems runs before addAll.
        if (list != null && !list.isEmpty()) {
            clearItems();
            getItems().addAll(list);
            notifyDataSetChanged();
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
        if (viewHolder instanceof DeviceViewHolder) {
            // With no items, or a null entry at i, nothing is bound and the row keeps whatever it
            // showed before; otherwise the entry is cast to RSVDIP.
            RSVDIP rsvdip = getItems().size() > 0 ? (RSVDIP) getItems().get(i) : null;
            if (rsvdip != null) {
                ((DeviceViewHolder) viewHolder).getNameView().setText(rsvdip.getName());
                ((DeviceViewHolder) viewHolder).getNameView().setTag(rsvdip);
                TextView macView = ((DeviceViewHolder) viewHolder).getMacView();
                // A null MAC is passed to formatMacAddress as an empty string, and the label text
                // comes from a string resource followed by ": ".
                macView.setText(getContext().getResources().getString(R.string.trans0188) + ": " + NetworkUtils2.INSTANCE.formatMacAddress(rsvdip.getMac() != null ? rsvdip.getMac() : ""));
                TextView ipView = ((DeviceViewHolder) viewHolder).getIpView();
                ipView.setText(getContext().getResources().getString(R.string.trans0151) + ": " + rsvdip.getIp());
                ((DeviceViewHolder) viewHolder).getCheckboxView().setVisibility(isSelectionMode() ? View.VISIBLE : View.GONE);
                ((DeviceViewHolder) viewHolder).getCheckboxView().setSelected(rsvdip.isSelected());
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        // attachToRoot is false because RecyclerView adds the row itself, while passing the parent
        // still lets its layout params apply.
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.cell_name_mac_ip, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "from(mContext).inflate(R.layout.cell_name_mac_ip, parent, false)");
        return new DeviceViewHolder(inflate);
    }
}
