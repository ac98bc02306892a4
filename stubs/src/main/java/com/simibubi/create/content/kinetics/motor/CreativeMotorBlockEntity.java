// Stand-in for Create's creative motor block entity: generates the speed set in its generatedSpeed setting.
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CreativeMotorBlockEntity extends GeneratingKineticBlockEntity {
    public static final int DEFAULT_SPEED = 16;
    /**
     * Create takes the top motor speed from its server config; here it is fixed.
     */
    public static final int MAX_SPEED = 256;
    /** Capacity added per unit of generated speed. */
    public static final float CAPACITY_PER_SPEED = 64;

    public ScrollValueBehaviour generatedSpeed;

    public CreativeMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        generatedSpeed = new ScrollValueBehaviour(this).between(-MAX_SPEED, MAX_SPEED);
        generatedSpeed.setValue(DEFAULT_SPEED);
        generatedSpeed.withCallback(value -> updateGeneratedRotation());
        behaviours.add(generatedSpeed);
    }

    /** The set speed, signed along the axis: a motor facing a negative direction turns the other way. */
    @Override
    public float getGeneratedSpeed() {
        BlockState state = getBlockState();
        if (generatedSpeed == null || !(state.getBlock() instanceof CreativeMotorBlock)) {
            return 0;
        }
        Direction facing = state.getValue(CreativeMotorBlock.FACING);
        int value = generatedSpeed.getValue();
        return facing.getAxisDirection() == Direction.AxisDirection.POSITIVE ? value : -value;
    }

    @Override
    public float calculateAddedStressCapacity() {
        // Create looks capacity up per block in its stress values; this stub returns a fixed 64.
        lastCapacityProvided = CAPACITY_PER_SPEED;
        return CAPACITY_PER_SPEED;
    }
}
