// Stand-in for the HMS Scene Kit renderer API's texture side (com.huawei.hms.scene.api.impl.render.defaults):
// gives each texture handle its own GL texture name on first use (1, 2, ...) and keeps it.
package com.huawei.hms.scene.api.impl.render.defaults;

import com.huawei.hms.scene.api.render.ITextureApi;

public class DefaultTextureApi implements ITextureApi {
    private final StandInRenderer renderer = StandInRenderer.INSTANCE;

    @Override
    public int getTexIdGL(long texture) {
        synchronized (renderer) {
            Integer id = renderer.textureIds.get(texture);
            if (id == null) {
                id = renderer.textureIds.size() + 1;
                renderer.textureIds.put(texture, id);
            }
            return id;
        }
    }
}
