/*
 * Links an outward face to a fluid handler inside the microspace of the PrecisionSpaceBlockEntity
 * directly behind it, on the side opposite FACING. Every 10 server ticks, refreshLinkNow asks
 * MicrospaceManager for the boundary handler on that face and caches its cell index, tank count
 * and summed capacity. When any cached value changes, it also invalidates capabilities and syncs
 * to clients. Outside callers receive externalProxy, which resolves the handler at the cached cell
 * again on every call, so it reports zero or empty whenever nothing resolves. The cached values
 * feed the goggle tooltip, are saved with the block, and travel in update packets.
 */
package dev.galtaria.blockentity;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import dev.galtaria.block.PrecisionFluidCouplerBlock;
import dev.galtaria.compat.create.PrecisionGoggleText;
import dev.galtaria.microspace.MicrospaceManager;
import dev.galtaria.registry.ModBlockEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

public final class PrecisionFluidCouplerBlockEntity extends BlockEntity implements IHaveGoggleInformation {

    private static final String TAG_LINKED_CELL = "LinkedMicroCell";
    private static final String TAG_LINKED_TANKS = "LinkedTanks";
    private static final String TAG_LINKED_CAPACITY = "LinkedCapacity";

    /**
     * A value of -1 means unlinked, and resolveTargetInfo performs no lookup while the value is
     * negative.
     */
    private int linkedMicroCell = -1;
    private int linkedTanks;
    /**
     * A long holds the sum of int tank capacities so the total cannot overflow.
     */
    private long linkedCapacity;
    /**
     * This counter is not saved and starts at 0, so the first server tick after loading refreshes
     * the link immediately.
     */
    private int refreshTicker;

    /**
     * Every method resolves the target afresh instead of keeping a handler. On the client
     * resolution always yields null, so the proxy reports 0 tanks and accepts nothing.
     */
    private final IFluidHandler externalProxy = new IFluidHandler() {
        @Override public int getTanks() {
            final IFluidHandler target = resolveTarget();
            return target == null ? 0 : target.getTanks();
        }
        @Override public FluidStack getFluidInTank(final int tank) {
            final IFluidHandler target = resolveTarget();
            // Tank indices are checked against the live target, because its tank count can differ
            // from the cached linkedTanks.
            return target != null && tank >= 0 && tank < target.getTanks()
                    ? target.getFluidInTank(tank) : FluidStack.EMPTY;
        }
        @Override public int getTankCapacity(final int tank) {
            final IFluidHandler target = resolveTarget();
            return target != null && tank >= 0 && tank < target.getTanks()
                    ? target.getTankCapacity(tank) : 0;
        }
        @Override public boolean isFluidValid(final int tank, final FluidStack stack) {
            final IFluidHandler target = resolveTarget();
            return target != null && tank >= 0 && tank < target.getTanks()
                    && target.isFluidValid(tank, stack);
        }
        @Override public int fill(final FluidStack resource, final FluidAction action) {
            final IFluidHandler target = resolveTarget();
            // Null or empty resources are answered with 0 without ever reaching the target.
            return target == null || resource == null || resource.isEmpty() ? 0
                    : target.fill(resource, action);
        }
        @Override public FluidStack drain(final FluidStack resource, final FluidAction action) {
            final IFluidHandler target = resolveTarget();
            return target == null || resource == null || resource.isEmpty() ? FluidStack.EMPTY
                    : target.drain(resource, action);
        }
        @Override public FluidStack drain(final int maxDrain, final FluidAction action) {
            final IFluidHandler target = resolveTarget();
            return target == null || maxDrain <= 0 ? FluidStack.EMPTY
                    : target.drain(maxDrain, action);
        }
    };

    public PrecisionFluidCouplerBlockEntity(final BlockPos pos, final BlockState state) {
        super(ModBlockEntities.PRECISION_FLUID_COUPLER.get(), pos, state);
    }

    /**
     * Every side except the one facing the host, null included, gets the proxy. For example, with
     * FACING = UP the host is below, so a DOWN query gets null.
     */
    public @Nullable IFluidHandler getFluidHandler(final @Nullable Direction queriedSide) {
        final Direction outward = getBlockState().getValue(PrecisionFluidCouplerBlock.FACING);
        final Direction inward = outward.getOpposite();
        if (queriedSide == inward) return null;
        return externalProxy;
    }

    private @Nullable PrecisionSpaceBlockEntity findHost() {
        if (level == null) return null;
        final Direction outward = getBlockState().getValue(PrecisionFluidCouplerBlock.FACING);
        final BlockPos hostPos = worldPosition.relative(outward.getOpposite());
        // Checking that the chunk is loaded keeps the lookup from reaching into an unloaded chunk.
        if (!level.isLoaded(hostPos)) return null;
        final BlockEntity be = level.getBlockEntity(hostPos);
        if (!(be instanceof PrecisionSpaceBlockEntity host)) return null;
        return host;
    }

    @Nullable
    private MicrospaceManager.BoundaryFluidHandlerTarget resolveTargetInfo() {
        if (level == null || level.isClientSide || linkedMicroCell < 0) return null;
        final PrecisionSpaceBlockEntity host = findHost();
        if (host == null) return null;
        final Direction hostToCoupler = getBlockState().getValue(PrecisionFluidCouplerBlock.FACING);
        // This looks up the handler by the cached cell, whereas refreshLinkNow searches the face
        // without a cell.
        return MicrospaceManager.findBoundaryFluidHandlerAtCell(host, hostToCoupler, linkedMicroCell);
    }

    private @Nullable IFluidHandler resolveTarget() {
        final MicrospaceManager.BoundaryFluidHandlerTarget target = resolveTargetInfo();
        return target == null ? null : target.handler();
    }

    public static void serverTick(final Level level, final BlockPos pos, final BlockState state,
                                  final PrecisionFluidCouplerBlockEntity coupler) {
        if (level.isClientSide) return;
        // The post-increment refreshes on counts 0, 10, 20 and so on.
        if (coupler.refreshTicker++ % 10 == 0) {
            coupler.refreshLinkNow();
        }
    }

    public void refreshLinkNow() {
        if (level == null || level.isClientSide) return;

        // These defaults mean a missing host or target clears the link.
        int newCell = -1;
        int newTanks = 0;
        long newCapacity = 0L;

        final PrecisionSpaceBlockEntity host = findHost();
        if (host != null) {
            final Direction face = getBlockState().getValue(PrecisionFluidCouplerBlock.FACING);
            final MicrospaceManager.BoundaryFluidHandlerTarget target =
                    MicrospaceManager.findBoundaryFluidHandler(host, face);
            if (target != null) {
                newCell = target.microCell();
                final IFluidHandler handler = target.handler();
                newTanks = handler.getTanks();
                for (int tank = 0; tank < newTanks; tank++) {
                    // Negative capacities count as zero; for example, tanks of 4000 and 8000 sum
                    // to 12000.
                    newCapacity += Math.max(0, handler.getTankCapacity(tank));
                }
            }
        }

        // An unchanged link causes no dirty marking, no capability invalidation and no client
        // packet.
        if (newCell == linkedMicroCell && newTanks == linkedTanks && newCapacity == linkedCapacity) {
            return;
        }

        linkedMicroCell = newCell;
        linkedTanks = newTanks;
        linkedCapacity = newCapacity;
        setChanged();
        // Invalidating capabilities makes neighbours re-query getFluidHandler, and the block
        // update carries the new cached values to clients for the tooltip.
        level.invalidateCapabilities(worldPosition);
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    public int getLinkedMicroCell() { return linkedMicroCell; }
    public int getLinkedTanks() { return linkedTanks; }
    public long getLinkedCapacity() { return linkedCapacity; }

    @Override
    public boolean addToGoggleTooltip(final List<Component> tooltip, final boolean isPlayerSneaking) {
        PrecisionGoggleText.title(tooltip, "goggles.galtaria.fluid.title");
        // The link counts as connected only with both a valid cell and at least one tank.
        final boolean connected = linkedMicroCell >= 0 && linkedTanks > 0;
        PrecisionGoggleText.line(tooltip, "goggles.galtaria.generic.connection",
                PrecisionGoggleText.connected(connected));
        PrecisionGoggleText.line(tooltip, "goggles.galtaria.generic.micro_cell",
                PrecisionGoggleText.cell(linkedMicroCell));
        if (connected) {
            PrecisionGoggleText.line(tooltip, "goggles.galtaria.fluid.capacity",
                    PrecisionGoggleText.number(linkedCapacity));
            if (isPlayerSneaking) {
                PrecisionGoggleText.line(tooltip, "goggles.galtaria.fluid.tanks",
                        PrecisionGoggleText.number(linkedTanks));
            }
        }
        // Returning true shows the tooltip even when the coupler is unconnected.
        return true;
    }

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt(TAG_LINKED_CELL, linkedMicroCell);
        tag.putInt(TAG_LINKED_TANKS, linkedTanks);
        tag.putLong(TAG_LINKED_CAPACITY, linkedCapacity);
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key restores -1 rather than getInt's default of 0, which would look like a
        // link to cell 0.
        linkedMicroCell = tag.contains(TAG_LINKED_CELL) ? tag.getInt(TAG_LINKED_CELL) : -1;
        linkedTanks = Math.max(0, tag.getInt(TAG_LINKED_TANKS));
        linkedCapacity = Math.max(0L, tag.getLong(TAG_LINKED_CAPACITY));
    }

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override public CompoundTag getUpdateTag(final HolderLookup.Provider provider) {
        // The full saved data is sent, so the client receives the linked fields the tooltip reads.
        return saveWithoutMetadata(provider);
    }
}
