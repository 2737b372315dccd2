/*
 * Lets the signed-in user delete their account after confirming in a dialog. onCreate fills in a
 * numbered description and wires the delete text to showDeleteConfirmDialog, whose positive button
 * calls deleteUserAccount. That method sends the deletion request through the shared Server
 * instance. pendingRequest holds the in-flight request and is what stops a second send; the
 * listener's cleanup resets it and hides the loading popup. A true status clears the cached
 * session and restarts the app at the login screen in a fresh task.
 */
package com.dalratra.dalratra.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;

import com.laki.wifi.R;
import com.dalratra.dalratra.model.response.BoolStatusResponse;
import com.dalratra.dalratra.model.response.BooleanResponse;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.prefs.CacheCleaner;
import com.dalratra.dalratra.view.CenterPopupDialog;

import kotlin.jvm.internal.Intrinsics;

public final class DeleteUserAccountActivity extends TitleBarActivity {
    /**
     * Non-null while a deletion request is outstanding; set in deleteUserAccount and cleared
     * through setPendingRequest.
     */
    private Request<?> pendingRequest;
    private TextView descriptionView;

    /**
     * Static setter that lets the anonymous listener inside deleteUserAccount clear the outer
     * field.
     */
    public static final void setPendingRequest(DeleteUserAccountActivity deleteUserAccountActivity, Request request) {
        deleteUserAccountActivity.pendingRequest = request;
    }

    private final void showDeleteConfirmDialog() {
        CenterPopupDialog centerPopupDialog = new CenterPopupDialog(this, getString(R.string.trans0212), Integer.valueOf(R.drawable.img_delete_account), null, getString(R.string.trans0718), getString(R.string.trans0024), getString(R.string.trans0025), false);
        centerPopupDialog.setPositiveClickListener(view -> onConfirmDeleteClick(this, view));
        centerPopupDialog.show();
    }

    private static final void onConfirmDeleteClick(DeleteUserAccountActivity deleteUserAccountActivity, View view) {
        Intrinsics.checkNotNullParameter(deleteUserAccountActivity, "this$0");
        deleteUserAccountActivity.deleteUserAccount();
    }

    private final void deleteUserAccount() {
        // Repeated confirmations are ignored while a request is outstanding, so at most one
        // deletion call runs at a time.
        if (this.pendingRequest != null) {
            return;
        }
        showLoadingPopup(getWindow().getDecorView());
        this.pendingRequest = Server.Companion.getInstance()
                .userDelete(new DefaultAuthVolleyListener<BooleanResponse>(this, false) {
            @Override
            public void onSuccess(BooleanResponse response) {
                Intrinsics.checkNotNullParameter(response, "response");
                BoolStatusResponse statusResponse = response.getStatusResponse();
                // A missing status object compares as null, which is not TRUE. Like a false
                // status, it leaves the user on this screen, and this handler takes no further
                // action.
                if (Intrinsics.areEqual(statusResponse == null ? null : statusResponse.getStatus(), Boolean.TRUE)) {
                    // The listener holds the activity only weakly. If that reference is gone,
                    // clearing the session is skipped, but the login screen is still started
                    // through the outer instance.
                    Context context = getWeakReference().get();
                    if (context != null) {
                        CacheCleaner.INSTANCE.clearSession((FragmentActivity) context);
                    }
                    // Clear the back stack and start over at the login screen
                    Intent intent = new Intent(DeleteUserAccountActivity.this, LoginRegisterActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes every existing activity in the
                    // task, so Back cannot return to screens of the deleted account.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    DeleteUserAccountActivity.this.startActivity(intent);
                    DeleteUserAccountActivity.this.finish();
                }
            }

            @Override
            public void cleanup() {
                super.cleanup();
                // Clearing the field here, and not only in onSuccess, lets deleteUserAccount
                // accept new taps whenever the listener calls cleanup.
                DeleteUserAccountActivity.setPendingRequest(DeleteUserAccountActivity.this, null);
                DeleteUserAccountActivity.this.dismissPopup();
            }
        });
    }

    private static final void onDeleteAccountClick(DeleteUserAccountActivity deleteUserAccountActivity, View view) {
        Intrinsics.checkNotNullParameter(deleteUserAccountActivity, "this$0");
        deleteUserAccountActivity.showDeleteConfirmDialog();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_delete_user_account);
        View findViewById = findViewById(R.id.text_delete_description);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.text_delete_description)");
        this.descriptionView = (TextView) findViewById;
        String str = "\n\n";
        // Builds "1. A\n\n2. B\n\n3. C\n\n4. D\n\n" from the four strings, with a blank line after
        // every item, including the last.
        CharSequence stringBuilder = new StringBuilder().append("1. ").append(getText(R.string.trans0714)).append(str).append("2. ").append(getText(R.string.trans0715)).append(str).append("3. ").append(getText(R.string.trans0716)).append(str).append("4. ").append(getText(R.string.trans0717)).append(str).toString();
        TextView view = this.descriptionView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDescriptionTextView");
            throw null;
        }
        view.setText(stringBuilder);
        ((TextView) findViewById(R.id.text_delete_account)).setOnClickListener(view2 -> onDeleteAccountClick(this, view2));
    }
}
