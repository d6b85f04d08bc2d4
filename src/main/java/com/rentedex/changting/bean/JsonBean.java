/*
 * A JSON parser fills these fields from the province file, so there are no setters, and a missing
 * key leaves its field null. The picker shows the province name, and the city and area lists hold
 * the levels below it.
 */
package com.rentedex.changting.bean;

import com.rentedex.changting.pickerview.model.IPickerViewData;

import java.util.List;

/**
 * One province of assets/province.json: {"name", "city":[{"name", "area":[..]}]}.
 */
public class JsonBean implements IPickerViewData {
    private String name;
    private List<CityBean> city;

    public List<CityBean> getCityList() {
        return city;
    }

    @Override
    public String getPickerViewText() {
        return name;
    }

    public static class CityBean {
        private String name;
        private List<String> area;

        public String getName() {
            return name;
        }

        public List<String> getArea() {
            return area;
        }
    }
}
