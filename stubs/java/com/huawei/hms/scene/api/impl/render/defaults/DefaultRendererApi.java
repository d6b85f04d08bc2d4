// Stand-in for the HMS Scene Kit renderer API's renderer side (com.huawei.hms.scene.api.impl.render.defaults):
// keeps the surface, size and background of each renderer; a frame only counts, nothing is drawn.
package com.huawei.hms.scene.api.impl.render.defaults;

import com.huawei.hms.feature.dynamic.IObjectWrapper;
import com.huawei.hms.scene.api.render.IRendererApi;
import com.huawei.hms.scene.math.Vector4;

public class DefaultRendererApi implements IRendererApi {
    private final StandInRenderer renderer = StandInRenderer.INSTANCE;

    @Override
    public long pick(long handle, long x, long y, long scene) {
        return renderer.pick(handle, x, y, scene);
    }

    @Override
    public void setDefaultBackgroundColor(long handle) {
        setBackgroundColor(handle, null);
    }

    @Override
    public void renderOneFrame(long handle, long scene) {
        synchronized (renderer) {
            StandInRenderer.RendererState state = renderer.renderers.get(handle);
            if (state != null && renderer.scenes.containsKey(scene)) {
                state.frames++;
            }
        }
    }

    @Override
    public void resize(long handle, IObjectWrapper surface, int width, int height) {
        synchronized (renderer) {
            StandInRenderer.RendererState state = renderer.renderers.get(handle);
            if (state != null) {
                state.surface = surface;
                state.width = width;
                state.height = height;
            }
        }
    }

    @Override
    public void setBackgroundColor(long handle, Vector4 color) {
        synchronized (renderer) {
            StandInRenderer.RendererState state = renderer.renderers.get(handle);
            if (state != null) {
                state.background = color;
            }
        }
    }
}
