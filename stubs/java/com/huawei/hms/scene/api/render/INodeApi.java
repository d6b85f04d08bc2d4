// Stand-in for the HMS Scene Kit renderer API (com.huawei.hms.scene.api.render): one node.
package com.huawei.hms.scene.api.render;

import android.os.RemoteException;

import com.huawei.hms.scene.math.Box;

public interface INodeApi {
    void addChild(long node, long child) throws RemoteException;

    Box getBoundingBox(long node) throws RemoteException;

    long[] getChildren(long node) throws RemoteException;

    long getHandle(long node) throws RemoteException;

    String getName(long node) throws RemoteException;

    long getParent(long node) throws RemoteException;

    boolean isActive(long node) throws RemoteException;

    void setActive(long node, boolean active) throws RemoteException;
}
