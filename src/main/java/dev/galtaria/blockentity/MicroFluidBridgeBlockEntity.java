/*
 * Holds one fluid tank of 1000 units for a block and exposes it only on the side the block faces,
 * or to side-less queries. Each change to the tank's contents marks the block entity dirty, and
 * the contents are saved and loaded as a nested "Buffer" compound.
 */
package dev.galtaria.blockentity;

import dev.galtaria.block.MicroFluidBridgeBlock;
import dev.galtaria.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;

public final class MicroFluidBridgeBlockEntity extends BlockEntity {

    public static final int BUFFER_CAPACITY = 1000;
    private static final String TAG_BUFFER = "Buffer";

    /**
     * Calling setChanged from onContentsChanged ensures every fill or drain gets persisted with
     * the chunk, not just changes made through this class.
     */
    private final FluidTank buffer = new FluidTank(BUFFER_CAPACITY) {
        @Override protected void onContentsChanged() { MicroFluidBridgeBlockEntity.this.setChanged(); }
    };

    public MicroFluidBridgeBlockEntity(final BlockPos pos, final BlockState state) {
        super(ModBlockEntities.MICRO_FLUID_BRIDGE.get(), pos, state);
    }

    /**
     * The tank is returned for a null side or for the side equal to FACING, and any other side
     * gets null. For example, with FACING = NORTH, queries for NORTH or null get the tank and a
     * query for EAST gets null.
     */
    public @Nullable IFluidHandler getFluidHandler(final @Nullable Direction queriedSide) {
        final Direction inward = getBlockState().getValue(MicroFluidBridgeBlock.FACING);
        if (queriedSide != null && queriedSide != inward) return null;
        return buffer;
    }

    public boolean isBufferEmpty() { return buffer.isEmpty(); }

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put(TAG_BUFFER, buffer.writeToNBT(registries, new CompoundTag()));
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A tag without the key leaves the tank empty as constructed.
        if (tag.contains(TAG_BUFFER)) buffer.readFromNBT(registries, tag.getCompound(TAG_BUFFER));
    }
}
