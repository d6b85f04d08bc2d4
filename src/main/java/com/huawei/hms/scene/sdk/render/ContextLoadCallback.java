/*
 * LoadCallback for asset models: wrap maps the store handle to a Model through
 * Model.getCache().obtain, cached under MODEL.
 */
package com.huawei.hms.scene.sdk.render;

/**
 * Result of loading a model from the app's assets.
 */
class ContextLoadCallback extends LoadCallback<Model> {
    ContextLoadCallback(ResourceFactory factory, Resource.OnLoadEventListener<Model> listener) {
        super(factory, listener, ResourceFactory.ResourceType.MODEL);
    }

    @Override
    Model wrap(long handle) {
        return Model.getCache().obtain(handle);
    }
}
