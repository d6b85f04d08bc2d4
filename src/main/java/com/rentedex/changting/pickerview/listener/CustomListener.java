package com.rentedex.changting.pickerview.listener;

import android.view.View;

/**
 * Lets the caller fill in the views of a custom picker layout.
 */
public interface CustomListener {
    void customLayout(View v);//Custom布局视图刷新的回调
}
