/*
 * Wraps a native scene handle and forwards each scene operation to a scene API chosen once per
 * process, with a default implementation when no creator is available. A registry interns Scene
 * wrappers so that one handle maps to one object, and the node cache resolves node handles the
 * same way. Remote failures are swallowed. Setters still return this for chaining, and lookups
 * fall back to a 0 handle, an empty list or map, or false. Listeners added to a Scene are called
 * in the order they were added, each time dispatchUpdate is given a frame time.
 */
package com.huawei.hms.scene.sdk.render;

import android.os.RemoteException;

import com.huawei.hms.scene.api.impl.render.defaults.DefaultSceneApi;
import com.huawei.hms.scene.api.render.IRenderApiCreator;
import com.huawei.hms.scene.api.render.ISceneApi;
import com.huawei.hms.scene.api.render.model.PosePair;
import com.huawei.hms.scene.common.base.error.ErrorCode;
import com.huawei.hms.scene.common.base.error.exception.OperationException;
import com.huawei.hms.scene.common.base.error.exception.ParamsException;
import com.huawei.hms.scene.common.base.utils.Logger;
import com.huawei.hms.scene.common.base.utils.Placeholder;
import com.huawei.hms.scene.common.base.utils.check.Assertion;
import com.huawei.hms.scene.math.Vector4;
import com.huawei.hms.scene.sdk.render.model.Time;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Scene {
    private static final Logger logger = Logger.withTag("RenderFoundation");
    /**
     * Kept in insertion order, and duplicates are not filtered. A listener added twice runs twice
     * per update.
     */
    private List<OnUpdateEventListener> onUpdateListeners = new ArrayList();
    /**
     * The native scene handle, fixed for the life of this wrapper. It is passed to every API call
     * and is also the wrapper's key in SceneRegistry.
     */
    private final long nativeHandle;

    public interface OnUpdateEventListener {
        void onUpdate(Time time);
    }

    /**
     * Uses the same lazy holder pattern as the other API holders. The API is picked on the first
     * Scene method call that reaches api, and a default picked then stays even if a creator is
     * available later.
     */
    private static class SceneApiHolder {
        private static final ISceneApi api;

        // Falls back to a default implementation when the SceneKit module is unavailable.
        static {
            IRenderApiCreator creator = RenderApiLoader.getInstance().getApiCreator();
            ISceneApi sceneApi;
            if (creator != null) {
                try {
                    sceneApi = creator.createSceneApi();
                } catch (RemoteException e) {
                    Placeholder.doNothing();
                    sceneApi = null;
                }
            } else {
                sceneApi = null;
            }
            if (sceneApi == null) {
                logger.error("failed to create scene api, SceneKit module is not ready");
                sceneApi = new DefaultSceneApi();
            }
            api = sceneApi;
        }
    }

    /**
     * Maps native handles to Scene wrappers, so repeated lookups of one handle return the
     * identical object along with the listeners registered on it. A single shared instance is
     * reached through registry().
     */
    static class SceneRegistry {
        private final Map<Long, Scene> sceneMap;

        private SceneRegistry() {
            this.sceneMap = new HashMap();
        }

        private static final class SceneRegistryHolder {
            private static final SceneRegistry INSTANCE = new SceneRegistry();
        }

        /**
         * A handle of 0 means there is no scene and yields null. For example, getOrCreate(42)
         * called twice returns the same Scene, and only the first call allocates it and stores it
         * in the map.
         */
        Scene getOrCreate(long handle) {
            if (handle == 0) {
                return null;
            }
            if (this.sceneMap.containsKey(Long.valueOf(handle))) {
                return this.sceneMap.get(Long.valueOf(handle));
            }
            Scene scene = new Scene(handle);
            this.sceneMap.put(Long.valueOf(handle), scene);
            return scene;
        }

        /**
         * The lookup uses the scene's handle, so removing a Scene that is not in the map does
         * nothing.
         */
        void remove(Scene scene) {
            this.sceneMap.remove(Long.valueOf(scene.getNativeHandle()));
        }
    }

    /**
     * This and every other clear and set method return this even when the remote call throws. A
     * failed update is therefore invisible to the caller.
     */
    public Scene clearDiffuseEnvTexture() {
        try {
            SceneApiHolder.api.clearDiffuseEnvTexture(this.nativeHandle);
            return this;
        } catch (RemoteException e) {
            Placeholder.doNothing();
            return this;
        }
    }

    public Scene clearSkyBoxTexture() {
        try {
            SceneApiHolder.api.clearSkyBoxTexture(this.nativeHandle);
            return this;
        } catch (RemoteException e) {
            Placeholder.doNothing();
            return this;
        }
    }

    public Scene clearSpecularEnvTexture() {
        try {
            SceneApiHolder.api.clearSpecularEnvTexture(this.nativeHandle);
            return this;
        } catch (RemoteException e) {
            Placeholder.doNothing();
            return this;
        }
    }

    /**
     * Creates an unnamed node by passing an empty name. If the remote call fails, the node cache
     * is asked for handle 0.
     */
    public Node createNode() {
        long nodeHandle;
        try {
            nodeHandle = SceneApiHolder.api.createNode(this.nativeHandle, "");
        } catch (RemoteException e) {
            Placeholder.doNothing();
            nodeHandle = 0;
        }
        // The returned node comes from the shared node cache, so an existing wrapper is reused
        // when the API returns a handle the cache already holds.
        return Node.getNodeCache().getOrCreate(nodeHandle);
    }

    /**
     * Creates the node without attaching it to a parent. The two-argument overload creates the
     * node and mounts it in one call.
     */
    public Node createNodeFromModel(Model model) {
        Assertion.assertNotNull(model, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "model can not be null"));
        long nodeHandle = 0;
        try {
            nodeHandle = SceneApiHolder.api.createNodeFromModel(this.nativeHandle, model.getHandle());
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }
        return Node.getNodeCache().getOrCreate(nodeHandle);
    }

    /**
     * The native destroy is tried first. The node is then dropped from the cache whether or not
     * that call succeeded, so a later lookup of the same handle value gets a fresh wrapper.
     */
    public Scene destroyNode(Node node) {
        Assertion.assertNotNull(node, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "node can not be null"));
        try {
            SceneApiHolder.api.destroyNode(this.nativeHandle, node.getPointer());
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }
        Node.getNodeCache().remove(node);
        return this;
    }

    /**
     * handle is passed to the API together with this scene's handle. The result is whatever the
     * node cache holds for the handle the API returns, with 0 on remote failure.
     */
    public Node findNodeByHandle(long handle) {
        long nodeHandle;
        try {
            nodeHandle = SceneApiHolder.api.findNodeByHandle(this.nativeHandle, handle);
        } catch (RemoteException e) {
            Placeholder.doNothing();
            nodeHandle = 0;
        }
        return Node.getNodeCache().getOrCreate(nodeHandle);
    }

    public Node getActiveCameraNode() {
        long nodeHandle;
        try {
            nodeHandle = SceneApiHolder.api.getActiveCameraNode(this.nativeHandle);
        } catch (RemoteException e) {
            Placeholder.doNothing();
            nodeHandle = 0;
        }
        return Node.getNodeCache().getOrCreate(nodeHandle);
    }

    /**
     * Starts from an empty array, so a failed remote call yields an empty list. Each returned
     * handle is resolved through the node cache, so repeated calls reuse the same wrappers.
     */
    public List<Node> getLightNodes() {
        long[] handles = new long[0];
        try {
            handles = SceneApiHolder.api.getLightNodes(this.nativeHandle);
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }
        ArrayList nodes = new ArrayList();
        for (long handle : handles) {
            nodes.add(Node.getNodeCache().getOrCreate(handle));
        }
        return nodes;
    }

    /**
     * Converts the API's name and weight pairs into a map, where a later pair with an already-seen
     * name overwrites the earlier one. For example, pairs ("a", 0.2) and ("a", 0.7) give {a=0.7}.
     * If the remote call fails, an empty map is returned.
     */
    public Map<String, Float> getPoseInfo(Node node) {
        Assertion.assertNotNull(node, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "node can not be null"));
        HashMap weights = new HashMap(0);
        try {
            for (PosePair posePair : SceneApiHolder.api.getPoseInfo(this.nativeHandle, node.getPointer())) {
                weights.put(posePair.getName(), posePair.getWeight());
            }
            return weights;
        } catch (RemoteException e) {
            Placeholder.doNothing();
            return weights;
        }
    }

    /**
     * Returns false both when the node has no pose and when the remote call fails, so the two
     * cases cannot be told apart.
     */
    public boolean hasPose(Node node) {
        Assertion.assertNotNull(node, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "node can not be null"));
        boolean hasPose = false;
        try {
            hasPose = SceneApiHolder.api.hasPose(this.nativeHandle, node.getPointer());
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }
        return hasPose;
    }

    /**
     * Allowed only with the GLES backend. The backend check runs before the null check, so under
     * Vulkan even a null texture gets the OperationException rather than a ParamsException.
     */
    public Scene setBackground(Texture texture) {
        if (SceneKit.getInstance().getProperty().getGraphicsBackend() != SceneKit.Property.GraphicsBackend.GLES) {
            throw new OperationException(ErrorCode.OPERATION_ERR_API_NOT_SUPPORT_VULKAN, "api is not support vulkan");
        }
        Assertion.assertNotNull(texture, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "texture can not be null"));
        try {
            SceneApiHolder.api.setBackground(this.nativeHandle, texture.getNativeHandle());
            return this;
        } catch (RemoteException e) {
            Placeholder.doNothing();
            return this;
        }
    }

    /**
     * Follows the same GLES-only rule and check order as setBackground. The Vector4 is handed to
     * the API as given.
     */
    public Scene setBackgroundTransform(Vector4 transform) {
        if (SceneKit.getInstance().getProperty().getGraphicsBackend() != SceneKit.Property.GraphicsBackend.GLES) {
            throw new OperationException(ErrorCode.OPERATION_ERR_API_NOT_SUPPORT_VULKAN, "api is not support vulkan");
        }
        Assertion.assertNotNull(transform, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "transform can not be null"));
        try {
            SceneApiHolder.api.setBackgroundTransform(this.nativeHandle, transform);
            return this;
        } catch (RemoteException e) {
            Placeholder.doNothing();
            return this;
        }
    }

    public Scene setDiffuseEnvTexture(Texture texture) {
        Assertion.assertNotNull(texture, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "texture can not be null"));
        try {
            SceneApiHolder.api.setDiffuseEnvTexture(this.nativeHandle, texture.getNativeHandle());
            return this;
        } catch (RemoteException e) {
            Placeholder.doNothing();
            return this;
        }
    }

    public Scene setMirror(boolean mirror) {
        try {
            SceneApiHolder.api.setMirror(this.nativeHandle, mirror);
            return this;
        } catch (RemoteException e) {
            Placeholder.doNothing();
            return this;
        }
    }

    /**
     * map must be non-null and hold no null values, because floatValue() is called on each value.
     * Each entry becomes a PosePair; for example, {"smile"=0.5} becomes PosePair("smile", 0.5f).
     * The list follows the map's key iteration order.
     */
    public Scene setPoseWeights(Node node, Map<String, Float> map) {
        Assertion.assertNotNull(node, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "node can not be null"));
        try {
            ArrayList posePairs = new ArrayList();
            for (String name : map.keySet()) {
                posePairs.add(new PosePair(name, map.get(name).floatValue()));
            }
            SceneApiHolder.api.setPoseWeights(this.nativeHandle, node.getPointer(), posePairs);
            return this;
        } catch (RemoteException e) {
            Placeholder.doNothing();
            return this;
        }
    }

    /**
     * The coefficient array is handed to the API unchanged, with no checks in this method.
     */
    public Scene setSHCoefficients(float[] coefficients) {
        try {
            SceneApiHolder.api.setSHCoefficients(this.nativeHandle, coefficients);
            return this;
        } catch (RemoteException e) {
            Placeholder.doNothing();
            return this;
        }
    }

    public Scene setSkyBoxTexture(Texture texture) {
        Assertion.assertNotNull(texture, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "texture can not be null"));
        try {
            SceneApiHolder.api.setSkyBoxTexture(this.nativeHandle, texture.getNativeHandle());
            return this;
        } catch (RemoteException e) {
            Placeholder.doNothing();
            return this;
        }
    }

    /**
     * Like the other texture setters, this sends only the texture's native handle, so the Texture
     * wrapper itself is not kept by the Scene.
     */
    public Scene setSpecularEnvTexture(Texture texture) {
        Assertion.assertNotNull(texture, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "texture can not be null"));
        try {
            SceneApiHolder.api.setSpecularEnvTexture(this.nativeHandle, texture.getNativeHandle());
            return this;
        } catch (RemoteException e) {
            Placeholder.doNothing();
            return this;
        }
    }

    /**
     * Named variant of createNode(). name must be non-null, and the handle stays 0 when the remote
     * call fails.
     */
    public Node createNode(String name) {
        Assertion.assertNotNull(name, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "name can not be null"));
        long nodeHandle = 0;
        try {
            nodeHandle = SceneApiHolder.api.createNode(this.nativeHandle, name);
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }
        return Node.getNodeCache().getOrCreate(nodeHandle);
    }

    /**
     * Creates the node and attaches it under parent in a single API call, using the parent's
     * native pointer. Both arguments are checked for null before the call.
     */
    public Node createNodeFromModel(Model model, Node parent) {
        Assertion.assertNotNull(model, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "model can not be null"));
        Assertion.assertNotNull(parent, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "parent can not be null"));
        long nodeHandle = 0;
        try {
            nodeHandle = SceneApiHolder.api.createNodeFromModelAndMount(this.nativeHandle, model.getHandle(), parent.getPointer());
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }
        return Node.getNodeCache().getOrCreate(nodeHandle);
    }

    /**
     * Private, so wrappers are made only through SceneRegistry.getOrCreate, which keeps one Scene
     * per handle.
     */
    private Scene(long handle) {
        this.nativeHandle = handle;
    }

    /**
     * Returns the one process-wide registry, created by its holder class on first call.
     */
    static SceneRegistry registry() {
        return SceneRegistry.SceneRegistryHolder.INSTANCE;
    }

    long getNativeHandle() {
        return this.nativeHandle;
    }

    /**
     * Listeners run synchronously on the calling thread, in the order they were added. An
     * exception thrown by one listener propagates and skips the listeners after it.
     */
    void dispatchUpdate(Time time) {
        for (OnUpdateEventListener onUpdateEventListener : this.onUpdateListeners) {
            onUpdateEventListener.onUpdate(time);
        }
    }

    /**
     * A null listener is rejected with a ParamsException before anything is added.
     */
    public void addOnUpdateEventListener(OnUpdateEventListener onUpdateEventListener) {
        Assertion.assertNotNull(onUpdateEventListener, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "onUpdateEventListener can not be null"));
        this.onUpdateListeners.add(onUpdateEventListener);
    }
}
