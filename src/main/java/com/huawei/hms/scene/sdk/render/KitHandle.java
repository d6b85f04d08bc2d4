/*
 * Routes texture loading, creation and destruction for one kit handle to a ResourceStore looked up
 * by that handle. The nested Registry is a process-wide map from kit handle to store; it creates a
 * store on first request and never removes one. Loaded or created handles become Texture wrappers
 * through Texture.registry(), and destroyTexture first frees the bytes held in the store, then
 * drops the texture from ResourceFactory's cache.
 */
package com.huawei.hms.scene.sdk.render;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The kit's texture side for one kit handle. The textures themselves live in the Registry, shared by
 * every KitHandle of the same kit (RenderKit.getKit makes a new KitHandle per call).
 */
class KitHandle {
    private final long handle;

    KitHandle(long handle) {
        this.handle = handle;
    }

    void loadTexture(String path, FileTextureCallback callback) {
        Registry.Holder.INSTANCE.store(handle).loadFile(path, callback);
    }

    void loadAssetTexture(String path, Context context, AssetTextureCallback callback) {
        Registry.Holder.INSTANCE.store(handle).loadAsset(path, context, callback);
    }

    /** An empty external (OES) texture of the given size, named for the cache. */
    Texture createOESTexture(String name, int width, int height) {
        long textureHandle = Registry.Holder.INSTANCE.store(handle).keep(new byte[0]);
        return Texture.registry().getOrCreate(textureHandle);
    }

    void destroyTexture(Texture texture) {
        Registry.Holder.INSTANCE.store(handle).release(texture.getNativeHandle());
        ResourceFactory.getInstance().evict(texture);
    }

    static final class Registry {
        private final Map<Long, ResourceStore> stores = new HashMap<>();

        private Registry() {
        }

        /**
         * Synchronized, so two threads asking at once for an unseen kit handle receive the same
         * store instead of each creating one.
         */
        synchronized ResourceStore store(long kit) {
            ResourceStore store = stores.get(kit);
            if (store == null) {
                store = new ResourceStore();
                stores.put(kit, store);
            }
            return store;
        }

        static final class Holder {
            /**
             * The holder idiom builds the Registry only when Holder is first touched, and class
             * initialization makes that happen once.
             */
            static final Registry INSTANCE = new Registry();

            private Holder() {
            }
        }
    }
}
