/*
 * A bottom popup for picking a port-forwarding protocol: "TCP&UDP", "TCP" or "UDP". The current
 * choice arrives in the extraPortFwdProtocolType extra and is marked with a check image. Tapping a
 * row returns that choice under the same extra key with RESULT_OK and closes the popup.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.laki.wifi.R;

public final class PortForwardProtocolTypePopupActivity extends BottomPopupActivity {
    private ImageView mTcpUdpImageView;
    private ImageView mTcpImageView;
    private ImageView mUdpImageView;

    private void finishWithProtocol(String type) {
        Intent intent = new Intent();
        updateCheckmarks(type);
        intent.putExtra("extraPortFwdProtocolType", type);
        // The caller reads the chosen type string from this result intent.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Exactly one check image is visible afterwards; any string other than "TCP" or "UDP", such as
     * "TCP&UDP", marks the combined row.
     */
    private void updateCheckmarks(String protocolType) {
        if ("TCP".equals(protocolType)) {
            mTcpUdpImageView.setVisibility(View.GONE);
            mTcpImageView.setVisibility(View.VISIBLE);
            mUdpImageView.setVisibility(View.GONE);

        } else if ("UDP".equals(protocolType)) {
            mTcpUdpImageView.setVisibility(View.GONE);
            mTcpImageView.setVisibility(View.GONE);
            mUdpImageView.setVisibility(View.VISIBLE);

        } else {
            mTcpUdpImageView.setVisibility(View.VISIBLE);
            mTcpImageView.setVisibility(View.GONE);
            mUdpImageView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dalratra_activity_port_forward_protocol_type);

        mTcpUdpImageView = findViewById(R.id.image_tcp_udp);
        mTcpImageView = findViewById(R.id.image_tcp);
        mUdpImageView = findViewById(R.id.image_udp);

        findViewById(R.id.layout_tcp_udp).setOnClickListener(v ->
                finishWithProtocol("TCP&UDP"));
        findViewById(R.id.layout_tcp).setOnClickListener(v ->
                finishWithProtocol("TCP"));
        findViewById(R.id.layout_udp).setOnClickListener(v ->
                finishWithProtocol("UDP"));

        String protocolType = getIntent().getStringExtra("extraPortFwdProtocolType");
        // With no extra, all three check images keep the visibility the layout gave them.
        if (protocolType == null) {
            return;
        }
        updateCheckmarks(protocolType);
    }
}
