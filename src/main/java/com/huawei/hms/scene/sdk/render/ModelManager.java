/*
 * Process-wide singleton that loads models into its own ResourceStore, separate from the per-kit
 * texture stores in KitHandle. Destroying a model releases its handle in that store and removes it
 * from ResourceFactory's cache.
 */
package com.huawei.hms.scene.sdk.render;

import android.content.Context;

/**
 * Loads and destroys the kit's models (RenderKit.getModelManager).
 */
class ModelManager {
    private final ResourceStore store = new ResourceStore();

    void loadModelFromAsset(String path, Context context, ContextLoadCallback callback) {
        store.loadAsset(path, context, callback);
    }

    void loadModelFromFile(String path, UriLoadCallback callback) {
        store.loadFile(path, callback);
    }

    void destroyModel(Model model) {
        store.release(model.getHandle());
        ResourceFactory.getInstance().evict(model);
    }

    private ModelManager() {
    }

    static ModelManager getInstance() {
        return Holder.INSTANCE;
    }

    private static final class Holder {
        private static final ModelManager INSTANCE = new ModelManager();
    }
}
