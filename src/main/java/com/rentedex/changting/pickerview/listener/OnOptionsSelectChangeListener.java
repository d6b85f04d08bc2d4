package com.rentedex.changting.pickerview.listener;

/**
 * Passes three option positions as ints, with no View argument.
 */
public interface OnOptionsSelectChangeListener {
    void onOptionsSelectChanged(int options1, int options2, int options3);//滚轮停止时的回调
}
