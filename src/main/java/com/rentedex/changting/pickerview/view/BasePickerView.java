/*
 * Builds the picker's whole view once, in its constructor, from the options. The view is a root
 * layout, a panel inside it, and a row that subclasses fill with wheels through wheel(). The
 * options choose between the built-in bar and a custom layout, and where the Dialog window sits.
 * Subclasses add their wheels, fill them with setValues and implement returnData. The bar's
 * confirm button calls returnData before dismissing.
 */
package com.rentedex.changting.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.rentedex.changting.R;
import com.rentedex.changting.pickerview.configure.PickerOptions;

/**
 * A dialog holding a row of NumberPicker wheels under either a bar (取消, title, 确定) or the
 * caller's own layout. As a dialog it sits in the middle, otherwise it is a panel at the bottom.
 */
public abstract class BasePickerView {
    protected final PickerOptions options;
    protected final Context context;
    private final Dialog dialog;
    private final LinearLayout container;
    private final LinearLayout wheels;

    protected BasePickerView(PickerOptions options) {
        this.options = options;
        context = options.context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.pickerview_base, null);
        container = root.findViewById(R.id.picker_container);
        ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity = options.isDialog ? Gravity.CENTER : Gravity.BOTTOM;
        // Inflated without a parent so it can go either into the custom holder or straight into
        // the panel.
        wheels = (LinearLayout) inflater.inflate(R.layout.pickerview_wheels, null);
        if (options.layoutRes != 0) {
            View custom = inflater.inflate(options.layoutRes, container, false);
            container.addView(custom);
            // Looked up by name. A layout without that id gives 0, and the wheels then go below
            // the custom view.
            int id = context.getResources().getIdentifier("optionspicker", "id", context.getPackageName());
            View holder = id == 0 ? null : custom.findViewById(id);
            if (holder instanceof ViewGroup) {
                ((ViewGroup) holder).removeAllViews();
                ((ViewGroup) holder).addView(wheels);
            } else {
                container.addView(wheels);
            }
            // Called while the row is still empty, because the subclass adds its wheels only after
            // this constructor returns.
            if (options.customListener != null) options.customListener.customLayout(custom);
        } else {
            View bar = inflater.inflate(R.layout.pickerview_bar, container, false);
            bar.findViewById(R.id.picker_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The caller's cancel listener runs first, then the dialog is dismissed.
                    if (options.cancelListener != null) options.cancelListener.onClick(v);
                    dismiss();
                }
            });
            ((TextView) bar.findViewById(R.id.picker_title)).setText(options.title);
            bar.findViewById(R.id.picker_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // returnData comes before dismiss, so the listener reads the wheels while the
                    // dialog is still up.
                    returnData();
                    dismiss();
                }
            });
            container.addView(bar);
            container.addView(wheels);
        }
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(options.outSideCancelable);
        Window window = dialog.getWindow();
        // Bottom mode stretches the window to the screen width and docks it at the bottom. Dialog
        // mode keeps the window's default layout.
        if (!options.isDialog && window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
    }

    /** Adds a wheel to the row. */
    protected NumberPicker wheel() {
        // The row is passed only for layout params; addView below attaches the wheel.
        NumberPicker p = (NumberPicker) LayoutInflater.from(context).inflate(R.layout.pickerview_wheel, wheels, false);
        // NumberPicker's setTextColor and setTextSize exist from API 29, so older devices keep the
        // default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (options.textColorCenter != 0) p.setTextColor(options.textColorCenter);
            if (options.textSize > 0) p.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    options.textSize, context.getResources().getDisplayMetrics()));
        }
        wheels.addView(p);
        return p;
    }

    /** Gives the wheel the values min.. shown as texts, keeping its value where it still fits. */
    protected static void setValues(NumberPicker p, int min, String[] texts) {
        int value = p.getValue();
        // The texts are cleared first so the range can change without the old, possibly shorter,
        // array being applied to it.
        p.setDisplayedValues(null);
        p.setMinValue(min);
        // An empty list still gives the one-value range min..min, since max may not go below min.
        // For example, min 0 with 0 texts gives 0..0, and with 5 texts gives 0..4.
        p.setMaxValue(min + Math.max(texts.length - 1, 0));
        // With no texts the single value shows as a plain number, and callers hide such a wheel.
        if (texts.length > 0) p.setDisplayedValues(texts);
        p.setWrapSelectorWheel(false);
        // Clamps the old value into the new range: value 7 with texts for 0..4 becomes 4.
        p.setValue(Math.max(min, Math.min(value, p.getMaxValue())));
    }

    /** Fires the select listener with what the wheels show now. */
    public abstract void returnData();

    /** The view the select listeners get. */
    protected View getView() {
        // The panel, not the root, so listeners get the view a custom layout was added to.
        return container;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public Dialog getDialog() {
        return dialog;
    }

    /** The picker's panel; its parent is a FrameLayout. */
    public ViewGroup getDialogContainerLayout() {
        return container;
    }
}
