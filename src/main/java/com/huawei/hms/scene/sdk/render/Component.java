/*
 * Base for components bound to a Node by a long handle; a Descriptor attaches, finds or detaches
 * one component type on a given node.
 */
package com.huawei.hms.scene.sdk.render;

/**
 * Component
 *
 */
public abstract class Component {
    private final long handle;

    Component(long handle) {
        this.handle = handle;
    }

    long getHandle() {
        return handle;
    }

    /**
     * Component descriptor
     */
    public abstract static class Descriptor<T extends Component> {
        abstract T attach(Node node);

        abstract T find(Node node);

        abstract void detach(Node node);
    }
}
