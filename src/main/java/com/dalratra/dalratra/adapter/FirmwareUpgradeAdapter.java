/*
 * Shows the result of a firmware upgrade for each router: name, serial, version, a success or
 * failure text with an icon, and a tag on the gateway. setFirmwareList replaces the whole backing
 * list and triggers a full rebind. onBindViewHolder then reads one Firmware by position and picks
 * the icon from the device type that NetworkUtils2 derives from the serial. The gateway id is read
 * from UtilsManager on every bind, so a changed stored id shows up at the next rebind.
 */
package com.dalratra.dalratra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.laki.wifi.R;
import com.dalratra.dalratra.model.response.Firmware;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.NetworkUtils2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

public final class FirmwareUpgradeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    /**
     * Owned by the adapter: it starts empty and is refilled in place by setFirmwareList, which
     * copies the caller's items in with addAll.
     */
    private ArrayList<Firmware> firmwares;

    public static final class FirmwareViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView gatewayText;
        private TextView snText;
        private ImageView typeImage;
        private TextView versionText;
        private TextView resultText;

        public FirmwareViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.text_router_name);
            this.nameText = (TextView) findViewById;
            View findViewById2 = view.findViewById(R.id.text_router_sn);
            this.snText = (TextView) findViewById2;
            View findViewById3 = view.findViewById(R.id.text_router_version);
            this.versionText = (TextView) findViewById3;
            View findViewById4 = view.findViewById(R.id.text_upgrade_result);
            this.resultText = (TextView) findViewById4;
            View findViewById5 = view.findViewById(R.id.image_router_type);
            this.typeImage = (ImageView) findViewById5;
            View findViewById6 = view.findViewById(R.id.text_gateway);
            this.gatewayText = (TextView) findViewById6;
        }

        public final TextView getGatewayText() {
            return this.gatewayText;
        }

        public final TextView getNameText() {
            return this.nameText;
        }

        public final TextView getSnText() {
            return this.snText;
        }

        public final ImageView getTypeImage() {
            return this.typeImage;
        }

        public final TextView getVersionText() {
            return this.versionText;
        }

        public final TextView getResultText() {
            return this.resultText;
        }
    }

    public FirmwareUpgradeAdapter(Context mContext) {
        this.context = mContext;
        this.firmwares = new ArrayList<>();
    }

    /**
     * Clears first and then copies the given items, so a null or empty list leaves no rows.
     * notifyDataSetChanged runs in every case because any row may have changed.
     */
    public final void setFirmwareList(List<Firmware> list) {
        if (this.firmwares == null) {
            this.firmwares = new ArrayList<>();
        }
        ArrayList<Firmware> arrayList = this.firmwares;
        if (arrayList != null) {
            arrayList.clear();
        }
        if (list != null && !list.isEmpty()) {
            ArrayList<Firmware> arrayList2 = this.firmwares;
            if (arrayList2 != null) {
                arrayList2.addAll(list);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View inflate = LayoutInflater.from(this.context).inflate(R.layout.cell_firmware_upgrade_result, viewGroup, false);
        // Only one view type is created here, so every holder that reaches onBindViewHolder is a
        // FirmwareViewHolder.
        RecyclerView.ViewHolder holder = new FirmwareViewHolder(inflate);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FirmwareViewHolder) {
            ArrayList<Firmware> arrayList = this.firmwares;
            if (arrayList != null) {
                Object obj = arrayList.get(position);
                Firmware infoVO = (Firmware) obj;
                FirmwareViewHolder firmwareViewHolder = (FirmwareViewHolder) holder;
                firmwareViewHolder.getNameText().setText(infoVO.getName());
                TextView snText = firmwareViewHolder.getSnText();
                // format_sn is used as a format string, and the serial is its only argument.
                String string = this.context.getString(R.string.format_sn);
                Object[] objArr = new Object[1];
                objArr[0] = infoVO.getSn();
                String format = String.format(string, objArr.clone());
                snText.setText(format);
                // The version line is built by plain concatenation of the trans0209 text, ": " and
                // the version, for example "<text>: 1.2.3".
                firmwareViewHolder.getVersionText().setText(this.context.getString(R.string.trans0209) + ": " + infoVO.getVersion());
                // Only an explicit false counts as a failed upgrade; null is shown as success
                if (!Intrinsics.areEqual(infoVO.isUpgradeSuccess(), Boolean.FALSE)) {
                    firmwareViewHolder.getResultText().setText(this.context.getText(R.string.trans0600));
                    // Only a device type equal to "Bee" selects the Bee icon. areEqual treats a
                    // null type as unequal, so null and every other type get the m2 icon.
                    if (Intrinsics.areEqual(NetworkUtils2.INSTANCE.getDeviceType(infoVO.getSn()), "Bee")) {
                        firmwareViewHolder.getTypeImage().setImageDrawable(this.context.getDrawable(R.drawable.ic_upgrade_bee_success));
                    } else {
                        firmwareViewHolder.getTypeImage().setImageDrawable(this.context.getDrawable(R.drawable.ic_upgrade_m2_success));
                    }
                } else {
                    // The failure branch follows the same Bee rule but uses the defeated icons.
                    firmwareViewHolder.getResultText().setText(this.context.getText(R.string.trans0602));
                    if (Intrinsics.areEqual(NetworkUtils2.INSTANCE.getDeviceType(infoVO.getSn()), "Bee")) {
                        firmwareViewHolder.getTypeImage().setImageDrawable(this.context.getDrawable(R.drawable.ic_upgrade_bee_defeated));
                    } else {
                        firmwareViewHolder.getTypeImage().setImageDrawable(this.context.getDrawable(R.drawable.ic_upgrade_m2_defeated));
                    }
                }
                // getInstance is called with the adapter's context on every bind rather than once.
                String gatewayId = UtilsManager.Companion.getInstance(this.context).getGatewayId();
                // The gateway tag appears only on the row whose serial equals the stored gateway
                // id, compared case-sensitively.
                firmwareViewHolder.getGatewayText().setVisibility(StringsKt.equals(infoVO.getSn(), gatewayId, false) ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        ArrayList<Firmware> arrayList = this.firmwares;
        // Returns 0 when the list is null, so RecyclerView sees an empty adapter.
        if (arrayList == null) {
            return 0;
        }
        return arrayList.size();
    }
}
