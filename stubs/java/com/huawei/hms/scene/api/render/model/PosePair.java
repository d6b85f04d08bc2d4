// Stand-in for the HMS Scene Kit renderer API (com.huawei.hms.scene.api.render.model): a pose
// (morph target) name and its weight.
package com.huawei.hms.scene.api.render.model;

public class PosePair {
    private final String name;
    private final float weight;

    public PosePair(String name, float weight) {
        this.name = name;
        this.weight = weight;
    }

    public String getName() {
        return name;
    }

    public float getWeight() {
        return weight;
    }
}
