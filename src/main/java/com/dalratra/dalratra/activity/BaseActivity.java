/*
 * Base activity that places each subclass layout inside a shared shell layout and switches between
 * three views in that shell: the content container and two lazily inflated overlays, one for a
 * network error and one for an empty result. The shell also holds an action bar area. The
 * setContentView overloads must run first, because they build the shell and set the fields that
 * every toggle relies on. The class also routes fixed request codes (202 for activity results;
 * 200, 201 and 203 for permissions) to empty hooks that subclasses override. It keeps one reusable
 * loading popup, drops touch-downs that arrive within 300 ms of the last one, holds portrait
 * orientation, and keeps a Wi-Fi network-state receiver registered between onResume and onPause.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.laki.wifi.R;
import com.dalratra.dalratra.listener.WifiStateReceiver;
import com.dalratra.dalratra.prefs.ActivityTracker;
import com.dalratra.dalratra.util.UiUtils;
import com.dalratra.dalratra.view.LoadingPopup;
import org.apache.commons.lang3.StringUtils;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * abLayout and contentLayout are looked up in the shell layout by initContentViews. Both stay
     * null until a setContentView overload (or setContentLayout) runs, so every toggle method
     * needs one of those calls first.
     */
    private ViewGroup abLayout;
    public ViewGroup contentLayout;

    /**
     * Starts true and is set back to true by hideNetworkErrorView; within this class only the
     * final accessors below read it.
     */
    private boolean noContentShown = true;

    private TextView addText;
    private TextView noContentText;
    private TextView reloadText;

    /**
     * Epoch milliseconds of the last touch-down that dispatchTouchEvent let through; while it is
     * null the first touch is measured against zero and always passes.
     */
    private Long lastTouchTime;
    private LoadingPopup loadingPopup;

    /**
     * Each stub inflates on its first setVisibility(VISIBLE), which fires the inflate listener set
     * in initContentViews; after that a ViewStub forwards visibility calls to the inflated view,
     * so these fields keep working for hiding and showing.
     */
    private ViewStub networkErrorStub;
    private ViewStub noContentStub;

    /**
     * A new receiver is built on every onResume and that same instance is unregistered in the next
     * onPause, so the two calls must stay paired.
     */
    private WifiStateReceiver networkReceiver;
    private ImageView reloadImage;
    private TextView failedHintText;

    /**
     * using this function to switch no content
     */
    public void toggleNoContent(boolean showOrHide) {
        // Showing the empty view hides both the content container and the error view, and hiding
        // it brings the container back; the error view ends up gone in both branches, so the two
        // overlays never show together.
        if (showOrHide) {
            if (noContentStub != null)
                noContentStub.setVisibility(View.VISIBLE);
            getContentLayout().setVisibility(View.GONE);
            if (networkErrorStub != null)
                networkErrorStub.setVisibility(View.GONE);
        } else {
            if (noContentStub != null)
                noContentStub.setVisibility(View.GONE);
            getContentLayout().setVisibility(View.VISIBLE);
            if (networkErrorStub != null)
                networkErrorStub.setVisibility(View.GONE);
        }
    }

    /**
     * using this function to switch loading net error
     */
    public void toggleNetworkError(boolean showOrHide) {
        // Mirrors toggleNoContent: the empty view is gone in both branches, and the content
        // container is visible exactly when the error view is not.
        if (showOrHide) {
            if (networkErrorStub != null)
                networkErrorStub.setVisibility(View.VISIBLE);
            getContentLayout().setVisibility(View.GONE);
            if (noContentStub != null)
                noContentStub.setVisibility(View.GONE);
        } else {
            if (networkErrorStub != null)
                networkErrorStub.setVisibility(View.GONE);
            getContentLayout().setVisibility(View.VISIBLE);
            if (noContentStub != null)
                noContentStub.setVisibility(View.GONE);
        }
    }

    /**
     * Reached only from onActivityResult for request code 202; the bodies are empty so subclasses
     * override just what they need.
     */
    protected void onActivityCancelled() {

    }

    protected void onActivityOk() {

    }

    /**
     * Reached only from onRequestPermissionsResult; 203 is the one code with a denial hook, while
     * a denial for 200 or 201 only shows a toast.
     */
    protected void onPermission200Granted() {

    }

    protected void onPermission201Granted() {

    }

    protected void onPermission203Granted() {

    }

    protected void onPermission203Denied() {

    }

    /**
     * Hides only the stub; unlike toggleNoContent(false), it leaves the content container's
     * visibility as it is.
     */
    public void hideNoContentView() {
        if (noContentStub != null)
            noContentStub.setVisibility(View.GONE);
    }

    /**
     * Like hideNoContentView, this leaves the content container untouched; it is also the reload
     * button's click action.
     */
    public void hideNetworkErrorView() {
        if (networkErrorStub != null)
            networkErrorStub.setVisibility(View.GONE);
        noContentShown = true;
    }

    protected final boolean isNoContentShown() {
        return noContentShown;
    }

    protected final void setNoContentShown(boolean shown) {
        this.noContentShown = shown;
    }

    /**
     * Asked once per inflation of the empty view, with the add button itself; returning true makes
     * that button visible.
     */
    public boolean shouldShowAddButton(TextView addBtn) {
        return false;
    }

    /**
     * Called with the root of the empty view on each of its inflations, after the add button's
     * visibility is decided and before its click listener is set.
     */
    public void refreshNoContentView(View inflateView) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 202 is routed; any result other than RESULT_OK, custom codes included,
        // counts as cancelled.
        if (requestCode == 202) {
            if (resultCode == RESULT_OK) {
                onActivityOk();
            } else {
                onActivityCancelled();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 203:
                // Only the first entry of grantResults is checked, and an empty array, which
                // Android delivers when the request is interrupted, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermission203Granted();
                } else {
                    onPermission203Denied();
                }
                break;
            case 200:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermission200Granted();
                } else {
                    // Codes 200 and 201 have no denial hook; the user just sees the matching
                    // string resource as a toast.
                    showToast(getResources().getText(R.string.trans0269).toString());
                }
                break;
            case 201:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermission201Granted();
                } else {
                    showToast(getResources().getText(R.string.trans0270).toString());
                }
                break;
            default:
                break;
        }
    }

    public final void showPrompt(TextView promptText, String text) {
        // An existing popup, even one made by showLoadingPopup, is reused, so the text only takes
        // effect when no popup exists yet; a call while it is showing does nothing.
        if (loadingPopup == null) {
            loadingPopup = new LoadingPopup(this, text);
        }
        if (!loadingPopup.isShowing()) {
            loadingPopup.show(promptText);
        }
    }

    /**
     * Reuses whatever popup exists, including one built with prompt text; the view goes to
     * LoadingPopup.show only when the popup is not already showing.
     */
    public final void showLoadingPopup(View view) {
        if (loadingPopup == null) {
            loadingPopup = new LoadingPopup(this);
        }
        if (!loadingPopup.isShowing()) {
            loadingPopup.show(view);
        }
    }

    public final boolean isPopupShowing() {
        return loadingPopup != null && loadingPopup.isShowing();
    }

    public final Toast showToast(String message) {
        // The toast is built with no text and shown only for a non-empty message, so a null or ""
        // message returns a Toast that was never shown.
        Toast toast = Toast.makeText(getApplicationContext(), null, Toast.LENGTH_SHORT);
        if (!StringUtils.isEmpty(message)) {
            toast.setText(message);
            toast.show();
        }
        return toast;
    }

    /**
     * Nulling the field makes the next showPrompt or showLoadingPopup build a fresh popup, and
     * that is the only way showPrompt's text gets applied again.
     */
    public final void dismissPopup() {
        if (loadingPopup != null) {
            loadingPopup.dismiss();
        }
        loadingPopup = null;
    }

    @Override
    public void onBackPressed() {
        // Back first closes a showing popup instead of leaving the screen, except in HomeActivity,
        // where back always goes to the superclass.
        if (loadingPopup != null && loadingPopup.isShowing() && !(this instanceof HomeActivity)) {
            dismissPopup();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every subclass is held in portrait through UiUtils.
        UiUtils.INSTANCE.lockOrientation(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityTracker.Companion.getInstance().onActivityPaused(this);
        unregisterReceiver(networkReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.Companion.getInstance().onActivityResumed(this);
        registerNetworkReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Popups do not outlive a stopped activity; a later show builds a new one.
        dismissPopup();
    }

    /**
     * 注册网络广播状态接受接口
     */
    private void registerNetworkReceiver() {
        networkReceiver = new WifiStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(networkReceiver, intentFilter);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A null event yields a null action, which skips the debounce and goes straight to the
        // superclass.
        Integer action = event == null ? null : event.getAction();
        // Swallow a touch-down that follows the previous one within 300 ms
        if (action != null && action == MotionEvent.ACTION_DOWN) {
            // Example: a down at 10,000 ms is recorded, a down at 10,200 ms is consumed (200 <
            // 300) without updating the time, and a down at 10,350 ms passes and becomes the new
            // reference. Returning true marks the event handled, so no view receives it.
            if (System.currentTimeMillis() - (lastTouchTime == null ? 0 : lastTouchTime) < 300) {
                return true;
            } else {
                lastTouchTime = System.currentTimeMillis();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * 初始化布局
     */
    private void initContentViews() {
        // Goes to super.setContentView on purpose: this class's own overloads call
        // initContentViews, so calling them here would recurse without end.
        super.setContentView(R.layout.activity_umeng);
        contentLayout = (ViewGroup)findViewById(R.id.layout_content);
        abLayout = (ViewGroup)findViewById(R.id.layout_ab);

        networkErrorStub = (ViewStub) findViewById(R.id.view_stub_network_error);
        if (networkErrorStub != null) {
            // Runs once, when the error view is first shown, and stores its views in the fields;
            // the reload text's click only calls hideNetworkErrorView.
            networkErrorStub.setOnInflateListener((viewStub, inflateView) -> {
                if (inflateView != null) {
                    failedHintText = inflateView.findViewById(R.id.text_failed_hint);
                    reloadText = inflateView.findViewById(R.id.text_reload);
                    reloadImage = inflateView.findViewById(R.id.image_reload);
                    if (reloadText != null) {
                        reloadText.setOnClickListener((view) -> {
                            hideNetworkErrorView();
                        });
                    }
                }
            });
        }
        noContentStub = (ViewStub) findViewById(R.id.view_stub_base_no_content);
        if (noContentStub != null) {
            noContentStub.setOnInflateListener((viewStub, inflateView) -> {
                if (inflateView != null) {
                    noContentText = inflateView.findViewById(R.id.text_no_content);
                    addText = inflateView.findViewById(R.id.text_add);
                    // The add button is only raised to VISIBLE when the subclass asks; otherwise
                    // it keeps the visibility the inflated layout gives it.
                    if (shouldShowAddButton(addText)) {
                        addText.setVisibility(View.VISIBLE);
                    }

                    refreshNoContentView(inflateView);

                    // Tapping the add button hides the empty view without touching the content
                    // container.
                    addText.setOnClickListener((view)-> {
                        hideNoContentView();
                    });
                }
            });
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each overload first rebuilds the shell, which resets contentLayout, abLayout and both
        // stubs, and then places the subclass view inside layout_content instead of replacing the
        // whole window content.
        initContentViews();
        getLayoutInflater().inflate(layoutResID, getContentLayout());
    }

    @Override
    public void setContentView(View view) {
        initContentViews();
        getContentLayout().addView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        initContentViews();
        getContentLayout().addView(view, params);
    }

    protected final ViewGroup getAbLayout() {
        return abLayout;
    }

    public final ViewGroup getContentLayout() {
        return contentLayout;
    }

    /**
     * Redirects where the toggles and later-added views go; the next setContentView call
     * overwrites it with the shell's container.
     */
    public final void setContentLayout(ViewGroup contentLayout) {
        this.contentLayout = contentLayout;
    }

    protected final TextView getAddText() {
        return addText;
    }

    /**
     * Swapping a view here does not move listeners: the click listeners set in initContentViews
     * stay on the inflated views.
     */
    protected final void setAddText(TextView view) {
        addText = view;
    }

    protected final TextView getNoContentText() {
        return noContentText;
    }

    protected final void setNoContentText(TextView view) {
        noContentText = view;
    }

    protected final TextView getReloadText() {
        return reloadText;
    }

    protected final void setReloadText(TextView view) {
        reloadText = view;
    }

    protected final void setFailedHintText(TextView view) {
        failedHintText = view;
    }

    protected final void setReloadImage(ImageView view) {
        reloadImage = view;
    }
}
