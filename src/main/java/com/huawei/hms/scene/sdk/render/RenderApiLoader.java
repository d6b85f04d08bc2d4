/*
 * Loads the scene rendering implementation and builds the binder-backed IRenderApiCreator that the
 * rest of the package uses. init first asks the app's own class loader for the implementation
 * class; if the class is there, it is built from the app context. If not, the scene module is
 * loaded dynamically, with load errors turned into typed exceptions and a bounded retry loop.
 * Either way, createApiCreator constructs the class by reflection and wraps it as a binder
 * interface. init and getApiCreator lock the same monitor, so a caller of getApiCreator waits for
 * an init already in progress. ResourceValidator's checks report failures to a listener and return
 * true so the caller stops.
 */
package com.huawei.hms.scene.sdk.render;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;

import com.huawei.hms.feature.dynamic.DynamicModule;
import com.huawei.hms.scene.api.render.IRenderApiCreator;
import com.huawei.hms.scene.common.base.error.ErrorCode;
import com.huawei.hms.scene.common.base.error.exception.ModuleException;
import com.huawei.hms.scene.common.base.error.exception.ResourceException;
import com.huawei.hms.scene.common.base.error.exception.StateException;
import com.huawei.hms.scene.common.base.error.exception.UpdateNeededException;
import com.huawei.hms.scene.common.base.utils.Logger;
import com.huawei.hms.scene.common.base.utils.file.FileUtils;
import com.huawei.hms.scene.common.base.utils.lang.Optional;
import com.huawei.hms.scene.math.Vector4;
import com.huawei.secure.android.common.intent.SafeBundle;
import com.huawei.secure.android.common.intent.SafeIntent;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Helper class to load client context and API impl.
 *
 */
class RenderApiLoader {
    private static final Logger logger = Logger.withTag("Loader");

    /**
     * Set by init and passed by createApiCreator as the first constructor argument of the
     * implementation.
     */
    private volatile Context appContext;

    /**
     * Stays null when the implementation is found in the app's class loader; once set, loadModule
     * returns early and the retry loop stops.
     */
    private volatile Context moduleContext;

    /**
     * Guards both init and getApiCreator, so a reader waits until a concurrent init finishes.
     */
    private final Object lock = new Object();

    /**
     * Non-null only after createApiCreator succeeded; init returns early from then on.
     */
    private volatile IRenderApiCreator apiCreator;

    // load module context
    private void loadModule() throws ModuleException {
        if (moduleContext != null) {
            return;
        }
        // A load failure here becomes a plain MODULE_ERR without reading the error bundle, which
        // the retry loop in loadRemoteModule catches and counts as one failed attempt.
        try {
            Context appContext = this.appContext;
            DynamicModule.enable3rdPhone("huawei_module_scene", true);
            DynamicModule.enableLowEMUI("huawei_module_scene", true);
            moduleContext = DynamicModule.load(appContext, DynamicModule.PREFER_REMOTE, "huawei_module_scene").getModuleContext();
        } catch (DynamicModule.LoadingException e) {
            throw new ModuleException(ErrorCode.MODULE_ERR, "failed to get kit context");
        }
    }


    // load module context and create the api creator from it
    private void loadRemoteModule() throws UpdateNeededException, ModuleException, StateException {
        // Skipped when a module context already exists, so only the creator is rebuilt.
        if (moduleContext == null) {
            try {
                Context appContext = this.appContext;
                DynamicModule.enable3rdPhone("huawei_module_scene", true);
                DynamicModule.enableLowEMUI("huawei_module_scene", true);
                moduleContext = DynamicModule.load(appContext, DynamicModule.PREFER_REMOTE, "huawei_module_scene").getModuleContext();
            } catch (DynamicModule.LoadingException e) {
                // A bundle without "errcode" yields -1 and falls through to the last branch.
                SafeBundle bundle = new SafeBundle(e.getBundle());
                int errCode = bundle.getInt("errcode", -1);
                if (errCode == 1) {
                    // Function to obtain the Context is not supported
                    throw new ModuleException(ErrorCode.MODULE_ERR_UNAVAILABLE, "kit apk is not available in HMS Core");
                } else if (errCode == 2) {
                    // Function of obtaining the Context needs to be updated.
                    Parcelable parcelable = bundle.getParcelable("resolution");
                    // A resolution that is not an Intent is wrapped as null.
                    Intent resolution = parcelable instanceof Intent ? (Intent) parcelable : null;
                    throw new UpdateNeededException(ErrorCode.MODULE_ERR_UPDATE_NEEDED, "kit apk need update", new SafeIntent(resolution));
                } else if (errCode == 4){
                    // HMS not ready, retrying at interval time.
                    for(int retryCount = 0; (retryCount < 20 && moduleContext == null); retryCount++) {
                        try {
                            Thread.sleep(500);
                            loadModule();
                        } catch (InterruptedException | ModuleException waitHmsException) {
                            // An interrupted sleep is logged like a failed attempt and the loop
                            // keeps going.
                            logger.info("trying to wait HMS Core ready, retrying time " + (retryCount + 1));
                        }
                    }
                    if (moduleContext == null) {
                        throw new ModuleException(ErrorCode.MODULE_ERR_HMS_NOT_READY, "failed to wait HMS Core ready, please try again");
                    }
                } else {
                    // In this scenario, the function of obtaining the Context is not processed, and the default processing policy isn't defined.
                    throw new ModuleException(ErrorCode.MODULE_ERR_HMS_IS_UNAVAILABLE, "HMS Core is unavailable");
                }
            }
        }

        // Covers a load that succeeded but returned no context; then apiCreator stays null and
        // init returns without an exception.
        if (moduleContext == null) {
            return;
        }

        // Uses the module's class loader, so the implementation class comes from the loaded
        // module.
        createApiCreator(moduleContext.getClassLoader());
    }

    /**
     * Must run before getApiCreator can return a creator; once a creator exists, later calls only
     * log and return.
     */
    void init(Context context) throws UpdateNeededException, ModuleException, StateException {
        synchronized (lock) {
            if(apiCreator != null) {
                logger.info("apiCreator was already loaded to process");
                return;
            }

            // The application context, not the one passed in, is what the long-lived singleton
            // keeps.
            this.appContext = context.getApplicationContext();

            // 检查appCtx中是否存在SceneKit模块，如果有，则使用ctx进行相关操作
            boolean appCtxHasModule = appContext != null;
            // Loading the implementation class by name decides the path: found means build
            // locally, ClassNotFoundException means use the remote module.
            if (appContext != null) {
                try {
                    ClassLoader classLoader = appContext.getClassLoader();
                    classLoader.loadClass("com.huawei.hms.scene.api.impl.render.RenderApiCreator");
                } catch (ClassNotFoundException ignore) {
                    appCtxHasModule = false;
                }
            }

            // 如果appCtx不存在SceneKit模块，则使用远程Module接口
            if (!appCtxHasModule) {
                logger.info("using remote context to load SceneKit module");
                // This path can finish with apiCreator still null, without throwing.
                loadRemoteModule();
                return;
            }
            // moduleContext is passed as it stands; on a first local init it is still null.
            if (appContext != null) {
                createApiCreator(appContext.getClassLoader());
            }
        }
    }

    private RenderApiLoader() {
    }

    /**
     * Requires a public (Context, Context, Bundle) constructor and an instance that is an IBinder.
     * Reflection failures become STATE_ERR_API_CREATOR_NOT_FOUND. A non-binder instance becomes
     * STATE_ERR_REFLECT_FAILED; that exception is not in the catch list, so it passes through
     * unchanged.
     */
    private void createApiCreator(ClassLoader classLoader) throws StateException {
        try {
            Class<?> creatorImplClass = classLoader.loadClass("com.huawei.hms.scene.api.impl.render.RenderApiCreator");
            SceneKit.Property property = SceneKit.getInstance().getProperty();
            Bundle args = new Bundle();
            args.putString("appId", property.getAppId());
            // True only for the VULKAN backend; any other backend sends false.
            args.putBoolean("useVulkan", property.getGraphicsBackend().equals(SceneKit.Property.GraphicsBackend.VULKAN));
            Constructor<?> creatorInstance = creatorImplClass.getConstructor(Context.class, Context.class, Bundle.class);
            Object creator = creatorInstance.newInstance(this.appContext, this.moduleContext, args);
            if (!(creator instanceof IBinder)) {
                throw new StateException(ErrorCode.STATE_ERR_REFLECT_FAILED, "failed to reflect RenderApiCreator");
            }
            // The binder is adapted to IRenderApiCreator; assigning the field is what marks init
            // as done.
            apiCreator = IRenderApiCreator.Stub.asInterface((IBinder) creator);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException ignore) {
            throw new StateException(ErrorCode.STATE_ERR_API_CREATOR_NOT_FOUND, "failed to reflect api creator");
        }
    }

    /**
     * Each check returns true after reporting a ResourceException to the listener, and false when
     * the input passes.
     */
    static final class ResourceValidator {
        // converts an ARGB color int into normalized RGBA components
        static Vector4 convertColor(int color) {
            // Reorders ARGB into RGBA in the range 0 to 1; for example, 0x80FF0000 gives (1.0,
            // 0.0, 0.0, 128/255 ≈ 0.502).
            return new Vector4(Color.red(color) / 255.0F, Color.green(color) / 255.0F, Color.blue(color) / 255.0F,
                    Color.alpha(color) / 255.0F);
        }

        static boolean checkPath(Optional path, Resource.OnLoadEventListener listener) {
            if (!path.isPresent()) {
                listener.onException(new ResourceException(ErrorCode.RESOURCE_ERR_BAD_PATH, "path can not be null"));
                return true;
            }
            return false;
        }

        static boolean checkUri(Optional uri, Resource.OnLoadEventListener listener) {
            if (!uri.isPresent()) {
                listener.onException(new ResourceException(ErrorCode.RESOURCE_ERR_BAD_URI, "uri can not be null"));
                return true;
            }
            return false;
        }

        /**
         * Compares with equals against whatever getFileExtension returns, so case must match
         * exactly. An empty extension is reported with its own message. An empty list rejects
         * every extension. A non-String element throws ClassCastException.
         */
        static boolean checkExtension(String path, List supportedExtensions, Resource.OnLoadEventListener listener) {
            String extension = FileUtils.getFileExtension(path);
            if (extension.isEmpty()) {
                listener.onException(new ResourceException(ErrorCode.RESOURCE_ERR_UNSUPPORTED_EXTENSION, "failed to resolve file extension"));
                return true;
            }
            for (Object supported : supportedExtensions) {
                if (((String) supported).equals(extension)) {
                    return false;
                }
            }
            listener.onException(new ResourceException(ErrorCode.RESOURCE_ERR_UNSUPPORTED_EXTENSION, "file extension " + extension + " is not supported"));
            return true;
        }

        // A path already loaded as this type is handed to the listener from the cache, and the load stops.
        static <T extends Resource> boolean checkCache(String path, ResourceFactory.ResourceType type, Resource.OnLoadEventListener<T> listener) {
            // The cache key is both path and type, so the same path cached under another type is a
            // miss.
            Resource cached = ResourceFactory.getInstance().getCached(path, type);
            if (cached == null) {
                return false;
            }
            // Unchecked cast: assumes anything cached under this type is a T.
            listener.onLoaded((T) cached);
            return true;
        }

        /**
         * Looks the name up among the context's assets, not on the file system.
         */
        public static <T extends Resource> boolean checkAssetExists(Context context, String name, Resource.OnLoadEventListener<T> listener) {
            if (!FileUtils.checkAssetsFileExists(context, name)) {
                listener.onException(new ResourceException(ErrorCode.RESOURCE_ERR_FILE_NOT_EXISTS, "file is not exists"));
                return true;
            }
            return false;
        }

        /**
         * Same contract as checkAssetExists, for a plain file-system path.
         */
        public static <T extends Resource> boolean checkFileExists(String path, Resource.OnLoadEventListener<T> listener) {
            if (!FileUtils.checkFileSystemFileExists(path)) {
                listener.onException(new ResourceException(ErrorCode.RESOURCE_ERR_FILE_NOT_EXISTS, "file is not exists"));
                return true;
            }
            return false;
        }
    }

    /**
     * The holder class creates the single instance on first call, and the JVM's class
     * initialization makes that happen once.
     */
    static RenderApiLoader getInstance() {
        return LoaderHolder.INSTANCE;
    }

    /**
     * Returns null before init and after a remote load that produced no context.
     */
    IRenderApiCreator getApiCreator() {
        synchronized (lock) {
            return apiCreator;
        }
    }

    private static final class LoaderHolder {
        private static final RenderApiLoader INSTANCE = new RenderApiLoader();
    }
}
