// Stand-in for the HMS Scene Kit renderer API (com.huawei.hms.scene.api.render): one renderer.
package com.huawei.hms.scene.api.render;

import android.os.RemoteException;

import com.huawei.hms.feature.dynamic.IObjectWrapper;
import com.huawei.hms.scene.math.Vector4;

public interface IRendererApi {
    long pick(long renderer, long x, long y, long scene) throws RemoteException;

    void setDefaultBackgroundColor(long renderer) throws RemoteException;

    void renderOneFrame(long renderer, long scene) throws RemoteException;

    void resize(long renderer, IObjectWrapper surface, int width, int height) throws RemoteException;

    void setBackgroundColor(long renderer, Vector4 color) throws RemoteException;
}
