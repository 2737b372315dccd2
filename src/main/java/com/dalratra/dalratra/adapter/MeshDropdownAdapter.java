/*
 * Supplies rows for a ListView that lists meshes by SSID and shows a marker image on the row whose
 * mesh id equals selectedMeshId. The constructor picks the first mesh as selected when none is
 * given. updateMeshes and setSelectedMeshId change the list or the selection and trigger a redraw,
 * after which bindView recomputes each row's marker.
 */
package com.dalratra.dalratra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.laki.wifi.R;
import com.dalratra.dalratra.model.response.MeshBriefInfoResponse;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class MeshDropdownAdapter extends BaseAdapter {
    private final Context context;
    private final ListView listView;
    private List<MeshBriefInfoResponse> meshes;
    /**
     * Compared by value in bindView; null means no row shows the marker.
     */
    private String selectedMeshId;

    public MeshDropdownAdapter(Context mContext, List<MeshBriefInfoResponse> meshes, String selectedMeshId, ListView mListView) {
        Intrinsics.checkNotNullParameter(mContext, "mContext");
        Intrinsics.checkNotNullParameter(mListView, "mListView");
        this.context = mContext;
        this.meshes = meshes;
        this.listView = mListView;
        // Defaulting happens only here: a null id with a non-empty list selects meshes.get(0),
        // while updateMeshes keeps a null id as null.
        if (selectedMeshId == null && meshes != null && (!meshes.isEmpty())) {
            selectedMeshId = this.meshes.get(0).getMeshId();
        }
        this.selectedMeshId = selectedMeshId;
    }

    public final void updateMeshes(List<MeshBriefInfoResponse> meshes, String selectedMeshId) {
        this.meshes = meshes;
        this.selectedMeshId = selectedMeshId;
        notifyDataSetChanged();
    }

    public final void setSelectedMeshId(String selectedMeshId) {
        this.selectedMeshId = selectedMeshId;
        notifyDataSetChanged();
    }

    private final View bindView(int position, View convertView, ViewGroup parent) {
        int i = 0;
        if (convertView == null) {
            // A recycled convertView is reused, and only a null one is inflated.
            convertView = LayoutInflater.from(this.context).inflate(R.layout.dalratra_ab_mesh_dropdown_cell, parent, false);
            Intrinsics.checkNotNullExpressionValue(convertView, "from(mContext).inflate(R.layout.dalratra_ab_mesh_dropdown_cell, parent, false)");
        }
        List<MeshBriefInfoResponse> list = this.meshes;
        // meshes must be non-null whenever the ListView asks for views, the count or an item,
        // because each of these paths throws on a null list.
        Intrinsics.checkNotNull(list);
        MeshBriefInfoResponse meshBriefInfoResponse = list.get(position);
        View findViewById = convertView.findViewById(R.id.image_selected);
        String str = this.selectedMeshId;
        // 4 is View.INVISIBLE, so the marker still takes its layout space on unselected rows; i is
        // 0, View.VISIBLE, for the selected row.
        findViewById.setVisibility((str == null || !Intrinsics.areEqual(str, meshBriefInfoResponse.getMeshId())) ? 4 : i);
        TextView textView = (TextView) convertView.findViewById(R.id.text_mesh_name);
        String ssid = meshBriefInfoResponse.getSsid();
        if (ssid == null) {
            ssid = "";
        }
        textView.setText(ssid);
        // The tag is set on every bind, not only on inflation, so a recycled row's tag always
        // matches the mesh it now shows.
        convertView.setTag(meshBriefInfoResponse);
        return convertView;
    }

    @Override // android.widget.Adapter
    public int getCount() {
        List<MeshBriefInfoResponse> list = this.meshes;
        Intrinsics.checkNotNull(list);
        return list.size();
    }

    @Override // android.widget.Adapter
    public Object getItem(int i) {
        List<MeshBriefInfoResponse> list = this.meshes;
        Intrinsics.checkNotNull(list);
        return list.get(i);
    }

    @Override // android.widget.Adapter
    public long getItemId(int i) {
        // Row ids are the positions, so the same id names a different mesh after the list changes.
        return i;
    }

    @Override // android.widget.Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        return bindView(position, convertView, parent);
    }
}
