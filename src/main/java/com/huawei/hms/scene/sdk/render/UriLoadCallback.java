package com.huawei.hms.scene.sdk.render;

/**
 * Result of loading a model from a file:// path.
 */
class UriLoadCallback extends LoadCallback<Model> {
    UriLoadCallback(ResourceFactory factory, Resource.OnLoadEventListener<Model> listener) {
        super(factory, listener, ResourceFactory.ResourceType.MODEL);
    }

    @Override
    Model wrap(long handle) {
        return Model.getCache().obtain(handle);
    }
}
