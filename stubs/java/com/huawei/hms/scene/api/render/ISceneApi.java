// Stand-in for the HMS Scene Kit renderer API (com.huawei.hms.scene.api.render): a scene's nodes and
// environment. The first argument is always the scene handle.
package com.huawei.hms.scene.api.render;

import android.os.RemoteException;

import com.huawei.hms.scene.api.render.model.PosePair;
import com.huawei.hms.scene.math.Vector4;

import java.util.List;

public interface ISceneApi {
    void clearDiffuseEnvTexture(long scene) throws RemoteException;

    void clearSkyBoxTexture(long scene) throws RemoteException;

    void clearSpecularEnvTexture(long scene) throws RemoteException;

    long createNode(long scene, String name) throws RemoteException;

    long createNodeFromModel(long scene, long model) throws RemoteException;

    void destroyNode(long scene, long node) throws RemoteException;

    long findNodeByHandle(long scene, long handle) throws RemoteException;

    long getActiveCameraNode(long scene) throws RemoteException;

    long[] getLightNodes(long scene) throws RemoteException;

    List<PosePair> getPoseInfo(long scene, long node) throws RemoteException;

    boolean hasPose(long scene, long node) throws RemoteException;

    void setBackground(long scene, long texture) throws RemoteException;

    void setBackgroundTransform(long scene, Vector4 transform) throws RemoteException;

    void setDiffuseEnvTexture(long scene, long texture) throws RemoteException;

    void setMirror(long scene, boolean mirror) throws RemoteException;

    void setPoseWeights(long scene, long node, List<PosePair> weights) throws RemoteException;

    void setSHCoefficients(long scene, float[] coefficients) throws RemoteException;

    void setSkyBoxTexture(long scene, long texture) throws RemoteException;

    void setSpecularEnvTexture(long scene, long texture) throws RemoteException;

    long createNodeFromModelAndMount(long scene, long model, long parent) throws RemoteException;
}
