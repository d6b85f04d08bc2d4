/*
 * Base for the four load callbacks: ResourceStore calls onLoaded with the path and the new handle,
 * or onFailed with an error code. Subclasses only decide how a handle becomes a resource through
 * wrap; the type fixed at construction picks the ResourceFactory bucket.
 */
package com.huawei.hms.scene.sdk.render;

import com.huawei.hms.scene.common.base.error.exception.ResourceException;

/**
 * Hands the outcome of one model or texture load to the caller's listener: a loaded handle becomes
 * the resource wrapper (kept in the factory under its path), a failure becomes a ResourceException.
 */
abstract class LoadCallback<T extends Resource> {
    private final ResourceFactory factory;
    private final Resource.OnLoadEventListener<T> listener;
    private final ResourceFactory.ResourceType type;

    LoadCallback(ResourceFactory factory, Resource.OnLoadEventListener<T> listener, ResourceFactory.ResourceType type) {
        this.factory = factory;
        this.listener = listener;
        this.type = type;
    }

    abstract T wrap(long handle);

    void onLoaded(String path, long handle) {
        T resource = wrap(handle);
        // The resource is cached before the listener runs, so a listener that looks up the same
        // path already finds it.
        factory.put(path, type, resource);
        listener.onLoaded(resource);
    }

    void onFailed(int code, String message) {
        listener.onException(new ResourceException(code, message));
    }
}
