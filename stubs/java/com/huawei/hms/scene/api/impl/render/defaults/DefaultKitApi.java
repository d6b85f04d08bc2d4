// Stand-in for the HMS Scene Kit renderer API's kit side (com.huawei.hms.scene.api.impl.render.defaults):
// creates and drops kits, renderers and scenes in the stand-in renderer.
package com.huawei.hms.scene.api.impl.render.defaults;

import com.huawei.hms.feature.dynamic.IObjectWrapper;
import com.huawei.hms.scene.api.render.IKitApi;

import java.util.ArrayList;

public class DefaultKitApi implements IKitApi {
    private final StandInRenderer renderer = StandInRenderer.INSTANCE;

    @Override
    public long createKit(int graphicsBackend) {
        synchronized (renderer) {
            long kit = renderer.newHandle();
            renderer.kits.put(kit, graphicsBackend);
            return kit;
        }
    }

    @Override
    public long createRenderer(long kit, IObjectWrapper surface, int width, int height) {
        synchronized (renderer) {
            if (!renderer.kits.containsKey(kit)) {
                return 0;
            }
            long handle = renderer.newHandle();
            renderer.renderers.put(handle, new StandInRenderer.RendererState(kit, surface, width, height));
            return handle;
        }
    }

    @Override
    public long createScene(long kit) {
        synchronized (renderer) {
            if (!renderer.kits.containsKey(kit)) {
                return 0;
            }
            long handle = renderer.newHandle();
            renderer.scenes.put(handle, new StandInRenderer.SceneState(kit));
            return handle;
        }
    }

    @Override
    public void destroyRenderer(long kit, long handle) {
        synchronized (renderer) {
            renderer.renderers.remove(handle);
        }
    }

    @Override
    public void destroyScene(long kit, long handle) {
        synchronized (renderer) {
            StandInRenderer.SceneState scene = renderer.scenes.get(handle);
            if (scene == null) {
                return;
            }
            for (Long node : new ArrayList<>(scene.nodes)) {
                renderer.removeNode(node);
            }
            renderer.scenes.remove(handle);
        }
    }
}
