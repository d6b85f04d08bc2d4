// Stand-in for HMS dynamic loading (com.huawei.hms.feature.dynamic): wraps an object (a Surface) for
// a dynamic module, which here runs in this process and keeps it.
package com.huawei.hms.feature.dynamic;

public final class ObjectWrapper implements IObjectWrapper {
    private final Object object;

    private ObjectWrapper(Object object) {
        this.object = object;
    }

    public static IObjectWrapper wrap(Object object) {
        return new ObjectWrapper(object);
    }
}
