/*
 * Represents a native renderer by its handle and forwards each operation with that handle to
 * IRendererApi. RendererRegistry keeps one Renderer per handle and turns handle 0 into null. The
 * API is loaded on first use from RenderApiLoader's creator, with a DefaultRendererApi fallback
 * that stays once chosen. Remote failures are swallowed, and the setters return this for chaining.
 */
package com.huawei.hms.scene.sdk.render;

import android.os.RemoteException;
import android.view.Surface;

import com.huawei.hms.feature.dynamic.ObjectWrapper;
import com.huawei.hms.scene.api.impl.render.defaults.DefaultRendererApi;
import com.huawei.hms.scene.api.render.IRenderApiCreator;
import com.huawei.hms.scene.api.render.IRendererApi;
import com.huawei.hms.scene.common.base.utils.Logger;
import com.huawei.hms.scene.common.base.utils.Placeholder;
import com.huawei.hms.scene.math.Vector4;

import java.util.HashMap;
import java.util.Map;

class Renderer {
    static class RendererRegistry {
        /**
         * Maps each native handle to its one Renderer, so repeated lookups return the same object.
         */
        private final Map<Long, Renderer> renderers = new HashMap<>();

        Renderer getOrCreate(long handle) {
            // 0 is the failed-creation value that RenderKit passes on after a RemoteException.
            if (handle == 0) {
                return null;
            }
            if (renderers.containsKey(handle)) {
                return renderers.get(handle);
            }
            Renderer renderer = new Renderer(handle);
            renderers.put(handle, renderer);
            return renderer;
        }

        void release(Renderer renderer) {
            // Removes by handle; a later getOrCreate with the same handle builds a new Renderer.
            renderers.remove(renderer.getHandle());
        }

        private RendererRegistry() {
        }

        private static final class RegistryHolder {
            private static final RendererRegistry INSTANCE = new RendererRegistry();
        }
    }

    private final long handle;

    private static final Logger logger = Logger.withTag("RenderFoundation");

    static RendererRegistry getRegistry() {
        return RendererRegistry.RegistryHolder.INSTANCE;
    }

    private Renderer(long handle) {
        this.handle = handle;
    }

    long getHandle() {
        return handle;
    }

    /**
     * Asks the renderer for the node at (x, y) in the scene; a null scene returns null without a
     * remote call.
     */
    Node pick(long x, long y, Scene scene) {
        if (scene == null) {
            return null;
        }
        long handle = 0;
        try {
            handle = getRendererApi().pick(this.handle, x, y, scene.getNativeHandle());
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }
        // After a remote failure, handle 0 is what goes to the node cache.
        return Node.getNodeCache().getOrCreate(handle);
    }

    Renderer setDefaultBackground() {
        try {
            getRendererApi().setDefaultBackgroundColor(handle);
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }
        return this;
    }

    void renderOneFrame(Scene scene) {
        if (scene == null) {
            return;
        }
        try {
            getRendererApi().renderOneFrame(handle, scene.getNativeHandle());
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }
    }

    /**
     * The new surface and size go to the same native renderer handle; failures are silent.
     */
    void resize(Surface surface, int width, int height) {
        try {
            getRendererApi().resize(handle, ObjectWrapper.wrap(surface), width, height);
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }
    }

    Renderer setBackgroundColor(Vector4 color) {
        try {
            getRendererApi().setBackgroundColor(handle, color);
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }
        return this;
    }

    static IRendererApi getRendererApi() {
        return RendererApiHolder.API;
    }

    private static class RendererApiHolder {
        /**
         * Same lazy fallback as RenderKit: if no creator exists on first use, DefaultRendererApi
         * is kept for the life of the process.
         */
        private static final IRendererApi API = loadApi();

        private static IRendererApi loadApi() {
            IRenderApiCreator apiCreator = RenderApiLoader.getInstance().getApiCreator();
            IRendererApi rendererApi = null;
            try {
                rendererApi = apiCreator != null ? apiCreator.createRendererApi() : null;
            } catch (RemoteException e) {
                Placeholder.doNothing();
            }
            if (rendererApi != null) {
                return rendererApi;
            }
            logger.error("failed to create renderer api, SceneKit module is not ready");
            return new DefaultRendererApi();
        }
    }
}
