/*
 * Shows three prompts over a BaseActivity: an app update dialog (E_300602), a firmware upgrade
 * dialog (E_300603) and a warning dialog (E_200202). Each check method accepts only a BaseActivity
 * that is not finishing. On the main thread it shows the dialog when the window has focus;
 * otherwise it parks the prompt in pendingPrompt, which handlePendingPrompt replays later. Calls
 * from other threads are posted to the UI thread. currentPrompt records the prompt on screen and
 * is cleared when its dialog is dismissed, so a request for the prompt already showing is neither
 * parked nor posted again.
 */
package com.dalratra.dalratra.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.laki.wifi.R;
import com.dalratra.dalratra.AppConfig;
import com.dalratra.dalratra.activity.BaseActivity;
import com.dalratra.dalratra.activity.FirmwareUpgradeActivity;
import com.dalratra.dalratra.activity.HomeActivity;
import com.dalratra.dalratra.model.response.Firmware;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.util.NetworkUtils2;
import com.dalratra.dalratra.view.CenterPopupDialog;
import com.dalratra.dalratra.view.MarkdownDialog;

import io.github.g00fy2.versioncompare.Version;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class FirmwareUpgradePrompter {

    public static final FirmwareUpgradePrompter INSTANCE = new FirmwareUpgradePrompter();

    /**
     * Prompt deferred because the activity lacked window focus; only one is kept, so a later
     * deferral replaces an earlier one.
     */
    private static ErrorPrompt pendingPrompt;
    /**
     * Prompt whose dialog is showing or about to show; it returns to null on dismiss or when
     * showing is abandoned.
     */
    private static ErrorPrompt currentPrompt;
    /**
     * Firmware list that supplies the upgrade dialog text; it is kept across calls and replaced
     * only by a non-null argument.
     */
    private static List<Firmware> firmwareList;

    private FirmwareUpgradePrompter() {
    }

    /**
     * Replays the deferred prompt through its matching check method and then forgets it; with no
     * pending prompt nothing is shown.
     */
    public void handlePendingPrompt(BaseActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        if (pendingPrompt != null)
            switch (pendingPrompt) {
                case E_300602:
                    checkUpdatePrompt(activity);
                    break;
                case E_300603:
                case E_100299:
                    // No list argument, so the firmware list stored earlier is used.
                    showFirmwareUpgradeDialogDefault(activity);
                    break;
                case E_200202:
                    checkWarningPrompt(activity);
                    break;
                default:
                    break;
            }

        pendingPrompt = null;
    }

    /**
     * Main thread with focus: show at once, even if this prompt is already current. Main thread
     * without focus: defer unless this prompt is current. Other thread: post to the UI thread
     * unless this prompt is current; the posted task does not check focus itself and leaves that
     * to showUpdateDialog.
     */
    public void checkUpdatePrompt(Context context) {
        if (context == null || !(context instanceof BaseActivity) || ((BaseActivity) context).isFinishing())
            return;

        if (Intrinsics.areEqual(Looper.getMainLooper(), Looper.myLooper())) {
            if (((BaseActivity) context).hasWindowFocus()) {
                setCurrentPrompt(ErrorPrompt.E_300602);
                showUpdateDialog(context);
            } else if (FirmwareUpgradePrompter.currentPrompt != ErrorPrompt.E_300602) {
                pendingPrompt = ErrorPrompt.E_300602;
            }
        } else if (currentPrompt != ErrorPrompt.E_300602) {
            ((BaseActivity) context).runOnUiThread(() -> {
                FirmwareUpgradePrompter.INSTANCE.setCurrentPrompt(ErrorPrompt.E_300602);
                FirmwareUpgradePrompter.INSTANCE.showUpdateDialog(context);
            });
        }

    }

    /**
     * A null list keeps the previously stored one, so deferred and replayed calls still have text
     * to show. The list is stored even when the context is then rejected.
     */
    public void checkFirmwareUpgradePrompt(Context context, List<Firmware> firmwareList) {
        if (firmwareList != null)
            FirmwareUpgradePrompter.firmwareList = firmwareList;

        if (context == null || !(context instanceof BaseActivity) || ((BaseActivity) context).isFinishing())
            return;

        if (Intrinsics.areEqual(Looper.getMainLooper(), Looper.myLooper())) {
            if (((BaseActivity) context).hasWindowFocus()) {
                setCurrentPrompt(ErrorPrompt.E_300603);
                showFirmwareUpgradeDialog(context);
            } else if (FirmwareUpgradePrompter.currentPrompt != ErrorPrompt.E_300603) {
                pendingPrompt = ErrorPrompt.E_300603;
            }
        } else if (currentPrompt != ErrorPrompt.E_300603) {
            ((BaseActivity) context).runOnUiThread(() -> {
                FirmwareUpgradePrompter.INSTANCE.setCurrentPrompt(ErrorPrompt.E_300603);
                FirmwareUpgradePrompter.INSTANCE.showFirmwareUpgradeDialog(context);
            });
        }
    }

    // Default-argument form: the firmware list is left out.
    public void showFirmwareUpgradeDialogDefault(Context context) {
        checkFirmwareUpgradePrompt(context, null);
    }

    /**
     * Unlike the other two dialogs, showWarningDialog does not recheck focus, so a task posted
     * from another thread shows the warning even if focus was lost in the meantime.
     */
    public void checkWarningPrompt(Context context) {
        if (context == null || !(context instanceof BaseActivity) || ((BaseActivity) context).isFinishing())
            return;

        if (Intrinsics.areEqual(Looper.getMainLooper(), Looper.myLooper())) {
            if (((BaseActivity) context).hasWindowFocus()) {
                setCurrentPrompt(ErrorPrompt.E_200202);
                showWarningDialog(context);
            } else if (FirmwareUpgradePrompter.currentPrompt != ErrorPrompt.E_200202) {
                pendingPrompt = ErrorPrompt.E_200202;
            }
        } else if (currentPrompt != ErrorPrompt.E_200202) {
            ((BaseActivity) context).runOnUiThread(() -> {
                FirmwareUpgradePrompter.INSTANCE.setCurrentPrompt(ErrorPrompt.E_200202);
                FirmwareUpgradePrompter.INSTANCE.showWarningDialog(context);
            });
        }
    }

    public void setCurrentPrompt(ErrorPrompt currentPrompt) {
        FirmwareUpgradePrompter.currentPrompt = currentPrompt;
    }

    private void showUpdateDialog(Context context) {
        // An Activity without window focus gets the prompt once focus returns, as on the main
        // thread. Other contexts go on.
        if ((context instanceof Activity) ? Intrinsics.areEqual(((Activity) context).hasWindowFocus(), false) : false) {
            setCurrentPrompt(null);
            pendingPrompt = ErrorPrompt.E_300602;
            return;
        }

        if (context == null)
            return;

        CenterPopupDialog updateDialog = new CenterPopupDialog(context, null,
                Integer.valueOf(R.drawable.img_update),
                null, context.getString(R.string.trans0380),
                context.getString(R.string.trans0262),
                null, true);

        // Dismissing first fires the dismiss listener, which clears currentPrompt before the
        // update is started.
        View.OnClickListener clickListener = v -> {
            updateDialog.dismiss();
            if (Intrinsics.areEqual("orion", "acme") || Intrinsics.areEqual("orion", "demo"))
            {
                Uri uri = Uri.parse(AppConfig.instance.getFirmwareUrl());
                UpdateManager updater = UpdateManager.Companion.getInstance((Activity) context);
                Intrinsics.checkNotNullExpressionValue(uri, "uri");
                updater.downloadUpdate(context, null, uri);
            } else {
                openPlayStore(context);
            }
        };

        // Back presses and outside touches cannot close it, so only the positive button or a
        // programmatic dismiss does.
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.setCancelable(false);
        // Clearing currentPrompt on dismiss lets the same prompt be requested again later.
        updateDialog.setOnDismissListener(dialog ->
                FirmwareUpgradePrompter.INSTANCE.setCurrentPrompt(null));
        updateDialog.setPositiveClickListener(clickListener);
        updateDialog.show();
        updateDialog.setPositiveTextColor(null);
    }

    private void showFirmwareUpgradeDialog(Context context) {
        // Same focus guard as the update dialog, deferring E_300603 instead.
        if ((context instanceof Activity) ? Intrinsics.areEqual(((Activity) context).hasWindowFocus(), false) : false) {
            setCurrentPrompt(null);
            pendingPrompt = ErrorPrompt.E_300603;
            return;
        }

        String title = null, summary = null;
        // True only for a non-null, non-empty list: null gives areEqual(false, null), an empty
        // list gives areEqual(true, false), and only a non-empty list gives areEqual(true, true).
        if (Intrinsics.areEqual(FirmwareUpgradePrompter.firmwareList != null,
                FirmwareUpgradePrompter.firmwareList == null ? null :
                        !FirmwareUpgradePrompter.firmwareList.isEmpty())) {
            Pair<String, String> latestFirmwareMsg = getLatestFirmwareInfo(context);
            // No qualifying firmware means no dialog is shown, and so none to clear the prompt.
            if (latestFirmwareMsg == null) {
                setCurrentPrompt(null);
                return;
            }

            summary = latestFirmwareMsg.getFirst();
            // The title shows "V" and the latest version on one line with the upgrade string below
            // it; the changelog becomes the markdown summary.
            title = "V " + latestFirmwareMsg.getSecond() + '\n'
                    + (context == null ? null : context.getString(R.string.trans0124));
        } else
            title = context == null ? null : context.getString(R.string.trans0124);

        // Without a context no dialog is built, and the null checks below then skip listener setup
        // and showing.
        final MarkdownDialog upgradeDialog = context != null ? new MarkdownDialog(
                context,
                Integer.valueOf(R.drawable.img_update),
                title,
                summary,
                context.getString(R.string.trans0124), false,
                null, null, 192, null) : null;

        final View.OnClickListener clickListener = v -> {
            if (upgradeDialog != null)
                upgradeDialog.dismiss();

            // NetworkUtils2 applies clear-top flags. Afterwards the current activity is finished
            // unless it is HomeActivity.
            Intent intent = new Intent(context, FirmwareUpgradeActivity.class);
            NetworkUtils2.INSTANCE.setClearTopFlags(intent);
            if (context != null)
                context.startActivity(intent);
            if (context instanceof Activity && !(context instanceof HomeActivity))
                ((Activity) context).finish();
        };

        if (upgradeDialog != null) {
            upgradeDialog.setOnDismissListener(dialog ->
                    FirmwareUpgradePrompter.INSTANCE.setCurrentPrompt(null));
        }

        if (upgradeDialog != null) {
            upgradeDialog.setListener(clickListener);
        }

        if (upgradeDialog != null) {
            upgradeDialog.show();
        }
    }

    private void showWarningDialog(Context context) {
        if (context == null)
            return;

        CenterPopupDialog warningDialog = new CenterPopupDialog(context, null,
                Integer.valueOf(R.drawable.img_warning), null,
                context.getString(R.string.trans0583),
                context.getString(R.string.trans0024),
                null, true);

        View.OnClickListener clickListener = v -> {

            // NetworkUtils2 applies new-task flags, and the current activity is finished after the
            // start.
            Intent intent = new Intent(context, HomeActivity.class);
            NetworkUtils2.INSTANCE.setNewTaskFlags(intent);
            context.startActivity(intent);
            if (context instanceof Activity)
                ((Activity) context).finish();
        };

        warningDialog.setCanceledOnTouchOutside(false);
        warningDialog.setCancelable(false);
        warningDialog.setOnDismissListener(dialog ->
                FirmwareUpgradePrompter.INSTANCE.setCurrentPrompt(null));
        warningDialog.setPositiveClickListener(clickListener);
        warningDialog.show();
        warningDialog.setPositiveTextColor(null);
    }

    /**
     * Collects firmware whose latest version is higher than its installed version and returns
     * (changelog, latest version). It prefers the entry whose serial equals the gateway ID, falls
     * back to the first qualifying entry, and returns null when none qualifies. Example: entries A
     * (1.0 to 1.1) and G (2.0 to 2.0) with gateway G; G is not higher, so A's changelog and 1.1
     * are returned.
     */
    private Pair<String, String> getLatestFirmwareInfo(Context context) {
        Pair<String, String> info = null;
        List<Firmware> availableList = new ArrayList<>();
        Firmware currentNode = null;
        if (FirmwareUpgradePrompter.firmwareList != null)
            for (Firmware f : FirmwareUpgradePrompter.firmwareList) {
                if (new Version(f.getLatestVersion()).isHigherThan(new Version(f.getVersion()))) {
                    availableList.add(f);
                    if (Intrinsics.areEqual(f.getSn(),
                            UtilsManager.Companion.getInstance(context).getGatewayId()))
                        currentNode = f;
                }
            }

        if (!availableList.isEmpty())
            info = currentNode != null ? new Pair<>(currentNode.getChangelog(), currentNode.getLatestVersion())
                    : new Pair<>(availableList.get(0).getChangelog(), availableList.get(0).getLatestVersion());
        return info;
    }

    /**
     * Tries the Play Store app first. If starting it throws, for instance because that package is
     * not installed, the same link opens in any app that can view it.
     */
    private void openPlayStore(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.laki.wifi"));
            intent.setPackage("com.android.vending");
            context.startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.laki.wifi"));
            context.startActivity(intent);
        }
    }
}
