/*
 * Single-method callback interface that takes one value and returns nothing.
 */
package com.huawei.hms.scene.common.base.utils.lang.function;

/**
 * Takes one value (the node traversals hand each node to it).
 */
public interface Consumer<T> {
    void accept(T value);
}
