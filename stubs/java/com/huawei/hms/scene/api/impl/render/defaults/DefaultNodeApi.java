// Stand-in for the HMS Scene Kit renderer API's node side (com.huawei.hms.scene.api.impl.render.defaults):
// the node tree the stand-in renderer keeps. Its nodes have no geometry, so their box is empty.
package com.huawei.hms.scene.api.impl.render.defaults;

import com.huawei.hms.scene.api.render.INodeApi;
import com.huawei.hms.scene.math.Box;
import com.huawei.hms.scene.math.Vector3;

public class DefaultNodeApi implements INodeApi {
    private final StandInRenderer renderer = StandInRenderer.INSTANCE;

    @Override
    public void addChild(long node, long child) {
        renderer.mount(node, child);
    }

    @Override
    public Box getBoundingBox(long node) {
        return new Box(Vector3.ZERO, Vector3.ZERO);
    }

    @Override
    public long[] getChildren(long node) {
        synchronized (renderer) {
            StandInRenderer.NodeState state = renderer.nodes.get(node);
            if (state == null) {
                return new long[0];
            }
            long[] children = new long[state.children.size()];
            for (int i = 0; i < children.length; i++) {
                children[i] = state.children.get(i);
            }
            return children;
        }
    }

    @Override
    public long getHandle(long node) {
        synchronized (renderer) {
            return renderer.nodes.containsKey(node) ? node : 0;
        }
    }

    @Override
    public String getName(long node) {
        synchronized (renderer) {
            StandInRenderer.NodeState state = renderer.nodes.get(node);
            return state == null ? "" : state.name;
        }
    }

    @Override
    public long getParent(long node) {
        synchronized (renderer) {
            StandInRenderer.NodeState state = renderer.nodes.get(node);
            return state == null ? 0 : state.parent;
        }
    }

    @Override
    public boolean isActive(long node) {
        synchronized (renderer) {
            StandInRenderer.NodeState state = renderer.nodes.get(node);
            return state != null && state.active;
        }
    }

    @Override
    public void setActive(long node, boolean active) {
        synchronized (renderer) {
            StandInRenderer.NodeState state = renderer.nodes.get(node);
            if (state != null) {
                state.active = active;
            }
        }
    }
}
