/*
 * Base listener that turns request failures into user feedback. onFailure(ErrorPrompt) sends codes
 * 300501, 300602, 100299, 300603, 200202 and 600402 to dedicated handlers. Every other prompt's
 * string resource is shown as a toast through onFailure(String). The context is held weakly: the
 * update, device and code handlers re-read it through Intrinsics.checkNotNull, which throws once
 * it is collected, while onFailure(String) just skips the toast. The upgrade flag, set by the
 * constructor or its setter, silences both update prompts.
 */
package com.dalratra.dalratra.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dalratra.dalratra.prefs.FirmwareUpgradePrompter;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.NetworkUtils2;

import kotlin.jvm.internal.Intrinsics;

import java.lang.ref.WeakReference;

public abstract class DefaultVolleyListener<T> implements VolleyListener<T>, CompatibilityVolleyListener<T> {

    /**
     * When true, the application and firmware update callbacks return without prompting.
     */
    private boolean mForbidUpgradeDialog;
    /**
     * Weak, so a pending listener does not extend the context's lifetime; get() returns null once
     * it is collected.
     */
    private final WeakReference<Context> weakReference;

    public DefaultVolleyListener(Context context, boolean forbidUpdateDialog) {
        this.mForbidUpgradeDialog = forbidUpdateDialog;
        weakReference = new WeakReference<>(context);
    }

    public DefaultVolleyListener(Context context) {
        this(context, false);
    }

    /**
     * Empty hook; HrmesErrorListener calls it at the end of each error dispatch.
     */
    @SuppressWarnings({"EmptyMethod", "MethodOnlyUsedFromInnerClass"})
    @Override
    public void cleanup() {
    }

    public final boolean getMForbidUpgradeDialog() {
        return mForbidUpgradeDialog;
    }

    protected final WeakReference<Context> getWeakReference() {
        return weakReference;
    }

    @Override
    public void onApplicationLatestVersionRequest() {
        if (!mForbidUpgradeDialog) {
            FirmwareUpgradePrompter prompter = FirmwareUpgradePrompter.INSTANCE;
            Context context = weakReference.get();
            // Throws if the context is gone; when reached through onFailure(ErrorPrompt), the
            // context was checked just before.
            Intrinsics.checkNotNull(context);
            prompter.checkUpdatePrompt(context);
        }
    }

    @Override
    public void onCancel() {
    }

    public final void onDeviceNotBinded() {
        NetworkUtils2 networkUtils = NetworkUtils2.INSTANCE;
        Context context = weakReference.get();
        Intrinsics.checkNotNull(context);
        networkUtils.showBlockingDialog(context);
    }

    @Override
    public void onFailure(ErrorPrompt errorPrompt) {
        // A collected context drops the error silently, before any code dispatch.
        if (weakReference.get() == null) {
            return;
        }

        // Each special code returns early, so it never also produces a toast.
        if (errorPrompt.getErrorCode() != null) {
            Integer errorCode = errorPrompt.getErrorCode();
            if (errorCode != null && errorCode == 300501) {
                onDeviceNotBinded();

                return;
            }
            if (errorCode != null && errorCode == 300602) {
                onApplicationLatestVersionRequest();

                return;
            }
            // && binds tighter than ||, so this holds for either 100299 or 300603.
            if (errorCode != null && errorCode == 100299 || errorCode != null && errorCode == 300603) {

                onFirmwareLatestVersionRequest();

                return;
            }
            if (errorCode != null && errorCode == 200202) {

                onMethodNotSupportedAtBridge();

                return;
            }
            if (errorCode != null && errorCode == 600402) {

                onRouterUpgradingStatus();

                return;
            }
        }
        // Every other prompt lands here. For example, E_CONNECT_TIME_OUT (408) has no special
        // case, so its messageId is resolved to text and toasted. E_UNKNOWN_ERROR skips the code
        // checks because its code is null.
        Context context = weakReference.get();
        Intrinsics.checkNotNull(context);
        String messageString = context.getResources().getString(errorPrompt.getMessageId());
        onFailure(messageString);
    }

    @Override
    public void onFailure(String errorMsg) {
        Context context = weakReference.get();
        if (context != null) {
            // A Toast needs a Looper on the calling thread, so from a worker thread it is posted
            // to the main looper instead.
            if (Looper.myLooper() != null) {
                Toast toast = Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT);
                toast.setText(errorMsg);
                toast.show();
            } else {
                // The lambda captures the context strongly, keeping it alive until the posted
                // toast runs.
                new Handler(Looper.getMainLooper()).post(() -> {
                    Toast toast = Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT);
                    toast.setText(errorMsg);
                    toast.show();
                });
            }
        }
    }

    @Override
    public void onFirmwareLatestVersionRequest() {
        if (!mForbidUpgradeDialog) {
            FirmwareUpgradePrompter prompter = FirmwareUpgradePrompter.INSTANCE;
            Context context = weakReference.get();
            Intrinsics.checkNotNull(context);
            prompter.showFirmwareUpgradeDialogDefault(context);
        }
    }

    public final void setMForbidUpgradeDialog(boolean value) {
        this.mForbidUpgradeDialog = value;
    }

    /**
     * Besides the warning, this records work mode "bridge" in preferences and passes it to
     * NetworkUtils2.sendWorkModeChange.
     */
    private final void onMethodNotSupportedAtBridge() {
        FirmwareUpgradePrompter prompter = FirmwareUpgradePrompter.INSTANCE;
        Context context = weakReference.get();
        Intrinsics.checkNotNull(context);
        prompter.checkWarningPrompt(context);
        NetworkUtils2 networkUtils = NetworkUtils2.INSTANCE;
        Context context2 = weakReference.get();
        Intrinsics.checkNotNull(context2);
        networkUtils.sendWorkModeChange("bridge", context2);
        // The order is warning prompt, work-mode broadcast, then the preference write; a collected
        // context throws at whichever step first sees it.
        Context context3 = weakReference.get();
        Intrinsics.checkNotNull(context3);
        UtilsManager prefUtils = UtilsManager.Companion.getInstance(context3);
        prefUtils.setWorkMode("bridge");
    }

    /**
     * Reached for code 600402; it shows no toast and only notifies NetworkUtils2.
     */
    private final void onRouterUpgradingStatus() {
        NetworkUtils2 networkUtils = NetworkUtils2.INSTANCE;
        Context context = weakReference.get();
        Intrinsics.checkNotNull(context);
        networkUtils.sendMeshUpgradingState(context);
    }

}
