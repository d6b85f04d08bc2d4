/*
 * Declares the typed view holder for the dialog_select layout, with eight final fields that give
 * direct access to the two option rows, their icons and labels, the title and the cancel text. All
 * the static inflate overloads end in ViewDataBinding.inflateInternal with R.layout.dialog_select.
 * The bind overloads instead wrap a view that was already inflated. The non-deprecated forms only
 * add DataBindingUtil's default component, and a generated subclass supplies the concrete instance
 * and fills the fields.
 */
package com.rentedex.changting.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.rentedex.changting.R;

public abstract class DialogSelectBinding extends ViewDataBinding {

    @NonNull
    public final ImageView ivChinese;
    @NonNull
    public final ImageView ivEnglish;
    @NonNull
    public final RelativeLayout rlChinese;
    @NonNull
    public final RelativeLayout rlEnglish;
    @NonNull
    public final TextView tvCancel;
    @NonNull
    public final TextView tvSelect1;
    @NonNull
    public final TextView tvSelect2;
    @NonNull
    public final TextView tvTitle;

    /**
     * Receives the views the subclass has already located and stores each one once; because the
     * fields are final, a binding never points at different views later.
     */
    protected DialogSelectBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView ivChinese, ImageView ivEnglish, RelativeLayout rlChinese, RelativeLayout rlEnglish,
      TextView tvCancel, TextView tvSelect1, TextView tvSelect2, TextView tvTitle) {
        super(_bindingComponent, _root, _localFieldCount);
        this.ivChinese = ivChinese;
        this.ivEnglish = ivEnglish;
        this.rlChinese = rlChinese;
        this.rlEnglish = rlEnglish;
        this.tvCancel = tvCancel;
        this.tvSelect1 = tvSelect1;
        this.tvSelect2 = tvSelect2;
        this.tvTitle = tvTitle;
    }

    @NonNull
    public static DialogSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates with the default component so callers need not pass one; with attachToRoot
        // true the inflated tree is added to root at once.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static DialogSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<DialogSelectBinding>inflateInternal(inflater, R.layout.dialog_select, root, attachToRoot, component);
    }

    @NonNull
    public static DialogSelectBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent given, inflation runs with a null root and no attach, as the overload
        // below shows.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static DialogSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
        return ViewDataBinding.<DialogSelectBinding>inflateInternal(inflater, R.layout.dialog_select, null, false, component);
    }

    public static DialogSelectBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static DialogSelectBinding bind(@NonNull View view, @Nullable Object component) {
        // Looks up or creates the binding for a view inflated from dialog_select; the base method
        // returns ViewDataBinding, hence the cast.
        return (DialogSelectBinding)bind(component, view, R.layout.dialog_select);
    }
}
