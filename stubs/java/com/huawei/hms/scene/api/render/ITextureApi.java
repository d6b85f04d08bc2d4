// Stand-in for the HMS Scene Kit renderer API (com.huawei.hms.scene.api.render): one texture.
package com.huawei.hms.scene.api.render;

import android.os.RemoteException;

public interface ITextureApi {
    int getTexIdGL(long texture) throws RemoteException;
}
