/*
 * Counts down for one upgrade status. Each tick reports elapsed time to an UpgradeProgress, and
 * expiry opens its result page with "timeout".
 */
package com.dalratra.dalratra.prefs;

import android.os.CountDownTimer;

import kotlin.jvm.internal.Intrinsics;

import java.lang.ref.WeakReference;

public final class StatusCountdownTimer extends CountDownTimer {
    /**
     * Held weakly so a running timer does not keep the helper reachable. Once it is collected,
     * ticks and finish do nothing.
     */
    private final WeakReference<UpgradeProgress> helperRef;
    private final long totalMillis;
    private final String status;

    public StatusCountdownTimer(long millisInFuture, long countDownInterval, UpgradeProgress helper, String status) {
        super(millisInFuture, countDownInterval);
        Intrinsics.checkNotNullParameter(helper, "helper");
        Intrinsics.checkNotNullParameter(status, "status");
        this.totalMillis = millisInFuture;
        this.status = status;
        this.helperRef = new WeakReference<>(helper);
    }

    @Override
    public void onFinish() {
        UpgradeProgress upgradeProgress = this.helperRef.get();
        if (upgradeProgress != null) {
            upgradeProgress.openResultPage(this.status, "timeout");
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        UpgradeProgress upgradeProgress = this.helperRef.get();
        if (upgradeProgress != null) {
            // Elapsed time, e.g. a 60000 ms timer with 45000 ms left reports 15000.
            upgradeProgress.updateProgressText(this.status, this.totalMillis - millisUntilFinished);
        }
    }
}
