package com.huawei.hms.framework.network.grs;

/**
 * Stand-in for HMS GRS's GrsBaseInfo: the service country the routes are asked for.
 */
public class GrsBaseInfo {
    private String serCountry;

    public void setSerCountry(String serCountry) {
        this.serCountry = serCountry;
    }

    public String getSerCountry() {
        return serCountry;
    }
}
