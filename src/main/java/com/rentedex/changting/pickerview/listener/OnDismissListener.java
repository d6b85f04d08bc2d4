package com.rentedex.changting.pickerview.listener;

/**
 * Receives the dismissed object, typed only as Object.
 */
public interface OnDismissListener {
    void onDismiss(Object o);
}
