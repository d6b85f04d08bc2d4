/*
 * LoadCallback for asset textures: wrap turns the store handle into a Texture through
 * Texture.registry().getOrCreate, cached under TEXTURE.
 */
package com.huawei.hms.scene.sdk.render;

/**
 * Result of loading a texture from the app's assets.
 */
class AssetTextureCallback extends LoadCallback<Texture> {
    AssetTextureCallback(ResourceFactory factory, Resource.OnLoadEventListener<Texture> listener) {
        super(factory, listener, ResourceFactory.ResourceType.TEXTURE);
    }

    @Override
    Texture wrap(long handle) {
        return Texture.registry().getOrCreate(handle);
    }
}
