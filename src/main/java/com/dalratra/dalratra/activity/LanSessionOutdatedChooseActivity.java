/*
 * Asks the user whether to continue remotely or to sign in again locally, and on every resume it
 * checks whether the router is in its initial state. checkRouterInitial cancels any pending check,
 * then starts a new one and stores it in mRequest until the listener's cleanup clears it. The
 * response sets the shared snMatched flag in RouterMetaFetcher and may show a blocking dialog or
 * close the screen. The remote choice opens HomeActivity as a new task; the local choice opens the
 * password recheck and closes this screen when that returns RESULT_OK. Back presses are ignored.
 */
package com.dalratra.dalratra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.laki.wifi.R;
import com.dalratra.dalratra.model.response.RouterIsInitialResponse;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.prefs.RouterMetaFetcher;
import com.dalratra.dalratra.util.NetworkUtils2;

import kotlin.jvm.internal.Intrinsics;

public final class LanSessionOutdatedChooseActivity extends BaseActivity {
    /**
     * Holds the router check that is in flight. The listener's cleanup clears it, and a new check
     * cancels it first.
     */
    private BaseRequest<?> mRequest;

    private final void checkRouterInitial() {
        // Resuming again while a check is still pending cancels the old request before the new one
        // is stored.
        if (mRequest != null) {
            BaseRequest baseRequest = mRequest;
            Intrinsics.checkNotNull(baseRequest);
            baseRequest.cancel();
        }
        Server lRequestHandler = Server.Companion.getInstance();
        DefaultVolleyListener<RouterIsInitialResponse> listener = new DefaultVolleyListener<RouterIsInitialResponse>(this, false) {

            @Override
            public void onSuccess(RouterIsInitialResponse routerIsInitialResponse) {
                Intrinsics.checkNotNullParameter(routerIsInitialResponse, "response");
                // A router in its initial state is treated as not matching, and the blocking
                // dialog is shown over this screen.
                if (routerIsInitialResponse.isInitial()) {
                    RouterMetaFetcher.INSTANCE.setSnMatched(false);
                    NetworkUtils2.INSTANCE.showBlockingDialog(LanSessionOutdatedChooseActivity.this);
                } else {
                    RouterMetaFetcher.INSTANCE.setSnMatched(true);
                }
            }

            @Override
            public void onFailure(ErrorPrompt errorPrompt) {
                Intrinsics.checkNotNullParameter(errorPrompt, "errorPrompt");
                // A failed check also counts as not matching, and this screen closes.
                RouterMetaFetcher.INSTANCE.setSnMatched(false);
                LanSessionOutdatedChooseActivity.this.finish();
            }

            @Override
            public void cleanup() {
                super.cleanup();
                // Clearing the field means the next resume has nothing to cancel once this request
                // is done.
                LanSessionOutdatedChooseActivity.this.mRequest = null;
            }
        };
        // The request returned by routerIsInitial is kept so that the next resume can cancel it.
        mRequest = (BaseRequest<?>) lRequestHandler.routerIsInitial(null, listener);
    }

    private final void openRecheckPassword() {
        Intent intent = new Intent(this, RecheckRouterAdministratorPasswordActivity.class);
        // false goes under extraFirstStepBind. Request code 28 is the value onActivityResult
        // checks for.
        intent.putExtra("extraFirstStepBind", false);
        startActivityForResult(intent, 28);
    }

    private final void enterHome() {
        // Both shared flags are set before HomeActivity starts. The new-task flags are applied to
        // the intent, and this screen then finishes.
        RouterMetaFetcher.INSTANCE.setSnMatched(false);
        RouterMetaFetcher.INSTANCE.setFetching(true);
        Intent intent = new Intent(this, HomeActivity.class);
        NetworkUtils2.INSTANCE.setNewTaskFlags(intent);
        startActivity(intent);
        finish();
    }

    private static final void onRemoteClick(LanSessionOutdatedChooseActivity lanSessionOutdatedChooseActivity, View view) {
        Intrinsics.checkNotNullParameter(lanSessionOutdatedChooseActivity, "this$0");
        lanSessionOutdatedChooseActivity.enterHome();
    }

    private static final void onLocalClick(LanSessionOutdatedChooseActivity lanSessionOutdatedChooseActivity, View view) {
        Intrinsics.checkNotNullParameter(lanSessionOutdatedChooseActivity, "this$0");
        lanSessionOutdatedChooseActivity.openRecheckPassword();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK from request 28 closes this screen. A cancelled recheck leaves the choice
        // open.
        if (Activity.RESULT_OK == resultCode && requestCode == 28) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.dalratra_activity_lan_session_outdated_choose);
        findViewById(R.id.text_remote).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                onRemoteClick(LanSessionOutdatedChooseActivity.this, view);
            }
        });
        findViewById(R.id.text_local).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                onLocalClick(LanSessionOutdatedChooseActivity.this, view);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because the check runs on every resume, it also runs again on return from the recheck
        // screen.
        checkRouterInitial();
    }
}
