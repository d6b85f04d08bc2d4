package com.rentedex.changting.pickerview.listener;

/**
 * Signals a time selection change without passing any value.
 */
public interface ISelectTimeCallback {
    void onTimeSelectChanged();
}
