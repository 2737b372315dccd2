/*
 * Horizontal RecyclerView for picking one integer from an inclusive range given in XML attributes.
 * The constructor reads min, max and default, rejects a range of fewer than two values or a
 * default outside it, and builds the list of consecutive values. It hands that list to a
 * NumberSelectAdapter with the default's index preselected. A LinearSnapHelper makes scrolling
 * settle with an item aligned to the centre, and getNumber maps the adapter's selected index back
 * to its value.
 */
package com.dalratra.dalratra.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dalratra.dalratra.adapter.NumberSelectAdapter;
import com.laki.wifi.R;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;

public final class NumberSelectLayout extends RecyclerView {

    private List<Integer> numbers;
    private NumberSelectAdapter numberAdapter;
    private int minValue;
    private int maxValue;
    private int defaultValue;
    private AdapterView.OnItemClickListener onItemClickListener;

    public NumberSelectLayout(Context context, AttributeSet attrs) throws Exception {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NumberSelectLayout);
        // The styleable indexes are 2 for min, 1 for max and 0 for the default value; without
        // attributes the result is min 1, max 3, default 1, which gives the list [1, 2, 3].
        minValue = typedArray.getInt(2, 1);
        maxValue = typedArray.getInt(1, 3);
        defaultValue = typedArray.getInt(0, 1);
        typedArray.recycle();
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // Equal values are rejected too, so a valid range always has at least two numbers; the
        // checked Exception makes inflation fail.
        if (minValue >= maxValue) {
            throw new Exception("params error: min must not more than max");
        }
        addItemDecoration(new ItemSpacingDecoration(context));
        // IntRange includes both ends; e.g. min 2 and max 5 give [2, 3, 4, 5].
        numbers = CollectionsKt.toList(new IntRange(minValue, maxValue));
        if (!numbers.contains(defaultValue)) {
            throw new Exception("params error: default must in the range of (min,max)");
        }
        // Because the values are consecutive this equals default − min; e.g. default 4 with min 2
        // gives index 2.
        int defaultIndex = numbers.indexOf(defaultValue);
        numberAdapter = new NumberSelectAdapter(numbers);
        numberAdapter.setSelectedIndex(defaultIndex);
        setAdapter(numberAdapter);
        numberAdapter.submitList(numbers);
        new LinearSnapHelper().attachToRecyclerView(this);
    }

    public final int getNumber() {
        // Reads from the same list the adapter was given, so the selected index maps straight back
        // to its value.
        return numbers.get(numberAdapter.getSelectedIndex());
    }

    public final void setMOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        // The listener is kept in a field for the getter and also forwarded to the adapter.
        numberAdapter.setItemClickListener(onItemClickListener);
    }

    public final AdapterView.OnItemClickListener getMOnItemClickListener() {
        return onItemClickListener;
    }

    public final boolean canScroll() {
        return numberAdapter.isMovedDown();
    }
}
