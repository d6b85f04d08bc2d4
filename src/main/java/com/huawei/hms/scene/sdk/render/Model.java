/*
 * Wraps a model handle and loads models either from an asset path or from a file Uri. Builder.load
 * checks the Uri, path, extension and existence in that order, then hands the request to the kit's
 * model manager with a callback that reports to the listener. ModelCache keeps one wrapper per
 * handle, so repeated lookups return the same Model. destroy removes that cache entry after the
 * manager frees the model.
 */
package com.huawei.hms.scene.sdk.render;

import android.content.Context;
import android.net.Uri;

import com.huawei.hms.scene.common.base.error.ErrorCode;
import com.huawei.hms.scene.common.base.error.exception.ParamsException;
import com.huawei.hms.scene.common.base.error.exception.ResourceException;
import com.huawei.hms.scene.common.base.utils.check.Assertion;
import com.huawei.hms.scene.common.base.utils.lang.Optional;

import java.util.HashMap;
import java.util.Map;

/**
 * Model
 *
 */
public class Model implements Resource {
    private final long handle;

    private Model(long handle) {
        this.handle = handle;
    }

    /**
     * The manager releases the model before the cache entry is dropped, so a later obtain with the
     * same handle builds a fresh wrapper instead of returning this one.
     */
    public static void destroy(Model model) {
        Assertion.assertNotNull(model, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR,
                "model can not be null"));
        RenderKit.getInstance().getModelManager().destroyModel(model);
        Model.getCache().evict(model);
    }

    public static Resource.Builder<Model> builder() {
        return new Model.Builder();
    }

    long getHandle() {
        return this.handle;
    }

    /**
     * Handle-keyed map: obtain returns the stored wrapper for a known handle, creates and stores
     * one for a new handle, and returns null for handle 0.
     */
    static class ModelCache {
        private final Map<Long, Model> models = new HashMap<>();

        void evict(Model model) {
            models.remove(model.getHandle());
        }

        Model obtain(long handle) {
            if (handle == 0L) {
                return null;
            }

            if (models.containsKey(handle)) {
                return models.get(handle);
            }

            Model model = new Model(handle);
            models.put(handle, model);

            return model;
        }

        private static final class SingletonHolder {
            private static final ModelCache instance = new ModelCache();
        }

        private ModelCache() {
        }
    }

    /**
     * Builder
     *
     */
    private static class Builder extends Resource.Builder<Model> {

        @Override
        public void load(Context context, OnLoadEventListener<Model> listener) {
            ResourceFactory resourceFactory = ResourceFactory.getInstance();
            Context applicationContext = context.getApplicationContext();

            RequestData request = getRequest();
            Optional<Uri> uri = request.getUri();
            if (RenderApiLoader.ResourceValidator.checkUri(uri, listener)) {
                return;
            }
            Optional<String> scheme = Optional.ofNullable(uri.get().getScheme());

            if (!scheme.isPresent()) {
                Optional<String> path = Optional.ofNullable(uri.get().getPath());
                if (RenderApiLoader.ResourceValidator.checkPath(path, listener)) {
                    return;
                }

                if (RenderApiLoader.ResourceValidator.checkExtension(
                        path.get(), ResourceFactory.Constants.VALID_SUFFIXES, listener)) {
                    return;
                }

                if (RenderApiLoader.ResourceValidator.checkAssetExists(applicationContext, path.get(), listener)) {
                    return;
                }

                // Assets are opened through the application context, which is why it is taken from
                // the caller's context above.
                RenderKit.getInstance().getModelManager().loadModelFromAsset(path.get(), applicationContext,
                        new ContextLoadCallback(resourceFactory, listener));
            } else {
                // The comparison is case-sensitive, so a scheme of "FILE" is rejected here.
                if (!scheme.get().equals("file")) {
                    String error = "protocol is unsupported";
                    ResourceException exception = new ResourceException(ErrorCode.RESOURCE_ERR_UNSUPPORTED_PROTOCOL, error);
                    listener.onException(exception);

                    return;
                }

                Optional<String> path = Optional.ofNullable(uri.get().getPath());
                if (RenderApiLoader.ResourceValidator.checkPath(path, listener)) {
                    return;
                }

                if (RenderApiLoader.ResourceValidator.checkExtension(
                        path.get(), ResourceFactory.Constants.VALID_SUFFIXES, listener)) {
                    return;
                }

                if (RenderApiLoader.ResourceValidator.checkFileExists(path.get(), listener)) {
                    return;
                }

                RenderKit.getInstance().getModelManager().loadModelFromFile(path.get(),
                        new UriLoadCallback(resourceFactory, listener));
            }
        }
    }

    /**
     * The holder class is initialized on the first call, so the shared cache is created lazily and
     * only once.
     */
    static ModelCache getCache() {
        return ModelCache.SingletonHolder.instance;
    }
}
