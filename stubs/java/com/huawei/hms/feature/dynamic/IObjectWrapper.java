// Stand-in for HMS dynamic loading (com.huawei.hms.feature.dynamic): an object handed across to a
// dynamic module.
package com.huawei.hms.feature.dynamic;

public interface IObjectWrapper {
}
