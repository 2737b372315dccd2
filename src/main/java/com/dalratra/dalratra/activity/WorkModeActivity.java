/*
 * Lets the user pick router or bridge work mode and save it to the mesh. workMode starts as router
 * and is replaced by the extraWorkMode intent extra when one is given; tapping a row updates it
 * together with the selection images. Save opens a confirmation dialog, and confirming sends
 * meshModeUpdate for the shown mesh id. On success finishWithMode stores and returns the mode,
 * starts the reboot countdown and finishes. meshModeCall holds the in-flight request, so a new
 * save cancels the previous one, and cleanup clears it.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;

import com.laki.wifi.R;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.NetworkUtils2;
import com.dalratra.dalratra.view.CenterPopupDialog;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class WorkModeActivity extends TitleBarActivity {
    private ImageView routerModeSelectedImage;
    private ImageView bridgeModeSelectedImage;
    /**
     * The in-flight mode update; it is null when none is pending.
     */
    private Request<?> meshModeCall;

    private TextView saveTextView;

    /**
     * The selected mode. Only "router" and "bridge" are set here, but an intent extra may supply
     * any string.
     */
    private String workMode = "router";

    /**
     * Static setter used by the anonymous listener's cleanup to clear the pending request.
     */
    public static final void setMeshModeCall(WorkModeActivity activity, Request<?> request) {
        activity.meshModeCall = request;
    }

    /**
     * Static entry used by the listener's onSuccess to finish with the saved mode.
     */
    public static final void applyWorkMode(WorkModeActivity activity, String mode) {
        activity.finishWithMode(mode);
    }

    /**
     * Reuses the launching intent as the result, so the caller gets extraWorkMode back with
     * RESULT_OK. The mode is also stored in preferences. setResult is called before finish so the
     * result is delivered with it.
     */
    private void finishWithMode(String mode) {
        NetworkUtils2.INSTANCE.sendWorkModeChange(mode, this);

        Intent intent = getIntent();
        intent.putExtra("extraWorkMode", mode);
        UtilsManager.Companion.getInstance(this).setWorkMode(mode);
        setResult(RESULT_OK, intent);

        startActivity(new Intent(this, RebootCountDownPopupActivity.class));
        finish();
    }

    /**
     * Cancels any previous update first, so only the latest request can reach onSuccess. It then
     * shows a loading popup anchored on the save text and sends the update for the shown mesh id.
     */
    private void saveWorkMode(String mode) {
        Request<?> mCall = this.meshModeCall;
        if (mCall != null) {
            Intrinsics.checkNotNull(mCall);
            mCall.cancel();
        }

        String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        TextView textView = this.saveTextView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSaveTextView");
            throw null;
        }
        showLoadingPopup(textView);

        this.meshModeCall = Server.Companion.getInstance().meshModeUpdate(meshId, mode, new DefaultAuthVolleyListener<String>(this, false) {
            @Override
            public void onSuccess(String response) {
                Intrinsics.checkNotNullParameter(response, "response");
                // This applies the mode passed to saveWorkMode rather than the field, so changing
                // the selection while the request runs does not change what is applied.
                WorkModeActivity.applyWorkMode(WorkModeActivity.this, mode);
            }

            @Override
            public void cleanup() {
                super.cleanup();
                // Clearing the field means the next save finds nothing to cancel; the popup is
                // dismissed after the base cleanup.
                WorkModeActivity.setMeshModeCall(WorkModeActivity.this, null);
                WorkModeActivity.this.dismissPopup();
            }
        });
    }

    /**
     * Only the positive button acts; otherwise the dialog does nothing beyond showing.
     */
    private void showConfirmDialog() {
        CenterPopupDialog centerPopupDialog = new CenterPopupDialog(this, null, Integer.valueOf(R.drawable.img_warning), null, getString(R.string.trans0229), getString(R.string.trans0024), getString(R.string.trans0025), false);
        centerPopupDialog.setPositiveClickListener(onConfirmClicked(centerPopupDialog, this));
        centerPopupDialog.show();
    }

    /**
     * Changes only local state and the check images; nothing is sent until the save is confirmed.
     */
    private void selectBridgeMode() {
        this.workMode = "bridge";
        ImageView imageView = this.routerModeSelectedImage;
        if (imageView != null) {
            imageView.setVisibility(View.GONE);

            ImageView imageView2 = this.bridgeModeSelectedImage;
            if (imageView2 != null) {
                imageView2.setVisibility(View.VISIBLE);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mBridgeModeSelectedImageView");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mRouterModeSelectedImageView");
            throw null;
        }
    }

    /**
     * Mirror of selectBridgeMode for router mode, with the same check that both images are bound.
     */
    private void selectRouterMode() {
        this.workMode = "router";
        ImageView imageView = this.routerModeSelectedImage;
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);

            ImageView imageView2 = this.bridgeModeSelectedImage;
            if (imageView2 != null) {
                imageView2.setVisibility(View.GONE);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mBridgeModeSelectedImageView");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mRouterModeSelectedImageView");
            throw null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dalratra_activity_work_mode);

        View findViewById = findViewById(R.id.image_router_mode_selected);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.image_router_mode_selected)");
        this.routerModeSelectedImage = (ImageView) findViewById;

        View findViewById2 = findViewById(R.id.image_bridge_mode_selected);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.image_bridge_mode_selected)");
        this.bridgeModeSelectedImage = (ImageView) findViewById2;

        View findViewById3 = findViewById(R.id.text_save);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.text_save)");
        this.saveTextView = (TextView) findViewById3;

        findViewById(R.id.layout_router_mode).setOnClickListener(onRouterModeClicked(this));
        findViewById(R.id.layout_bridge_mode).setOnClickListener(onBridgeModeClicked(this));
        findViewById(R.id.text_save).setOnClickListener(onSaveClicked(this));

        Intent intent = getIntent();
        if (intent != null) {
            String stringExtra = intent.getStringExtra("extraWorkMode");
            if (stringExtra == null) {
                return;
            }
            this.workMode = stringExtra;
        }

        // The match ignores case, so "Bridge" or "BRIDGE" selects bridge. Any other value shows
        // router while workMode keeps the given string.
        if (StringsKt.equals("bridge", this.workMode, true)) {
            ImageView imageView = this.routerModeSelectedImage;
            if (imageView != null) {
                imageView.setVisibility(View.GONE);

                ImageView imageView2 = this.bridgeModeSelectedImage;
                if (imageView2 != null) {
                    imageView2.setVisibility(View.VISIBLE);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mBridgeModeSelectedImageView");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mRouterModeSelectedImageView");
                throw null;
            }
        } else {
            ImageView imageView3 = this.routerModeSelectedImage;
            if (imageView3 != null) {
                imageView3.setVisibility(View.VISIBLE);

                ImageView imageView4 = this.bridgeModeSelectedImage;
                if (imageView4 != null) {
                    imageView4.setVisibility(View.GONE);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mBridgeModeSelectedImageView");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mRouterModeSelectedImageView");
                throw null;
            }
        }
    }

    /**
     * The listener factories take the activity as an argument, and each returned lambda calls a
     * single method on it.
     */
    private View.OnClickListener onRouterModeClicked(WorkModeActivity activity) {
        return view -> activity.selectRouterMode();
    }

    private View.OnClickListener onBridgeModeClicked(WorkModeActivity activity) {
        return view -> activity.selectBridgeMode();
    }

    private View.OnClickListener onSaveClicked(WorkModeActivity activity) {
        return view -> activity.showConfirmDialog();
    }

    /**
     * workMode is read when the button is clicked, not when the dialog is built, so the current
     * selection is what gets saved.
     */
    private View.OnClickListener onConfirmClicked(CenterPopupDialog centerPopupDialog, WorkModeActivity workModeActivity) {
        return view -> {
            centerPopupDialog.dismiss();
            workModeActivity.saveWorkMode(workModeActivity.workMode);
        };
    }
}
