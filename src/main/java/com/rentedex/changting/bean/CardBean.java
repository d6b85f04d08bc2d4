/*
 * An immutable pair of an id and a display name; pickers show only the name, through
 * getPickerViewText.
 */
package com.rentedex.changting.bean;

import com.rentedex.changting.pickerview.model.IPickerViewData;

/**
 * A picker item: an id and the name shown.
 */
public class CardBean implements IPickerViewData {
    private final int id;
    private final String name;

    public CardBean(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getPickerViewText() {
        return name;
    }
}
