/*
 * An item without this interface is shown by String.valueOf instead.
 */
package com.rentedex.changting.pickerview.model;

/**
 * An item a picker wheel shows by its getPickerViewText().
 */
public interface IPickerViewData {
    String getPickerViewText();
}
