// Stand-in for the HMS Scene Kit renderer API's scene side (com.huawei.hms.scene.api.impl.render.defaults):
// each scene's nodes, textures (background, sky box, environment maps), poses and settings as given.
// No camera or light is ever given to it, so it has none.
package com.huawei.hms.scene.api.impl.render.defaults;

import com.huawei.hms.scene.api.render.ISceneApi;
import com.huawei.hms.scene.api.render.model.PosePair;
import com.huawei.hms.scene.math.Vector4;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DefaultSceneApi implements ISceneApi {
    private final StandInRenderer renderer = StandInRenderer.INSTANCE;

    private void setTexture(long scene, String slot, Long texture) {
        synchronized (renderer) {
            StandInRenderer.SceneState state = renderer.scenes.get(scene);
            if (state == null) {
                return;
            }
            if (texture == null) {
                state.textures.remove(slot);
            } else {
                state.textures.put(slot, texture);
            }
        }
    }

    @Override
    public void clearDiffuseEnvTexture(long scene) {
        setTexture(scene, "diffuse", null);
    }

    @Override
    public void clearSkyBoxTexture(long scene) {
        setTexture(scene, "skybox", null);
    }

    @Override
    public void clearSpecularEnvTexture(long scene) {
        setTexture(scene, "specular", null);
    }

    @Override
    public long createNode(long scene, String name) {
        return renderer.addNode(scene, name, 0, 0);
    }

    /**
     * The node keeps only the model handle, with an empty name and no children, whereas Scene Kit
     * builds the model's node tree.
     */
    @Override
    public long createNodeFromModel(long scene, long model) {
        return renderer.addNode(scene, "", model, 0);
    }

    @Override
    public void destroyNode(long scene, long node) {
        renderer.removeNode(node);
    }

    @Override
    public long findNodeByHandle(long scene, long handle) {
        synchronized (renderer) {
            StandInRenderer.NodeState state = renderer.nodes.get(handle);
            return state != null && state.scene == scene ? handle : 0;
        }
    }

    @Override
    public long getActiveCameraNode(long scene) {
        return 0;
    }

    @Override
    public long[] getLightNodes(long scene) {
        return new long[0];
    }

    @Override
    public List<PosePair> getPoseInfo(long scene, long node) {
        List<PosePair> poses = new ArrayList<>();
        synchronized (renderer) {
            StandInRenderer.NodeState state = renderer.nodes.get(node);
            if (state != null) {
                for (Map.Entry<String, Float> pose : state.poses.entrySet()) {
                    poses.add(new PosePair(pose.getKey(), pose.getValue()));
                }
            }
        }
        return poses;
    }

    @Override
    public boolean hasPose(long scene, long node) {
        synchronized (renderer) {
            StandInRenderer.NodeState state = renderer.nodes.get(node);
            return state != null && !state.poses.isEmpty();
        }
    }

    @Override
    public void setBackground(long scene, long texture) {
        setTexture(scene, "background", texture);
    }

    @Override
    public void setBackgroundTransform(long scene, Vector4 transform) {
        synchronized (renderer) {
            StandInRenderer.SceneState state = renderer.scenes.get(scene);
            if (state != null) {
                state.backgroundTransform = transform;
            }
        }
    }

    @Override
    public void setDiffuseEnvTexture(long scene, long texture) {
        setTexture(scene, "diffuse", texture);
    }

    @Override
    public void setMirror(long scene, boolean mirror) {
        synchronized (renderer) {
            StandInRenderer.SceneState state = renderer.scenes.get(scene);
            if (state != null) {
                state.mirror = mirror;
            }
        }
    }

    @Override
    public void setPoseWeights(long scene, long node, List<PosePair> weights) {
        synchronized (renderer) {
            StandInRenderer.NodeState state = renderer.nodes.get(node);
            if (state != null) {
                for (PosePair pose : weights) {
                    state.poses.put(pose.getName(), pose.getWeight());
                }
            }
        }
    }

    @Override
    public void setSHCoefficients(long scene, float[] coefficients) {
        synchronized (renderer) {
            StandInRenderer.SceneState state = renderer.scenes.get(scene);
            if (state != null) {
                state.shCoefficients = coefficients == null ? null : coefficients.clone();
            }
        }
    }

    @Override
    public void setSkyBoxTexture(long scene, long texture) {
        setTexture(scene, "skybox", texture);
    }

    @Override
    public void setSpecularEnvTexture(long scene, long texture) {
        setTexture(scene, "specular", texture);
    }

    @Override
    public long createNodeFromModelAndMount(long scene, long model, long parent) {
        return renderer.addNode(scene, "", model, parent);
    }
}
