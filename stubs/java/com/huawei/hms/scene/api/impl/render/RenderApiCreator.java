// Stand-in for the HMS Core Scene Kit module's RenderApiCreator
// (com.huawei.hms.scene.api.impl.render), which the SDK loads by name: it hands out the api objects
// of the stand-in renderer (the defaults package), which draws nothing, so the app id and backend it
// is made with change nothing.
package com.huawei.hms.scene.api.impl.render;

import android.content.Context;
import android.os.Bundle;

import com.huawei.hms.scene.api.impl.render.defaults.DefaultAnalyticsApi;
import com.huawei.hms.scene.api.impl.render.defaults.DefaultKitApi;
import com.huawei.hms.scene.api.impl.render.defaults.DefaultNodeApi;
import com.huawei.hms.scene.api.impl.render.defaults.DefaultRendererApi;
import com.huawei.hms.scene.api.impl.render.defaults.DefaultSceneApi;
import com.huawei.hms.scene.api.impl.render.defaults.DefaultTextureApi;
import com.huawei.hms.scene.api.render.IAnalyticsApi;
import com.huawei.hms.scene.api.render.IKitApi;
import com.huawei.hms.scene.api.render.INodeApi;
import com.huawei.hms.scene.api.render.IRenderApiCreator;
import com.huawei.hms.scene.api.render.IRendererApi;
import com.huawei.hms.scene.api.render.ISceneApi;
import com.huawei.hms.scene.api.render.ITextureApi;

public class RenderApiCreator extends IRenderApiCreator.Stub {
    public RenderApiCreator(Context appContext, Context moduleContext, Bundle args) {
    }

    @Override
    public IAnalyticsApi createAnalyticsApi() {
        return new DefaultAnalyticsApi();
    }

    @Override
    public INodeApi createNodeApi() {
        return new DefaultNodeApi();
    }

    @Override
    public IKitApi createKitApi() {
        return new DefaultKitApi();
    }

    @Override
    public IRendererApi createRendererApi() {
        return new DefaultRendererApi();
    }

    @Override
    public ISceneApi createSceneApi() {
        return new DefaultSceneApi();
    }

    @Override
    public ITextureApi createTextureApi() {
        return new DefaultTextureApi();
    }
}
