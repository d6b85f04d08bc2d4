/*
 * Holds the single native kit handle and forwards creation and destruction of renderers and scenes
 * to IKitApi. Returned handles are mapped to shared Java objects through the Renderer and Scene
 * registries. The IKitApi is fetched from RenderApiLoader's creator the first time it is needed;
 * if init has not produced a creator by then, a DefaultKitApi is kept for good, because the holder
 * field is final. RemoteExceptions are swallowed, leaving handles at 0.
 */
package com.huawei.hms.scene.sdk.render;

import android.os.RemoteException;
import android.view.Surface;

import com.huawei.hms.feature.dynamic.ObjectWrapper;
import com.huawei.hms.scene.api.impl.render.defaults.DefaultKitApi;
import com.huawei.hms.scene.api.render.IKitApi;
import com.huawei.hms.scene.api.render.IRenderApiCreator;
import com.huawei.hms.scene.common.base.utils.Logger;
import com.huawei.hms.scene.common.base.utils.Placeholder;

import java.util.Objects;

class RenderKit {
    private static final Logger logger = Logger.withTag("RenderFoundation");

    /**
     * 0 when createKit failed; that value is still passed to every kit call.
     */
    private final long handle;

    Renderer createRenderer(Surface surface, int width, int height) {
        long handle = 0;
        try {
            // On remote failure the handle stays 0, and the renderer registry then returns null.
            handle = getKitApi().createRenderer(this.handle, ObjectWrapper.wrap(surface), width, height);
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }
        return Renderer.getRegistry().getOrCreate(handle);
    }

    /**
     * Returns null for a 0 handle and a new KitHandle wrapper on every other call.
     */
    KitHandle getKit() {
        KitHandle.Registry holder = KitHandle.Registry.Holder.INSTANCE;
        long handle = this.handle;
        Objects.requireNonNull(holder);
        if (handle != 0) {
            return new KitHandle(handle);
        }
        return null;
    }

    Scene createScene() {
        long handle = 0;
        try {
            handle = getKitApi().createScene(this.handle);
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }
        return Scene.registry().getOrCreate(handle);
    }

    void destroyRenderer(Renderer renderer) {
        if (renderer == null) {
            return;
        }
        try {
            // The registry entry is released even when the remote destroy fails.
            getKitApi().destroyRenderer(this.handle, renderer.getHandle());
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }
        Renderer.getRegistry().release(renderer);
    }

    void destroyScene(Scene scene) {
        if (scene == null) {
            return;
        }
        try {
            getKitApi().destroyScene(this.handle, scene.getNativeHandle());
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }
        // Removal from the scene registry also happens whether or not the remote call succeeded.
        Scene.registry().remove(scene);
    }

    private RenderKit(long handle) {
        this.handle = handle;
    }

    static IKitApi getKitApi() {
        return KitApiHolder.kitApi;
    }

    static RenderKit getInstance() {
        return KitHolder.INSTANCE;
    }

    long getHandle() {
        return this.handle;
    }

    ModelManager getModelManager() {
        return ModelManager.getInstance();
    }

    private static class KitApiHolder {
        /**
         * The creator is read once, so RenderApiLoader.init must finish before the first getKitApi
         * call, or the fallback stays for the life of the process.
         */
        private static final IKitApi kitApi = loadKitApi();

        private static IKitApi loadKitApi() {
            IRenderApiCreator apiCreator = RenderApiLoader.getInstance().getApiCreator();
            IKitApi kitApi = null;
            try {
                kitApi = apiCreator != null ? apiCreator.createKitApi() : null;
            } catch (RemoteException e) {
                Placeholder.doNothing();
            }
            if (kitApi != null) {
                return kitApi;
            }
            logger.error("failed to create kit api, SceneKit module is not ready");
            return new DefaultKitApi();
        }
    }

    private static class KitHolder {
        private static final RenderKit INSTANCE;

        static {
            long handle = 0;
            // Creating the kit here also triggers the IKitApi load through getKitApi.
            SceneKit.Property.GraphicsBackend graphicsBackend = SceneKit.getInstance().getProperty().getGraphicsBackend();
            try {
                // The backend is sent as its enum ordinal, so reordering GraphicsBackend constants
                // changes the value sent.
                handle = RenderKit.getKitApi().createKit(graphicsBackend.ordinal());
            } catch (RemoteException e) {
                Placeholder.doNothing();
            }
            INSTANCE = new RenderKit(handle);
        }
    }
}
