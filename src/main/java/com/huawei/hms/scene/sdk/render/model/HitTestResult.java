/*
 * Immutable wrapper around one Node, stored as given; getNode returns it, and null is accepted and
 * returned unchanged.
 */
package com.huawei.hms.scene.sdk.render.model;

import com.huawei.hms.scene.sdk.render.Node;

/**
 * What RenderView.hitTest found under the point: the node, or null when nothing was hit.
 */
public class HitTestResult {
    private final Node node;

    public HitTestResult(Node node) {
        this.node = node;
    }

    public Node getNode() {
        return node;
    }
}
