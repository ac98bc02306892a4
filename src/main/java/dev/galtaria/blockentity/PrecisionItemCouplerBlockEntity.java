/*
 * Lets item pipes outside reach an item handler inside a microspace, through a proxy on this
 * coupler that is linked to one micro cell of the host PrecisionSpaceBlockEntity, which is the
 * block on the side opposite FACING. serverTick calls refreshLinkNow every tenth tick.
 * refreshLinkNow asks MicrospaceManager.findBoundaryItemHandler which cell serves this face,
 * stores that cell and its slot count, and sends both to clients. Every call on the proxy looks up
 * the handler again through findBoundaryItemHandlerAtCell using the stored cell, so the handler
 * object is never cached. On the client the lookup always returns null, so there the proxy acts as
 * an empty handler with zero slots.
 */
package dev.galtaria.blockentity;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import dev.galtaria.block.PrecisionItemCouplerBlock;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Item coupler for one host boundary face.
 * <p>
 * Exterior sides expose the item handler found at the linked micro cell of
 * the host boundary, while the host-facing side exposes no item handler.
 */
public final class PrecisionItemCouplerBlockEntity extends BlockEntity implements IHaveGoggleInformation {

    /**
     * Keys for the two persisted fields; the same tag also travels to clients through
     * getUpdateTag.
     */
    private static final String TAG_LINKED_CELL = "LinkedMicroCell";
    private static final String TAG_LINKED_SLOTS = "LinkedSlots";

    /**
     * -1 means unlinked; resolveTargetInfo returns null while this is negative, so every proxy
     * method then takes its empty branch.
     */
    private int linkedMicroCell = -1;
    /**
     * Slot count as it was at the last refresh, used only for the tooltip and for change
     * detection; the proxy always checks against the live count.
     */
    private int linkedSlots;
    /**
     * Post-incremented, so the first server tick (value 0) refreshes at once, then ticks 10, 20
     * and so on.
     */
    private int refreshTicker;

    /** Capability proxy that resolves the current host boundary target per operation. */
    private final IItemHandler externalProxy = new IItemHandler() {
        @Override
        public int getSlots() {
            IItemHandler target = resolveTarget();
            return target == null ? 0 : target.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            IItemHandler target = resolveTarget();
            // Bounds are checked against the target's current getSlots rather than linkedSlots,
            // which can be up to ten ticks stale.
            if (target == null || slot < 0 || slot >= target.getSlots()) {
                return ItemStack.EMPTY;
            }
            return target.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            IItemHandler target = resolveTarget();
            if (target == null || slot < 0 || slot >= target.getSlots()) {
                // Returning the whole input stack as the remainder reports that nothing was
                // inserted.
                return stack;
            }
            return target.insertItem(slot, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            IItemHandler target = resolveTarget();
            // A non-positive amount is answered here and never reaches the target handler.
            if (target == null || slot < 0 || slot >= target.getSlots() || amount <= 0) {
                return ItemStack.EMPTY;
            }
            return target.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            IItemHandler target = resolveTarget();
            if (target == null || slot < 0 || slot >= target.getSlots()) {
                return 0;
            }
            return target.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            IItemHandler target = resolveTarget();
            return target != null && slot >= 0 && slot < target.getSlots() && target.isItemValid(slot, stack);
        }
    };

    public PrecisionItemCouplerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PRECISION_ITEM_COUPLER.get(), pos, state);
    }

    /**
     * Only the side facing the host gets null; every other side, and a null side query, gets the
     * proxy. Example: with FACING north the host lies south, so a SOUTH query returns null.
     */
    @Nullable
    public IItemHandler getItemHandler(@Nullable Direction queriedSide) {
        Direction outward = getBlockState().getValue(PrecisionItemCouplerBlock.FACING);
        Direction inward = outward.getOpposite();
        if (queriedSide == inward) {
            return null;
        }
        return externalProxy;
    }

    @Nullable
    private PrecisionSpaceBlockEntity findHost() {
        // Returns null when there is no level, when the host chunk is not loaded (it is not loaded
        // on demand), or when the block there is not a PrecisionSpaceBlockEntity.
        if (level == null) {
            return null;
        }
        Direction outward = getBlockState().getValue(PrecisionItemCouplerBlock.FACING);
        BlockPos hostPos = worldPosition.relative(outward.getOpposite());
        if (!level.isLoaded(hostPos)) {
            return null;
        }
        BlockEntity be = level.getBlockEntity(hostPos);
        return be instanceof PrecisionSpaceBlockEntity host ? host : null;
    }

    @Nullable
    private MicrospaceManager.BoundaryItemHandlerTarget resolveTargetInfo() {
        if (level == null || level.isClientSide || linkedMicroCell < 0) {
            return null;
        }
        PrecisionSpaceBlockEntity host = findHost();
        if (host == null) {
            return null;
        }
        // FACING points from host to coupler, which is the boundary face passed to the manager.
        Direction hostToCoupler = getBlockState().getValue(PrecisionItemCouplerBlock.FACING);
        return MicrospaceManager.findBoundaryItemHandlerAtCell(host, hostToCoupler, linkedMicroCell);
    }

    @Nullable
    private IItemHandler resolveTarget() {
        MicrospaceManager.BoundaryItemHandlerTarget target = resolveTargetInfo();
        return target == null ? null : target.handler();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, PrecisionItemCouplerBlockEntity coupler) {
        if (level.isClientSide) {
            return;
        }
        if ((coupler.refreshTicker++ % 10) == 0) {
            coupler.refreshLinkNow();
        }
    }

    public void refreshLinkNow() {
        if (level == null || level.isClientSide) {
            return;
        }
        // These defaults stand for "unlinked" when there is no host or no handler on that face.
        int newCell = -1;
        int newSlots = 0;
        PrecisionSpaceBlockEntity host = findHost();
        if (host != null) {
            Direction face = getBlockState().getValue(PrecisionItemCouplerBlock.FACING);
            MicrospaceManager.BoundaryItemHandlerTarget target = MicrospaceManager.findBoundaryItemHandler(host, face);
            if (target != null) {
                newCell = target.microCell();
                newSlots = target.handler().getSlots();
            }
        }

        // If nothing changed, the tick ends here, so no save mark and no block update are issued
        // every ten ticks.
        if (newCell == linkedMicroCell && newSlots == linkedSlots) {
            return;
        }
        linkedMicroCell = newCell;
        linkedSlots = newSlots;
        setChanged();
        // UPDATE_CLIENTS sends getUpdatePacket, which carries the cell and the slot count that the
        // goggle tooltip reads on the client.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    public int getLinkedMicroCell() {
        return linkedMicroCell;
    }

    public int getLinkedSlots() {
        return linkedSlots;
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        PrecisionGoggleText.title(tooltip, "goggles.galtaria.item.title");
        // Both a cell and at least one slot are needed; a linked handler with zero slots shows as
        // disconnected and has no slots line.
        boolean connected = linkedMicroCell >= 0 && linkedSlots > 0;
        PrecisionGoggleText.line(tooltip, "goggles.galtaria.generic.connection",
                PrecisionGoggleText.connected(connected));
        PrecisionGoggleText.line(tooltip, "goggles.galtaria.generic.micro_cell",
                PrecisionGoggleText.cell(linkedMicroCell));
        if (connected) {
            PrecisionGoggleText.line(tooltip, "goggles.galtaria.item.slots",
                    PrecisionGoggleText.number(linkedSlots));
        }
        return true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putInt(TAG_LINKED_CELL, linkedMicroCell);
        tag.putInt(TAG_LINKED_SLOTS, linkedSlots);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // A missing key yields -1 rather than getInt's 0, which would read as a link to cell 0.
        linkedMicroCell = tag.contains(TAG_LINKED_CELL) ? tag.getInt(TAG_LINKED_CELL) : -1;
        // A missing key yields 0, and a negative saved value is raised to 0.
        linkedSlots = Math.max(0, tag.getInt(TAG_LINKED_SLOTS));
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from getUpdateTag, so clients receive the full saved state.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        return saveWithoutMetadata(provider);
    }
}
