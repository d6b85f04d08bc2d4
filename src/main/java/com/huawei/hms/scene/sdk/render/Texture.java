/*
 * Wraps a native texture handle and interns the wrappers in a registry keyed by handle. Textures
 * can be loaded from file or asset URIs through a builder, created as OES textures, or destroyed.
 * Loading runs the request through the RenderApiLoader.ResourceValidator checks; any check that
 * returns true ends the load without calling the kit, and otherwise the path goes to the kit with
 * a callback for the listener. Per-texture queries go to a texture API chosen once on first use,
 * with a default fallback when no creator exists.
 */
package com.huawei.hms.scene.sdk.render;

import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;

import com.huawei.hms.scene.api.impl.render.defaults.DefaultTextureApi;
import com.huawei.hms.scene.api.render.IRenderApiCreator;
import com.huawei.hms.scene.api.render.ITextureApi;
import com.huawei.hms.scene.common.base.error.ErrorCode;
import com.huawei.hms.scene.common.base.error.exception.OperationException;
import com.huawei.hms.scene.common.base.error.exception.ParamsException;
import com.huawei.hms.scene.common.base.error.exception.ResourceException;
import com.huawei.hms.scene.common.base.utils.Logger;
import com.huawei.hms.scene.common.base.utils.Placeholder;
import com.huawei.hms.scene.common.base.utils.check.Assertion;
import com.huawei.hms.scene.common.base.utils.lang.Optional;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Texture implements Resource {
    private static final Logger logger = Logger.withTag("RenderFoundation");
    /**
     * The native texture handle, which is also this wrapper's registry key. Handle 0 never gets a
     * wrapper.
     */
    private final long nativeHandle;

    static class TextureRegistry {
        private final Map<Long, Texture> textureMap;

        private TextureRegistry() {
            this.textureMap = new HashMap();
        }

        private static final class TextureRegistryHolder {
            private static final TextureRegistry INSTANCE = new TextureRegistry();
        }

        /**
         * Returns null for 0. Otherwise it returns the single wrapper for the handle, creating and
         * storing it on the first request.
         */
        Texture getOrCreate(long handle) {
            if (handle == 0) {
                return null;
            }
            if (this.textureMap.containsKey(Long.valueOf(handle))) {
                return this.textureMap.get(Long.valueOf(handle));
            }
            Texture texture = new Texture(handle);
            this.textureMap.put(Long.valueOf(handle), texture);
            return texture;
        }

        /**
         * The lookup uses the texture's handle, so removing a texture that is not in the map does
         * nothing.
         */
        void remove(Texture texture) {
            this.textureMap.remove(Long.valueOf(texture.getNativeHandle()));
        }
    }

    private static class TextureApiHolder {
        private static final ITextureApi api;

        // Falls back to a default implementation when the SceneKit module is unavailable.
        static {
            IRenderApiCreator creator = RenderApiLoader.getInstance().getApiCreator();
            ITextureApi textureApi;
            if (creator != null) {
                try {
                    textureApi = creator.createTextureApi();
                } catch (RemoteException e) {
                    Placeholder.doNothing();
                    textureApi = null;
                }
            } else {
                textureApi = null;
            }
            if (textureApi == null) {
                logger.error("failed to create texture api, SceneKit module is not ready");
                textureApi = new DefaultTextureApi();
            }
            api = textureApi;
        }
    }

    private Texture(long handle) {
        this.nativeHandle = handle;
    }

    public static Resource.Builder<Texture> builder() {
        return new Builder();
    }

    /**
     * Destroys the texture through the kit first and then drops it from the registry. A later
     * getOrCreate for the same handle value builds a new wrapper.
     */
    public static void destroy(Texture texture) {
        Assertion.assertNotNull(texture, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "texture can not be null"));
        Objects.requireNonNull(ResourceFactory.getInstance());
        RenderKit.getInstance().getKit().destroyTexture(texture);
        registry().remove(texture);
    }

    /**
     * Returns the GL texture id, or -1 when the remote call fails.
     */
    public int getTexIdGL() {
        int texId;
        try {
            texId = TextureApiHolder.api.getTexIdGL(this.nativeHandle);
        } catch (RemoteException e) {
            Placeholder.doNothing();
            texId = -1;
        }
        return texId;
    }

    static TextureRegistry registry() {
        return TextureRegistry.TextureRegistryHolder.INSTANCE;
    }

    /**
     * Shorthand for an unnamed OES texture. The empty name passes the null check in the
     * three-argument overload.
     */
    public static Texture createOES(int width, int height) {
        return createOES("", width, height);
    }

    long getNativeHandle() {
        return this.nativeHandle;
    }

    private static class Builder extends Resource.Builder<Texture> {
        @Override
        public void load(Context context, Resource.OnLoadEventListener<Texture> onLoadEventListener) {
            ResourceFactory factory = ResourceFactory.getInstance();
            Context applicationContext = context.getApplicationContext();
            Resource.RequestData request = getRequest();
            Objects.requireNonNull(factory);
            Optional<Uri> uri = request.getUri();
            if (RenderApiLoader.ResourceValidator.checkUri(uri, onLoadEventListener)) {
                return;
            }
            Optional<String> scheme = Optional.ofNullable(uri.get().getScheme());
            if (scheme.isPresent()) {
                if (scheme.get().equals("file")) {
                    Optional<String> filePath = Optional.ofNullable(uri.get().getPath());
                    // The path check runs first so that filePath.get() is only reached when the
                    // path is present. The || stops at the first check that returns true, so the
                    // cache check comes before the existence check.
                    if (RenderApiLoader.ResourceValidator.checkPath(filePath, onLoadEventListener) || RenderApiLoader.ResourceValidator.checkCache(filePath.get(), ResourceFactory.ResourceType.TEXTURE, onLoadEventListener) || RenderApiLoader.ResourceValidator.checkFileExists(filePath.get(), onLoadEventListener)) {
                        return;
                    }
                    // Results reach the listener through FileTextureCallback, which also receives
                    // the factory.
                    RenderKit.getInstance().getKit().loadTexture(filePath.get(), new FileTextureCallback(factory, onLoadEventListener));
                    return;
                }
                // Any scheme other than "file", such as "http" or "content", ends the load through
                // onException, and nothing is loaded.
                onLoadEventListener.onException(new ResourceException(ErrorCode.RESOURCE_ERR_UNSUPPORTED_PROTOCOL, "protocol is unsupported"));
                return;
            }
            Optional<String> assetPath = Optional.ofNullable(uri.get().getPath());
            // Follows the same order as the file branch: path, cache, then an existence check
            // against the app's assets through the application context.
            if (RenderApiLoader.ResourceValidator.checkPath(assetPath, onLoadEventListener) || RenderApiLoader.ResourceValidator.checkCache(assetPath.get(), ResourceFactory.ResourceType.TEXTURE, onLoadEventListener) || RenderApiLoader.ResourceValidator.checkAssetExists(applicationContext, assetPath.get(), onLoadEventListener)) {
                return;
            }
            // Loads from the app's assets using the application context. Results reach the
            // listener through AssetTextureCallback.
            RenderKit.getInstance().getKit().loadAssetTexture(assetPath.get(), applicationContext, new AssetTextureCallback(factory, onLoadEventListener));
        }
    }

    public static Texture createOES(String name, int width, int height) {
        // OES textures require GLES. The backend check comes before the name check, so under
        // Vulkan the OperationException is thrown even for a null name.
        if (SceneKit.getInstance().getProperty().getGraphicsBackend() != SceneKit.Property.GraphicsBackend.GLES) {
            throw new OperationException(ErrorCode.OPERATION_ERR_API_NOT_SUPPORT_VULKAN, "operation is not support vulkan");
        }
        Assertion.assertNotNull(name, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "name can not be null"));
        Objects.requireNonNull(ResourceFactory.getInstance());
        // The kit creates and returns the Texture wrapper, and width and height go to it
        // unchanged. This method does not touch the registry itself.
        return RenderKit.getInstance().getKit().createOESTexture(name, width, height);
    }
}
