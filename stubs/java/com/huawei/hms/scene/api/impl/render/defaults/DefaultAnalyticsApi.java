// Stand-in for the HMS Scene Kit analytics (com.huawei.hms.scene.api.impl.render.defaults): collects
// the API calls and, on report, logs them and starts over. Nothing is sent anywhere.
package com.huawei.hms.scene.api.impl.render.defaults;

import android.util.Log;

import com.huawei.hms.scene.api.render.IAnalyticsApi;

public class DefaultAnalyticsApi implements IAnalyticsApi {
    private final StandInRenderer renderer = StandInRenderer.INSTANCE;

    @Override
    public void apiCall(String apiName, int resultCode, long startTime, long endTime) {
        synchronized (renderer) {
            renderer.analytics.add(apiName + " code=" + resultCode + " ms=" + (endTime - startTime));
        }
    }

    @Override
    public void initialize() {
        synchronized (renderer) {
            renderer.analytics.clear();
        }
    }

    @Override
    public void report() {
        synchronized (renderer) {
            Log.i("SceneKitAnalytics", renderer.analytics.size() + " api calls: " + renderer.analytics);
            renderer.analytics.clear();
        }
    }
}
