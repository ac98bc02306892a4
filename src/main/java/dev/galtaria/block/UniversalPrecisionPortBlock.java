/*
 * Acts as a Create kinetic pillar whose block state also carries a facing, a mode and a redstone
 * power level. In KINETIC mode it offers shafts along the facing axis, and in REDSTONE mode it
 * emits POWER. AXIS is kept equal to the facing's axis on placement and rotation. A sneaking click
 * cycles the mode, calling the block entity before and after the state change. After a sub-level
 * move the new position is refreshed for its block entity, capabilities and neighbours.
 */
package dev.galtaria.block;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import dev.galtaria.blockentity.UniversalPrecisionPortBlockEntity;
import dev.galtaria.registry.ModBlockEntities;
import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

public final class UniversalPrecisionPortBlock
        extends RotatedPillarKineticBlock
        implements IBE<UniversalPrecisionPortBlockEntity>, IWrenchable, BlockSubLevelAssemblyListener {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * Selects which behaviour is active: shaft connections in KINETIC, signal output in REDSTONE.
     */
    public static final EnumProperty<PrecisionPortMode> MODE = EnumProperty.create("mode", PrecisionPortMode.class);
    /**
     * Signal strength sent out in REDSTONE mode; it is reset to 0 whenever the mode changes.
     */
    public static final IntegerProperty POWER = BlockStateProperties.POWER;

    public UniversalPrecisionPortBlock(Properties properties) {
        super(properties);
        // AXIS Z matches the default NORTH facing.
        this.registerDefaultState(
                this.stateDefinition.any()
                        .setValue(AXIS, Direction.Axis.Z)
                        .setValue(FACING, Direction.NORTH)
                        .setValue(MODE, PrecisionPortMode.KINETIC)
                        .setValue(POWER, 0)
        );
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING, MODE, POWER);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos target = context.getClickedPos();
        // The support is the block that was clicked on, one step opposite the clicked face.
        BlockPos support = target.relative(context.getClickedFace().getOpposite());

        Direction facing;
        // Next to a precision space, the port faces along the clicked face, pointing away from the
        // support; clicking the east face gives EAST. Otherwise it faces the player, so looking
        // north places it facing SOUTH.
        if (context.getLevel().getBlockState(target).getBlock() instanceof PrecisionSpaceBlock
                || context.getLevel().getBlockState(support).getBlock() instanceof PrecisionSpaceBlock) {
            facing = context.getClickedFace();
        } else {
            facing = context.getNearestLookingDirection().getOpposite();
        }

        return this.defaultBlockState()
                .setValue(FACING, facing)
                .setValue(AXIS, facing.getAxis());
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // Shafts attach only in KINETIC mode, at both ends along the facing axis.
        return state.getValue(MODE) == PrecisionPortMode.KINETIC
                && face.getAxis() == state.getValue(FACING).getAxis();
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(FACING).getAxis();
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // AXIS is reset from the rotated facing, so the two properties never disagree.
        Direction facing = rotation.rotate(state.getValue(FACING));
        return super.rotate(state, rotation)
                .setValue(FACING, facing)
                .setValue(AXIS, facing.getAxis());
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into the rotation that the mirror applies to the current facing.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockState getRotatedBlockState(BlockState originalState, Direction targetedFace) {
        // Returning the state unchanged means a wrench never rotates the port.
        return originalState;
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hitResult
    ) {
        // Only a sneaking click changes the mode; other clicks pass.
        if (!player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }

        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        PrecisionPortMode oldMode = state.getValue(MODE);
        PrecisionPortMode newMode = oldMode.next();

        // The block entity is fetched before setBlock, so it can prepare while the old mode is
        // still set.
        UniversalPrecisionPortBlockEntity port =
                level.getBlockEntity(pos) instanceof UniversalPrecisionPortBlockEntity found
                ? found
                : null;

        if (port != null) {
            port.prepareModeChange(oldMode, newMode);
        }

        // POWER is cleared, so no signal strength from before carries into the new mode.
        BlockState newState = state
                .setValue(MODE, newMode)
                .setValue(POWER, 0);

        level.setBlock(pos, newState, Block.UPDATE_ALL);

        // The block entity is fetched again after setBlock to finish the change on whatever entity
        // is now present.
        if (level.getBlockEntity(pos) instanceof UniversalPrecisionPortBlockEntity updated) {
            updated.finishModeChange(oldMode, newMode);
        }

        // The mode is shown by its enum constant name in the action bar.
        player.displayClientMessage(Component.literal("Precision Port: " + newMode.name()), true);
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean isSignalSource(BlockState state) {
        return state.getValue(MODE) == PrecisionPortMode.REDSTONE;
    }

    @Override
    public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        return state.getValue(MODE) == PrecisionPortMode.REDSTONE
                ? state.getValue(POWER)
                : 0;
    }

    @Override
    public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        if (state.getValue(MODE) != PrecisionPortMode.REDSTONE) {
            return 0;
        }

        // Strong power goes out on the facing side only, while the weak signal from getSignal goes
        // to every side.
        return side == state.getValue(FACING)
                ? state.getValue(POWER)
                : 0;
    }

    @Override
    public boolean canConnectRedstone(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        return state.getValue(MODE) == PrecisionPortMode.REDSTONE;
    }

    @Override
    public Class<UniversalPrecisionPortBlockEntity> getBlockEntityClass() {
        return UniversalPrecisionPortBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends UniversalPrecisionPortBlockEntity> getBlockEntityType() {
        return ModBlockEntities.UNIVERSAL_PRECISION_PORT.get();
    }

    @Override
    public void afterMove(
            ServerLevel originLevel,
            ServerLevel resultingLevel,
            BlockState newState,
            BlockPos oldPos,
            BlockPos newPos
    ) {
        // Capabilities at the new position are invalidated, so cached lookups are rebuilt for the
        // moved port before it refreshes and its neighbours are updated.
        resultingLevel.invalidateCapabilities(newPos);

        if (resultingLevel.getBlockEntity(newPos) instanceof UniversalPrecisionPortBlockEntity port) {
            port.refreshAllNow();
        }

        resultingLevel.updateNeighborsAt(newPos, newState.getBlock());
    }
}
