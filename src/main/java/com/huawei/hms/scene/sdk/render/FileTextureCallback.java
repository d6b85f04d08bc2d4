/*
 * LoadCallback for file textures: wrap turns the store handle into a Texture through
 * Texture.registry().getOrCreate, cached under TEXTURE.
 */
package com.huawei.hms.scene.sdk.render;

/**
 * Result of loading a texture from a file:// path.
 */
class FileTextureCallback extends LoadCallback<Texture> {
    FileTextureCallback(ResourceFactory factory, Resource.OnLoadEventListener<Texture> listener) {
        super(factory, listener, ResourceFactory.ResourceType.TEXTURE);
    }

    @Override
    Texture wrap(long handle) {
        return Texture.registry().getOrCreate(handle);
    }
}
