/*
 * Wraps a scene-graph node handle and forwards every query and change to a shared INodeApi. The
 * api is created once, on first use, from the loaded kit, or replaced by a default implementation
 * when the kit is not ready. Remote failures are swallowed, and the getters then return a fallback
 * such as an empty list, a zero box, an empty name, false or null. NodeCache maps each handle to a
 * single Node, so repeated lookups of children and parents yield the same objects. Components are
 * managed through their descriptors.
 */
package com.huawei.hms.scene.sdk.render;

import android.os.RemoteException;

import com.huawei.hms.scene.api.impl.render.defaults.DefaultNodeApi;
import com.huawei.hms.scene.api.render.INodeApi;
import com.huawei.hms.scene.api.render.IRenderApiCreator;
import com.huawei.hms.scene.common.base.error.ErrorCode;
import com.huawei.hms.scene.common.base.error.exception.ParamsException;
import com.huawei.hms.scene.common.base.utils.Logger;
import com.huawei.hms.scene.common.base.utils.Placeholder;
import com.huawei.hms.scene.common.base.utils.check.Assertion;
import com.huawei.hms.scene.common.base.utils.lang.function.Consumer;
import com.huawei.hms.scene.math.Box;
import com.huawei.hms.scene.math.Vector3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Node
 *
 */
public class Node {
    private static final Logger LOG = Logger.withTag("RenderFoundation");

    private final long handle;

    private Node(long handle) {
        this.handle = handle;
    }

    /**
     * The descriptor decides how the component is attached and what is returned.
     */
    public <T extends Component> T addComponent(Component.Descriptor<T> descriptor) {
        Assertion.assertNotNull(descriptor, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "descriptor can not be null"));
        return descriptor.attach(this);
    }

    public Node addChild(Node child) {
        Assertion.assertNotNull(child, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR,
                "child can not be null"));
        // A RemoteException leaves the tree unchanged, but this node is still returned for
        // chaining.
        try {
            Node.getNodeApi().addChild(handle, child.handle);
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }
        return this;
    }

    public Box getBoundingBox() {
        // Stays a zero-size box at the origin if the remote call fails.
        Box box = new Box(Vector3.ZERO, Vector3.ZERO);

        try {
            box = Node.getNodeApi().getBoundingBox(handle);
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }

        return box;
    }

    /**
     * Child handles go through the cache, so a zero handle would add a null entry; on remote
     * failure the list is empty.
     */
    public List<Node> getChildren() {
        long[] children = new long[0];

        try {
            children = Node.getNodeApi().getChildren(handle);
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }

        List<Node> nodes = new ArrayList<>();
        for (long child: children) {
            nodes.add(Node.getNodeCache().getOrCreate(child));
        }
        return nodes;
    }

    public <T extends Component> T getComponent(Component.Descriptor<T> descriptor) {
        Assertion.assertNotNull(descriptor, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "descriptor can not be null"));
        return descriptor.find(this);
    }

    /**
     * Asks the api for a handle derived from this node's handle and yields 0 on failure;
     * getPointer returns the stored handle itself.
     */
    public long getHandle() {
        long nativeNode = 0L;

        try {
            nativeNode = Node.getNodeApi().getHandle(handle);
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }

        return nativeNode;
    }

    public String getName() {
        String name = "";

        try {
            name = Node.getNodeApi().getName(handle);
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }
        return name;
    }

    public Node getParent() {
        long nativeNode = 0;

        // A parent handle of 0 maps to null through the cache, and a remote failure also returns
        // null.
        try {
            nativeNode = Node.getNodeApi().getParent(handle);
            return Node.getNodeCache().getOrCreate(nativeNode);
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }

        return null;
    }

    public boolean isActive() {
        boolean active = false;

        try {
            active = Node.getNodeApi().isActive(handle);
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }

        return active;
    }

    public <T extends Component> Node removeComponent(Component.Descriptor<T> descriptor) {
        Assertion.assertNotNull(descriptor, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "descriptor can not be null"));
        descriptor.detach(this);
        return this;
    }

    public Node setActive(boolean active) {
        try {
            Node.getNodeApi().setActive(handle, active);
        } catch (RemoteException e) {
            Placeholder.doNothing();
        }
        return this;
    }

    public void traverseChildren(Consumer<Node> consumer) {
        Assertion.assertNotNull(consumer, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "consumer can not be null"));

        // The child list is fetched once, so changes made by the consumer don't alter this loop.
        List<Node> children = this.getChildren();
        for (int index = 0; index < children.size(); index++) {
            consumer.accept(children.get(index));
        }
    }

    /**
     * Visits depth-first in pre-order and leaves out this node itself: for children A (with child
     * A1) and B, the order is A, A1, B. Recursion depth grows with tree depth.
     */
    public void traverseDescendants(Consumer<Node> consumer) {
        Assertion.assertNotNull(consumer, new ParamsException(ErrorCode.PARAMS_ERR_NULL_POINTER_ERR, "consumer can not be null"));

        for (Node node : this.getChildren()) {
            consumer.accept(node);
            node.traverseDescendants(consumer);
        }
    }

    /**
     * Reading the field triggers NodeApiHolder's static initializer on the first call.
     */
    static INodeApi getNodeApi() {
        return NodeApiHolder.api;
    }

    static NodeCache getNodeCache() {
        return NodeCache.SingletonHolder.instance;
    }

    long getPointer() {
        return handle;
    }

    /**
     * Keeps one Node per non-zero handle; remove drops the entry by the stored handle, so a later
     * lookup creates a new wrapper.
     */
    static class NodeCache {
        private final Map<Long, Node> nodes = new HashMap<>();

        void remove(Node node) {
            nodes.remove(node.getPointer());
        }

        Node getOrCreate(long handle) {
            if (handle == 0L) {
                return null;
            }

            if (nodes.containsKey(handle)) {
                return nodes.get(handle);
            }

            Node node = new Node(handle);
            nodes.put(handle, node);

            return node;
        }

        private static final class SingletonHolder {
            private static final NodeCache instance = new NodeCache();
        }

        private NodeCache() {
        }
    }

    /**
     * NodeApiHolder
     *
     */
    private static class NodeApiHolder {
        private static final INodeApi api;

        static {
            INodeApi nodeApi = null;
            RenderApiLoader instance = RenderApiLoader.getInstance();
            IRenderApiCreator creator = instance.getApiCreator();

            if (creator != null) {
                try {
                    nodeApi = creator.createNodeApi();
                } catch (RemoteException e) {
                    Placeholder.doNothing();
                }
            }

            if (nodeApi == null) {
                LOG.error("failed to create node api, SceneKit module is not ready");
                nodeApi = new DefaultNodeApi();
            }

            api = nodeApi;
        }
    }
}
