/*
 * Serves as the process-wide entry point that initializes the render API loader and the analytics
 * API. Initialization runs either on the calling thread or on a single background thread, with the
 * asynchronous results posted to the main thread. The initialized flag skips repeated loading and
 * also freezes the Property, because setProperty is ignored once the flag is set. Scene and
 * Texture read the graphics backend from that stored Property, so setProperty should be called
 * before initialize or initializeSync.
 */
package com.huawei.hms.scene.sdk.render;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.huawei.hms.scene.common.base.error.ErrorCode;
import com.huawei.hms.scene.common.base.error.exception.ModuleException;
import com.huawei.hms.scene.common.base.error.exception.ParamsException;
import com.huawei.hms.scene.common.base.error.exception.StateException;
import com.huawei.hms.scene.common.base.error.exception.UpdateNeededException;
import com.huawei.hms.scene.common.base.utils.Placeholder;
import com.huawei.hms.scene.common.base.utils.check.Assertion;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SceneKit {
    /**
     * A single worker thread, so overlapping initialize calls run their loading one after another
     * rather than in parallel.
     */
    private final ExecutorService executor;
    private final Handler mainHandler;
    /**
     * Set directly by initializeSync. On the asynchronous path it is set only inside the
     * main-thread success callback, after loading has completed.
     */
    private boolean initialized = false;
    /**
     * Starts as Property.DEFAULT and changes only through setProperty before initialization.
     */
    private Property property = Property.DEFAULT;

    public interface OnInitEventListener {
        void onException(Exception exc);

        void onInitialized();

        void onUpdateNeeded(Intent intent);
    }

    public static class Property {

        /**
         * An empty app id with the GLES backend, used until setProperty replaces it.
         */
        public static Property DEFAULT = new Property("", GraphicsBackend.GLES);

        private final String appId;

        private final GraphicsBackend graphicsBackend;

        public enum GraphicsBackend {
            GLES,
            VULKAN
        }

        private Property(String appId, GraphicsBackend graphicsBackend) {
            this.appId = appId;
            this.graphicsBackend = graphicsBackend;
        }

        public static Builder builder() {
            return new Builder();
        }

        String getAppId() {
            return this.appId;
        }

        GraphicsBackend getGraphicsBackend() {
            return this.graphicsBackend;
        }

        public static class Builder {

            private GraphicsBackend graphicsBackend = GraphicsBackend.GLES;
            private String appId = "";

            Builder() {
            }

            public Property build() {
                return new Property(this.appId, this.graphicsBackend);
            }

            public Builder setAppId(String appId) {
                this.appId = appId;
                return this;
            }

            public Builder setGraphicsBackend(GraphicsBackend graphicsBackend) {
                this.graphicsBackend = graphicsBackend;
                return this;
            }
        }
    }

    /**
     * Blocks the calling thread. Loader failures propagate as the declared exceptions and leave
     * initialized false, so a later call tries again.
     */
    public void initializeSync(Context context) throws UpdateNeededException, ModuleException, StateException {
        Assertion.assertNotNull(context, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "context can not be null"));
        if (this.initialized) {
            return;
        }
        RenderApiLoader.getInstance().init(context);
        // Loading the analytics holders only after init(context) lets their one-time static setup
        // see the loader's creator. A RemoteException from initialize() is ignored and still
        // counts as initialized.
        Objects.requireNonNull(AnalyticsClient.getInstance());
        try {
            AnalyticsClient.AnalyticsApiHolder.api.initialize();
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }
        this.initialized = true;
    }

    private SceneKit() {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
    }

    // Runs on the executor thread; results are delivered on the main thread.
    private void initializeAsync(Context context, OnInitEventListener onInitEventListener) {
        // Loader exceptions become listener callbacks. UpdateNeededException is reported through
        // onUpdateNeeded with its intent, and ModuleException and StateException through
        // onException. Each callback is posted to the main thread.
        try {
            RenderApiLoader.getInstance().init(context);
            Objects.requireNonNull(AnalyticsClient.getInstance());
            try {
                AnalyticsClient.AnalyticsApiHolder.api.initialize();
            } catch (RemoteException e) {
                Placeholder.doNothing();
            }
            // The flag is set inside notifyInitialized on the main thread, in the same step that
            // reports success to the listener.
            this.mainHandler.post(() -> notifyInitialized(onInitEventListener));
        } catch (UpdateNeededException e) {
            this.mainHandler.post(() -> onInitEventListener.onUpdateNeeded(e.getIntent()));
        } catch (ModuleException | StateException e) {
            this.mainHandler.post(() -> onInitEventListener.onException(e));
        }
    }

    private void notifyInitialized(OnInitEventListener onInitEventListener) {
        this.initialized = true;
        onInitEventListener.onInitialized();
    }

    private static class SceneKitHolder {

        private static final SceneKit INSTANCE = new SceneKit();
    }

    public static SceneKit getInstance() {
        return SceneKitHolder.INSTANCE;
    }

    Property getProperty() {
        return this.property;
    }

    /**
     * Both arguments must be non-null, and the check happens before any work is queued.
     */
    public void initialize(Context context, OnInitEventListener onInitEventListener) {
        Assertion.assertNotNull(context, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "context can not be null"));
        Assertion.assertNotNull(onInitEventListener, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "listener can not be null"));
        // When already initialized, loading is skipped but onInitialized is still posted, so the
        // callback always arrives asynchronously on the main thread. A call made while an earlier
        // load is still queued goes to the executor and runs the loader's init again.
        if (this.initialized) {
            this.mainHandler.post(onInitEventListener::onInitialized);
        } else {
            this.executor.execute(() -> initializeAsync(context, onInitEventListener));
        }
    }

    public SceneKit setProperty(Property property) {
        Assertion.assertNotNull(property, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "property can not be null"));
        // Ignored after initialization, so the backend seen by Scene and Texture stays fixed once
        // loading has succeeded. The method returns this in either case.
        if (!this.initialized) {
            this.property = property;
        }
        return this;
    }
}
