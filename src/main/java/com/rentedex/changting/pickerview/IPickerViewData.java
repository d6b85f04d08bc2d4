package com.rentedex.changting.pickerview;

/**
 * An item a picker wheel shows by this text; other items are shown by toString().
 */
public interface IPickerViewData {
    String getPickerViewText();
}
