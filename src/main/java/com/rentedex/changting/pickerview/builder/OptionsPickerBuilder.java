/*
 * Chained setters write fields of one PickerOptions, and build() hands that same object to the
 * view. The view reads most fields once, while it builds itself. Setting a value on this builder
 * after build() therefore does not reshape a view already made.
 */
package com.rentedex.changting.pickerview.builder;

import android.content.Context;

import com.rentedex.changting.pickerview.configure.PickerOptions;
import com.rentedex.changting.pickerview.listener.CustomListener;
import com.rentedex.changting.pickerview.listener.OnOptionsSelectListener;
import com.rentedex.changting.pickerview.view.OptionsPickerView;

public class OptionsPickerBuilder {
    private final PickerOptions options;

    /**
     * The listener gets the three wheel positions when returnData runs.
     */
    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        options = new PickerOptions(context);
        options.optionsSelectListener = listener;
    }

    public OptionsPickerBuilder setTitleText(String title) {
        options.title = title;
        return this;
    }

    /** NumberPicker has no divider colour setting: accepted with no effect. */
    public OptionsPickerBuilder setDividerColor(int color) {
        return this;
    }

    public OptionsPickerBuilder setTextColorCenter(int color) {
        options.textColorCenter = color;
        return this;
    }

    /** In sp. */
    public OptionsPickerBuilder setContentTextSize(int size) {
        options.textSize = size;
        return this;
    }

    /** The layout goes on top of the wheels, or holds them in its view with id "optionspicker". */
    public OptionsPickerBuilder setLayoutRes(int layoutRes, CustomListener listener) {
        // With a custom layout no 取消/确定 bar is made. The caller's own buttons must call
        // returnData() and dismiss() on the view.
        options.layoutRes = layoutRes;
        options.customListener = listener;
        return this;
    }

    /**
     * true centres the panel; false docks it full width at the bottom of the screen.
     */
    public OptionsPickerBuilder isDialog(boolean isDialog) {
        options.isDialog = isDialog;
        return this;
    }

    /**
     * Whether a touch outside the panel cancels the dialog; true unless set.
     */
    public OptionsPickerBuilder setOutSideCancelable(boolean cancelable) {
        options.outSideCancelable = cancelable;
        return this;
    }

    /**
     * T is not checked here; the lists given to setPicker decide the item type.
     */
    public <T> OptionsPickerView<T> build() {
        return new OptionsPickerView<>(options);
    }
}
