/*
 * Keeps up to three nested lists and three NumberPickers. The lower wheels are rebuilt from the
 * upper wheels' positions whenever a wheel moves, setPicker is called, or the picker is shown.
 * link does the rebuilding, and fill turns a list into texts and hides a wheel that has nothing to
 * show. The wheel positions are what returnData hands out, as plain indexes into the lists.
 */
package com.rentedex.changting.pickerview.view;

import android.view.View;
import android.widget.NumberPicker;

import com.rentedex.changting.pickerview.model.IPickerViewData;
import com.rentedex.changting.pickerview.configure.PickerOptions;

import java.util.List;

/**
 * One to three linked wheels: the second shows the list of the first's item, the third the
 * list of the first two. The lists are read again on show(), so they may be filled later.
 */
public class OptionsPickerView<T> extends BasePickerView {
    private List<T> items1;
    private List<List<T>> items2;
    private List<List<List<T>>> items3;
    /**
     * Created in this order, so they sit left to right in the row.
     */
    private final NumberPicker wheel1, wheel2, wheel3;

    public OptionsPickerView(PickerOptions options) {
        super(options);
        wheel1 = wheel();
        wheel2 = wheel();
        wheel3 = wheel();
        wheel1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker p, int oldValue, int newValue) {
                link(1);
            }
        });
        wheel2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker p, int oldValue, int newValue) {
                link(2);
            }
        });
        // Before any setPicker all lists are null, so every wheel starts hidden with the range
        // 0..0.
        link(0);
    }

    public void setPicker(List<T> items) {
        setPicker(items, null, null);
    }

    public void setPicker(List<T> items, List<List<T>> subItems) {
        setPicker(items, subItems, null);
    }

    public void setPicker(List<T> items, List<List<T>> subItems, List<List<List<T>>> subSubItems) {
        items1 = items;
        items2 = subItems;
        items3 = subSubItems;
        link(0);
    }

    /** Refills the wheels after the one at level from. */
    private void link(int from) {
        int o1 = wheel1.getValue();
        if (from < 1) fill(wheel1, items1);
        // The bounds checks turn an index past a list's end into an empty, hidden wheel rather
        // than an exception.
        if (from < 2) fill(wheel2, items2 != null && o1 < items2.size() ? items2.get(o1) : null);
        List<List<T>> third = items3 != null && o1 < items3.size() ? items3.get(o1) : null;
        // Read after wheel 2 is refilled, so its clamped position picks the third list.
        int o2 = wheel2.getValue();
        fill(wheel3, third != null && o2 < third.size() ? third.get(o2) : null);
    }

    private static void fill(NumberPicker wheel, List<?> items) {
        int n = items == null ? 0 : items.size();
        String[] texts = new String[n];
        for (int i = 0; i < n; i++) {
            Object item = items.get(i);
            // A null item shows as "null" through String.valueOf.
            texts[i] = item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
        }
        setValues(wheel, 0, texts);
        // GONE, so a hidden wheel takes no space in the row.
        wheel.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void show() {
        link(0);
        super.show();
    }

    @Override
    public void returnData() {
        if (options.optionsSelectListener != null) {
            // Hidden wheels still report a value, 0 after an empty fill, so the listener has to
            // check its own lists.
            options.optionsSelectListener.onOptionsSelect(wheel1.getValue(), wheel2.getValue(), wheel3.getValue(), getView());
        }
    }
}
