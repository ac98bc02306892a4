// Stand-in for Create's FluidTransportBehaviour: the pipe behaviour that says towards which faces fluid can flow.
package com.simibubi.create.content.fluids;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public abstract class FluidTransportBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<FluidTransportBehaviour> TYPE = new BehaviourType<>("fluid_transport");

    protected FluidTransportBehaviour(SmartBlockEntity be) {
        super(be);
    }

    /** True when the pipe in {@code state} has an opening towards {@code direction}. */
    public abstract boolean canHaveFlowToward(BlockState state, Direction direction);

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }
}
