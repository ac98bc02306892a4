// Stand-in for Create's BehaviourType: key of a block-entity behaviour kind.
package com.simibubi.create.foundation.blockEntity.behaviour;

public final class BehaviourType<T extends BlockEntityBehaviour> {
    private final String name;

    public BehaviourType(String name) {
        this.name = name;
    }

    public BehaviourType() {
        this("");
    }

    @Override
    public String toString() {
        return "BehaviourType(" + name + ")";
    }
}
