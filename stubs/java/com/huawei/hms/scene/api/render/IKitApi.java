// Stand-in for the HMS Scene Kit renderer API (com.huawei.hms.scene.api.render): kits, renderers, scenes.
package com.huawei.hms.scene.api.render;

import android.os.RemoteException;

import com.huawei.hms.feature.dynamic.IObjectWrapper;

public interface IKitApi {
    long createKit(int graphicsBackend) throws RemoteException;

    long createRenderer(long kit, IObjectWrapper surface, int width, int height) throws RemoteException;

    long createScene(long kit) throws RemoteException;

    void destroyRenderer(long kit, long renderer) throws RemoteException;

    void destroyScene(long kit, long scene) throws RemoteException;
}
