// Stand-in for the HMS Scene Kit renderer API (com.huawei.hms.scene.api.render, the HMS Core
// module's AIDL interface): makes the api objects the SDK calls.
package com.huawei.hms.scene.api.render;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IRenderApiCreator extends IInterface {
    IAnalyticsApi createAnalyticsApi() throws RemoteException;

    INodeApi createNodeApi() throws RemoteException;

    IKitApi createKitApi() throws RemoteException;

    IRendererApi createRendererApi() throws RemoteException;

    ISceneApi createSceneApi() throws RemoteException;

    ITextureApi createTextureApi() throws RemoteException;

    /** The binder side; here the creator always lives in this process. */
    abstract class Stub extends Binder implements IRenderApiCreator {
        public static IRenderApiCreator asInterface(IBinder binder) {
            // Only a binder that is itself a creator is returned, and any other binder gives null.
            // A generated AIDL Stub instead looks up the local interface by its descriptor and
            // wraps a binder from another process in a Proxy that calls across to it.
            return binder instanceof IRenderApiCreator ? (IRenderApiCreator) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
