/*
 * Base class for items that carry a nullable selection flag, which reads as false until it is set.
 * RSVDIP extends it.
 */
package com.dalratra.dalratra.model;

import kotlin.jvm.internal.Intrinsics;

public class DeleteObj {

    @JsonOptional
    private Boolean mIsSelected;

    protected final Boolean getMIsSelected() {
        return mIsSelected;
    }

    /**
     * Turns three states into two: null and false both give false, and true gives true.
     */
    public final boolean isSelected() {
        Boolean mIsSelected = this.mIsSelected;
        if (mIsSelected == null) {
            return false;
        }
        Intrinsics.checkNotNull(mIsSelected);
        return mIsSelected.booleanValue();
    }

    protected final void setMIsSelected(Boolean mIsSelected) {
        this.mIsSelected = mIsSelected;
    }

    public final void setSelected(boolean selected) {
        mIsSelected = selected;
    }
}
