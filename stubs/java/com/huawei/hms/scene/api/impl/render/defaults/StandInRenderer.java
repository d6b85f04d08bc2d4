// Stand-in for the HMS Scene Kit renderer (the HMS Core module behind com.huawei.hms.scene.api.*):
// it keeps what it is given (kits, renderers with their surface and size, scenes, nodes with their
// tree, models, textures, environment settings) and draws nothing. A frame only counts. Picking
// returns the last added active model node of the scene when the point lies on the renderer's
// surface, otherwise 0 (no geometry is known).
package com.huawei.hms.scene.api.impl.render.defaults;

import com.huawei.hms.feature.dynamic.IObjectWrapper;
import com.huawei.hms.scene.math.Vector4;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class StandInRenderer {
    static final StandInRenderer INSTANCE = new StandInRenderer();

    static final class RendererState {
        final long kit;
        IObjectWrapper surface;
        int width;
        int height;
        Vector4 background;
        long frames;

        RendererState(long kit, IObjectWrapper surface, int width, int height) {
            this.kit = kit;
            this.surface = surface;
            this.width = width;
            this.height = height;
        }
    }

    static final class SceneState {
        final long kit;
        final List<Long> nodes = new ArrayList<>();
        final Map<String, Long> textures = new HashMap<>();
        Vector4 backgroundTransform;
        boolean mirror;
        float[] shCoefficients;

        SceneState(long kit) {
            this.kit = kit;
        }
    }

    static final class NodeState {
        final long scene;
        final String name;
        final long model;
        final List<Long> children = new ArrayList<>();
        final Map<String, Float> poses = new LinkedHashMap<>();
        long parent;
        boolean active = true;

        NodeState(long scene, String name, long model) {
            this.scene = scene;
            this.name = name;
            this.model = model;
        }
    }

    private final AtomicLong nextHandle = new AtomicLong(1);
    final Map<Long, Integer> kits = new HashMap<>();
    final Map<Long, RendererState> renderers = new HashMap<>();
    final Map<Long, SceneState> scenes = new HashMap<>();
    final Map<Long, NodeState> nodes = new HashMap<>();
    final Map<Long, Integer> textureIds = new HashMap<>();
    final List<String> analytics = new ArrayList<>();

    private StandInRenderer() {
    }

    long newHandle() {
        return nextHandle.getAndIncrement();
    }

    synchronized long addNode(long scene, String name, long model, long parent) {
        SceneState sceneState = scenes.get(scene);
        if (sceneState == null) {
            return 0;
        }
        long handle = newHandle();
        nodes.put(handle, new NodeState(scene, name, model));
        sceneState.nodes.add(handle);
        if (parent != 0) {
            mount(parent, handle);
        }
        return handle;
    }

    synchronized void mount(long parent, long child) {
        NodeState parentState = nodes.get(parent);
        NodeState childState = nodes.get(child);
        if (parentState == null || childState == null) {
            return;
        }
        NodeState oldParent = nodes.get(childState.parent);
        if (oldParent != null) {
            oldParent.children.remove(child);
        }
        parentState.children.add(child);
        childState.parent = parent;
    }

    synchronized void removeNode(long node) {
        NodeState state = nodes.remove(node);
        if (state == null) {
            return;
        }
        for (Long child : new ArrayList<>(state.children)) {
            removeNode(child);
        }
        NodeState parent = nodes.get(state.parent);
        if (parent != null) {
            parent.children.remove(node);
        }
        SceneState scene = scenes.get(state.scene);
        if (scene != null) {
            scene.nodes.remove(node);
        }
    }

    synchronized long pick(long renderer, long x, long y, long scene) {
        RendererState rendererState = renderers.get(renderer);
        SceneState sceneState = scenes.get(scene);
        if (rendererState == null || sceneState == null
                || x < 0 || y < 0 || x >= rendererState.width || y >= rendererState.height) {
            return 0;
        }
        for (int i = sceneState.nodes.size() - 1; i >= 0; i--) {
            NodeState node = nodes.get(sceneState.nodes.get(i));
            if (node.model != 0 && node.active) {
                return sceneState.nodes.get(i);
            }
        }
        return 0;
    }
}
