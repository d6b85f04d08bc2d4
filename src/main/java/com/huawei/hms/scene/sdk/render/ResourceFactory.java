/*
 * Process-wide cache of loaded resources with one path-keyed map per ResourceType.
 * LoadCallback.onLoaded fills it, and the destroy methods of KitHandle and ModelManager empty it
 * one resource at a time. All access is synchronized on the singleton.
 */
package com.huawei.hms.scene.sdk.render;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the loaded resources by type and path, so a path loaded once is handed out again instead of
 * being loaded a second time; destroying a resource drops it.
 */
class ResourceFactory {
    static final class Constants {
        /** The model file extensions the kit loads (glTF, text and binary). */
        static final List<String> VALID_SUFFIXES = Arrays.asList("gltf", "glb");

        private Constants() {
        }
    }

    enum ResourceType {
        MODEL,
        TEXTURE
    }

    private final Map<ResourceType, Map<String, Resource>> cache = new EnumMap<>(ResourceType.class);

    private ResourceFactory() {
        // Every type gets its map up front, so getCached and put can use cache.get(type) without a
        // null check.
        for (ResourceType type : ResourceType.values()) {
            cache.put(type, new HashMap<String, Resource>());
        }
    }

    static ResourceFactory getInstance() {
        return Holder.INSTANCE;
    }

    synchronized Resource getCached(String path, ResourceType type) {
        return cache.get(type).get(path);
    }

    synchronized void put(String path, ResourceType type, Resource resource) {
        // A second load of the same path and type replaces the earlier entry.
        cache.get(type).put(path, resource);
    }

    synchronized void evict(Resource resource) {
        // Removal is by identity and scans every type and path, so a resource cached under several
        // paths is dropped from all of them.
        for (Map<String, Resource> byPath : cache.values()) {
            Iterator<Resource> it = byPath.values().iterator();
            while (it.hasNext()) {
                if (it.next() == resource) {
                    it.remove();
                }
            }
        }
    }

    private static final class Holder {
        private static final ResourceFactory INSTANCE = new ResourceFactory();
    }
}
