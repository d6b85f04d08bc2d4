// Stand-in for the HMS Scene Kit renderer API (com.huawei.hms.scene.api.render): usage analytics.
package com.huawei.hms.scene.api.render;

import android.os.RemoteException;

public interface IAnalyticsApi {
    void apiCall(String apiName, int resultCode, long startTime, long endTime) throws RemoteException;

    void initialize() throws RemoteException;

    void report() throws RemoteException;
}
