/*
 * Mutable holder for one translator card, filled through setters and read through getters. The id
 * can be written but has no getter here. The translation type list is created once and never
 * replaced, so callers fill it through the list that getTranslationTypeList returns.
 */
package com.rentedex.changting.view;

import java.util.ArrayList;
import java.util.List;

/**
 * One translator card. isonline: "0" offline, "1" online, "2" busy; member "0" may call.
 */
public class SignViewData {
    private String id;
    private String name;
    private String phoneNum;
    private String imageUrl;
    /**
     * Boxed Integer: getServiceNum returns null until setServiceNum is called, even though that
     * setter takes a primitive int and auto-boxes it.
     */
    private Integer serviceNum;
    private String starLevel;
    private String dialect;
    private String des;
    private String location;
    private String isonline;
    private String member;
    /**
     * Final and empty at first; the getter hands out this same list, so additions made by callers
     * change the card directly.
     */
    private final List<String> translationTypeList = new ArrayList<>();

    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPhoneNum() { return phoneNum; }
    public void setPhoneNum(String phoneNum) { this.phoneNum = phoneNum; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public Integer getServiceNum() { return serviceNum; }
    public void setServiceNum(int serviceNum) { this.serviceNum = serviceNum; }
    public String getStarLevel() { return starLevel; }
    public void setStarLevel(String starLevel) { this.starLevel = starLevel; }
    public String getDialect() { return dialect; }
    public void setDialect(String dialect) { this.dialect = dialect; }
    public String getDes() { return des; }
    public void setDes(String des) { this.des = des; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public String getIsonline() { return isonline; }
    public void setIsonline(String isonline) { this.isonline = isonline; }
    public String getMember() { return member; }
    public void setMember(String member) { this.member = member; }
    public List<String> getTranslationTypeList() { return translationTypeList; }
}
