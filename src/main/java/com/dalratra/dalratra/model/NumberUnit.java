/*
 * Pairs a number with a unit string. getNumber rounds to one decimal place on every read, while
 * the stored value stays exact.
 */
package com.dalratra.dalratra.model;

import kotlin.jvm.internal.Intrinsics;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class NumberUnit {

    private double number;
    private String unit;

    /**
     * Leaves number at 0 and unit null.
     */
    public NumberUnit() {
    }

    public NumberUnit(double number, String unit) {
        Intrinsics.checkNotNullParameter(unit, "unit");
        this.number = number;
        this.unit = unit;
    }

    public final double getNumber() {
        // new BigDecimal(double) takes the binary value exactly. So 2.25 gives 2.3, but 0.15,
        // which is stored slightly below 0.15, gives 0.1.
        return new BigDecimal(number).setScale(1, RoundingMode.HALF_UP).doubleValue();
    }

    public final String getUnit() {
        return unit;
    }

    public final void setNumber(double number) {
        this.number = number;
    }

    public final void setUnit(String unit) {
        this.unit = unit;
    }
}
