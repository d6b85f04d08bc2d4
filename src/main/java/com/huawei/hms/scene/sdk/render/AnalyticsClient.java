/*
 * Records API-call timings through an analytics API that is built once from the render API
 * creator, and ignores remote failures. The API is chosen lazily in a holder class the first time
 * its api field is read. The client itself is a lazily created singleton. Both rely on the JVM's
 * class initialization, so neither needs locking.
 */
package com.huawei.hms.scene.sdk.render;

import android.os.RemoteException;

import com.huawei.hms.scene.api.impl.render.defaults.DefaultAnalyticsApi;
import com.huawei.hms.scene.api.render.IAnalyticsApi;
import com.huawei.hms.scene.api.render.IRenderApiCreator;
import com.huawei.hms.scene.common.base.utils.Logger;
import com.huawei.hms.scene.common.base.utils.Placeholder;

class AnalyticsClient {
    private static final Logger logger = Logger.withTag("RenderFoundation");

    /**
     * The static block runs once, on the first read of api, and its choice is kept for the life of
     * the class. That choice can be the default fallback, in which case it stays even if a creator
     * appears later. RenderApiLoader should therefore be initialized before anything reads api.
     */
    static final class AnalyticsApiHolder {
        static final IAnalyticsApi api;

        // Falls back to a default implementation when the SceneKit module is unavailable.
        static {
            IRenderApiCreator creator = RenderApiLoader.getInstance().getApiCreator();
            IAnalyticsApi analyticsApi;
            if (creator != null) {
                try {
                    analyticsApi = creator.createAnalyticsApi();
                } catch (RemoteException e) {
                    Placeholder.doNothing();
                    analyticsApi = null;
                }
            } else {
                analyticsApi = null;
            }
            if (analyticsApi == null) {
                logger.error("failed to create kit api, SceneKit module is not ready");
                analyticsApi = new DefaultAnalyticsApi();
            }
            api = analyticsApi;
        }
    }

    private static final class AnalyticsClientHolder {

        static final AnalyticsClient INSTANCE = new AnalyticsClient();
    }

    AnalyticsClient() {
    }

    /**
     * Both timestamps and the result code are passed through unchanged. A RemoteException is
     * dropped, so a lost record is never reported to the caller.
     */
    void recordApiCall(String apiName, int resultCode, long startTime, long endTime) {
        try {
            AnalyticsApiHolder.api.apiCall(apiName, resultCode, startTime, endTime);
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }
    }

    static AnalyticsClient getInstance() {
        return AnalyticsClientHolder.INSTANCE;
    }
}
