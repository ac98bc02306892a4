/*
 * Hosts a grid of tiny blocks inside one invisible block, whose per-cell states and backend live
 * in PrecisionSpaceBlockEntity. Clicks are ray-cast into the grid through MicroRaycaster, and the
 * resulting cell, face and hit location are handed to MicrospaceManager to place, use, wrench or
 * break the tiny block there. Sneaking with the engineering tool packs the whole space into an
 * item, while a plain break drops either such an item or one item per occupied cell. The block
 * entity's pickup and sub-level-move flags are shared with onRemove, so the steps that set them
 * must run before the host block is removed.
 */
package dev.galtaria.block;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.WrenchItem;

import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;
import dev.galtaria.interaction.MicroHit;
import dev.galtaria.interaction.MicroPos;
import dev.galtaria.interaction.MicroRaycaster;
import dev.galtaria.microspace.MicrospaceManager;
import dev.galtaria.microspace.SableMoveRotation;
import dev.galtaria.registry.ModBlockEntities;
import dev.galtaria.registry.ModItems;
import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PrecisionSpaceBlock extends Block implements EntityBlock, BlockSubLevelAssemblyListener {
    public static final MapCodec<PrecisionSpaceBlock> CODEC = simpleCodec(PrecisionSpaceBlock::new);

    public PrecisionSpaceBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(@NotNull BlockState state) {
        // The game draws no model for the host block itself.
        return RenderShape.INVISIBLE;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new PrecisionSpaceBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            @NotNull Level level,
            @NotNull BlockState state,
            @NotNull BlockEntityType<T> type
    ) {
        // Only the precision space block entity type gets a ticker, which is why the cast inside
        // the lambda cannot fail.
        if (type != ModBlockEntities.PRECISION_SPACE.get()) {
            return null;
        }

        return (tickLevel, tickPos, tickState, blockEntity) ->
                PrecisionSpaceBlockEntity.serverTick(
                        tickLevel,
                        tickPos,
                        tickState,
                        (PrecisionSpaceBlockEntity) blockEntity
                );
    }

    @Override
    protected @NotNull ItemInteractionResult useItemOn(
            ItemStack stack,
            @NotNull BlockState state,
            @NotNull Level level,
            @NotNull BlockPos pos,
            @NotNull Player player,
            @NotNull InteractionHand hand,
            @NotNull BlockHitResult hitResult
    ) {
        // Players who may not build are refused before any tool or item is looked at.
        if (!player.mayBuild()) {
            return ItemInteractionResult.FAIL;
        }

        if (!(level.getBlockEntity(pos) instanceof PrecisionSpaceBlockEntity space)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // Without sneaking the engineering tool still reports SUCCESS, so the click is consumed
        // and none of the later item handlers run for it.
        if (stack.is(ModItems.ENGINEERING_TOOL.get())) {
            return player.isShiftKeyDown()
                    ? handlePortablePickup(level, pos, player)
                    : ItemInteractionResult.SUCCESS;
        }

        if (stack.is(ModItems.ENGINEERS_CALIPER.get())) {
            return removeMicroBlock(level, pos, player, space);
        }

        // Block items take the placement path, which first lets a targeted tiny block react to the
        // item.
        if (stack.getItem() instanceof BlockItem blockItem) {
            return handleBlockItemUse(level, pos, player, hand, hitResult, blockItem, stack);
        }

        // Null when the look ray finds no tiny block; later branches use that to choose between
        // acting and passing.
        MicroHit directHit = MicroRaycaster.raycast(level, pos, player, space);

        // A wrench goes straight to the backend's item use on the hit cell and skips the targeted
        // block's own use handlers.
        if (stack.getItem() instanceof WrenchItem) {
            if (directHit == null) {
                return ItemInteractionResult.FAIL;
            }

            // The client only predicts success; the backend is changed on the server alone.
            if (level.isClientSide) {
                return ItemInteractionResult.SUCCESS;
            }

            InteractionResult result = MicrospaceManager.useItemOnBackend(
                    space,
                    directHit.pos(),
                    directHit.face(),
                    directHit.location(),
                    player,
                    hand
            );

            return result.consumesAction()
                    ? ItemInteractionResult.SUCCESS
                    : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // The server follows the usual order: the block's use-with-item first, then its empty-hand
        // use if that passed to default, then the item's own use. FAIL or a consumed action ends
        // the chain at any stage. For example, SKIP_DEFAULT_BLOCK_INTERACTION neither consumes nor
        // equals PASS_TO_DEFAULT, so it skips the empty-hand step and goes straight to the item
        // use.
        if (directHit != null && !level.isClientSide) {
            ItemInteractionResult blockResult = MicrospaceManager.useBlockWithItem(
                    space,
                    directHit.pos(),
                    directHit.face(),
                    directHit.location(),
                    player,
                    hand
            );

            if (blockResult == ItemInteractionResult.FAIL || blockResult.consumesAction()) {
                return blockResult;
            }

            if (blockResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                InteractionResult defaultResult = MicrospaceManager.useBlockWithoutItem(
                        space,
                        directHit.pos(),
                        directHit.face(),
                        directHit.location(),
                        player
                );

                if (defaultResult == InteractionResult.FAIL) {
                    return ItemInteractionResult.FAIL;
                }

                if (defaultResult.consumesAction()) {
                    return ItemInteractionResult.SUCCESS;
                }
            }

            InteractionResult backendResult = MicrospaceManager.useItemOnBackend(
                    space,
                    directHit.pos(),
                    directHit.face(),
                    directHit.location(),
                    player,
                    hand
            );

            if (backendResult == InteractionResult.FAIL) {
                return ItemInteractionResult.FAIL;
            }

            return backendResult.consumesAction()
                    ? ItemInteractionResult.SUCCESS
                    : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // On the client a hit is predicted as SUCCESS; without a hit the default interaction runs
        // on either side.
        return directHit != null && level.isClientSide
                ? ItemInteractionResult.SUCCESS
                : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    public ItemInteractionResult handleBlockItemUse(
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hitResult,
            BlockItem blockItem,
            ItemStack stack
    ) {
        if (!player.mayBuild()) {
            return ItemInteractionResult.FAIL;
        }

        // A precision space cannot be placed inside another one.
        if (blockItem.getBlock() instanceof PrecisionSpaceBlock) {
            return ItemInteractionResult.FAIL;
        }

        if (!(level.getBlockEntity(pos) instanceof PrecisionSpaceBlockEntity space)) {
            return ItemInteractionResult.FAIL;
        }

        MicroHit directHit = MicroRaycaster.raycast(level, pos, player, space);
        // On the server a hit block first gets to react to the held item. While sneaking, its
        // empty-hand use is skipped, so a sneak-click with a block falls through to placement.
        if (directHit != null && !level.isClientSide) {
            ItemInteractionResult blockResult = MicrospaceManager.useBlockWithItem(
                    space,
                    directHit.pos(),
                    directHit.face(),
                    directHit.location(),
                    player,
                    hand
            );

            if (blockResult == ItemInteractionResult.FAIL || blockResult.consumesAction()) {
                return blockResult;
            }

            if (!player.isShiftKeyDown() && blockResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                InteractionResult defaultResult = MicrospaceManager.useBlockWithoutItem(
                        space,
                        directHit.pos(),
                        directHit.face(),
                        directHit.location(),
                        player
                );

                if (defaultResult == InteractionResult.FAIL) {
                    return ItemInteractionResult.FAIL;
                }

                if (defaultResult.consumesAction()) {
                    return ItemInteractionResult.SUCCESS;
                }
            }
        }

        MicroPos target;
        Direction clickedFace;

        // The new block goes into the cell next to the hit face; relativeOrNull can give null,
        // which fails the check below.
        if (directHit != null) {
            target = directHit.pos().relativeOrNull(directHit.face());
            clickedFace = directHit.face();
        } else {
            // With no tiny block under the cursor, the first cell is worked out from the host
            // block's own hit result instead.
            MicroHit initial = MicroRaycaster.initialPlacementHit(level, pos, player, hitResult);
            target = initial.pos();
            clickedFace = initial.face();
        }

        // Null or occupied targets fail on both sides. The client reaches this check without
        // having run the interaction steps above, and predicts SUCCESS only for an empty cell.
        if (target == null || !space.isEmpty(target)) {
            return ItemInteractionResult.FAIL;
        }

        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }

        BlockState placed = MicrospaceManager.placeBlock(
                space,
                target,
                clickedFace,
                player,
                hand,
                blockItem,
                stack
        );

        // An air result means the manager placed nothing, so no item is taken and no sound is
        // played.
        if (placed.isAir()) {
            return ItemInteractionResult.FAIL;
        }

        // Creative players keep the stack.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }

        // The placed state's sound is played at the host position at volume 0.7 and pitch 1.25.
        SoundEvent sound = placed.getSoundType(level, pos, player).getPlaceSound();
        level.playSound(null, pos, sound, SoundSource.BLOCKS, 0.7F, 1.25F);
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    protected @NotNull InteractionResult useWithoutItem(
            @NotNull BlockState state,
            @NotNull Level level,
            @NotNull BlockPos pos,
            @NotNull Player player,
            @NotNull BlockHitResult hitResult
    ) {
        if (!(level.getBlockEntity(pos) instanceof PrecisionSpaceBlockEntity space)) {
            return InteractionResult.PASS;
        }

        // Activation uses its own raycast, separate from the one used for item clicks; a miss
        // passes to other handlers.
        MicroHit hit = MicroRaycaster.raycastForActivation(level, pos, player, space);
        if (hit == null) {
            return InteractionResult.PASS;
        }

        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        return MicrospaceManager.useBlockWithoutItem(
                space,
                hit.pos(),
                hit.face(),
                hit.location(),
                player
        );
    }

    /**
     * Called for a sneaking click with the engineering tool; it looks up the host state and defers
     * to pickupPrecisionSpace.
     */
    public ItemInteractionResult handlePortablePickup(Level level, BlockPos hostPos, Player player) {
        if (!(level.getBlockEntity(hostPos) instanceof PrecisionSpaceBlockEntity space)) {
            return ItemInteractionResult.FAIL;
        }

        BlockState hostState = level.getBlockState(hostPos);
        return pickupPrecisionSpace(level, hostPos, hostState, player, space);
    }

    private static ItemInteractionResult pickupPrecisionSpace(
            Level level,
            BlockPos hostPos,
            BlockState hostState,
            Player player,
            PrecisionSpaceBlockEntity space
    ) {
        if (!player.mayBuild()) {
            return ItemInteractionResult.FAIL;
        }

        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }

        // Pending ejections are flushed before the check, so pickup is refused while any stored
        // items or fluids remain.
        MicrospaceManager.flushPendingItemEjections(space);
        if (MicrospaceManager.hasStoredItemsOrFluids(space)) {
            player.displayClientMessage(
                    Component.translatable("message.galtaria.space.storage_not_empty"),
                    true
            );
            return ItemInteractionResult.FAIL;
        }

        // getFreeSlot returns -1 when there is no free slot, so pickup is refused before anything
        // is removed.
        if (player.getInventory().getFreeSlot() < 0) {
            player.displayClientMessage(
                    Component.translatable("message.galtaria.space.inventory_full"),
                    true
            );
            return ItemInteractionResult.FAIL;
        }

        // The contents are written into the item's block-entity data before the block entity is
        // torn down.
        CompoundTag portableData = space.createPortableData(level.registryAccess());
        ItemStack carried = new ItemStack(ModItems.PRECISION_SPACE_ITEM.get());
        BlockItem.setBlockEntityData(
                carried,
                ModBlockEntities.PRECISION_SPACE.get(),
                portableData
        );

        // The pickup flag is set before the block is removed, so onRemove sees it and drops
        // neither the contents nor a second portable item.
        space.prepareForPortablePickup();
        space.destroyBackend();
        level.removeBlock(hostPos, false);

        // If the item still does not fit in the inventory, it is dropped at the host position
        // instead.
        if (!player.getInventory().add(carried)) {
            popResource(level, hostPos, carried);
        }

        SoundEvent sound = hostState.getSoundType(level, hostPos, player).getBreakSound();
        level.playSound(null, hostPos, sound, SoundSource.BLOCKS, 0.8F, 1.1F);
        return ItemInteractionResult.SUCCESS;
    }

    private static ItemInteractionResult removeMicroBlock(
            Level level,
            BlockPos hostPos,
            Player player,
            PrecisionSpaceBlockEntity space
    ) {
        // A caliper click that finds no tiny block fails on both sides.
        MicroHit hit = MicroRaycaster.raycast(level, hostPos, player, space);
        if (hit == null) {
            return ItemInteractionResult.FAIL;
        }

        // Breaking runs only on the server with a ServerPlayer and uses the main-hand item; the
        // client just reports SUCCESS.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            MicrospaceManager.MicroBreakResult result = MicrospaceManager.breakState(
                    space,
                    hit.pos(),
                    serverPlayer,
                    player.getMainHandItem(),
                    true
            );

            // A tiny block that still holds items or fluids is not removed, and the player is told
            // why.
            if (result.blockedByStoredContents()) {
                player.displayClientMessage(
                        Component.translatable("message.galtaria.microblock.storage_not_empty"),
                        true
                );
                return ItemInteractionResult.FAIL;
            }

            if (!result.removed()) {
                return ItemInteractionResult.FAIL;
            }

            // Drops go to survival players only, first into the inventory and otherwise onto the
            // ground at the host. Empty stacks are skipped.
            if (!player.getAbilities().instabuild) {
                for (ItemStack returned : result.drops()) {
                    if (!returned.isEmpty() && !player.getInventory().add(returned)) {
                        popResource(level, hostPos, returned);
                    }
                }
            }
        }

        return ItemInteractionResult.SUCCESS;
    }

    @Override
    public void beforeMove(ServerLevel originLevel, ServerLevel resultingLevel, BlockState newState, BlockPos oldPos, BlockPos newPos) {
        if (!(originLevel.getBlockEntity(oldPos) instanceof PrecisionSpaceBlockEntity space)) {
            return;
        }

        // The grid is rotated only when the move turns the block, so its cells stay lined up with
        // the new orientation.
        Rotation rotation = SableMoveRotation.disassemblyRotation(originLevel, resultingLevel, oldPos, newPos);
        if (rotation != Rotation.NONE) {
            MicrospaceManager.rotateForDisassembly(space, rotation);
        }

        // Marks the move as in progress, so onRemove at the old position drops nothing.
        space.prepareForSubLevelMove();
    }

    @Override
    public void afterMove(ServerLevel originLevel, ServerLevel resultingLevel, BlockState newState, BlockPos oldPos, BlockPos newPos) {
        // The block entity is looked up at the new position in the resulting level, where the
        // moved copy lives.
        if (!(resultingLevel.getBlockEntity(newPos) instanceof PrecisionSpaceBlockEntity movedSpace)) {
            return;
        }

        movedSpace.finishSubLevelMove();
    }

    @Override
    public boolean onDestroyedByPlayer(
            BlockState state,
            @NotNull Level level,
            @NotNull BlockPos pos,
            @NotNull Player player,
            boolean willHarvest,
            @NotNull FluidState fluid
    ) {
        // On the server, a space that still holds items or fluids is not destroyed: returning
        // false keeps the block, and the player gets a message instead.
        if (!level.isClientSide
                && level.getBlockEntity(pos) instanceof PrecisionSpaceBlockEntity space
                && MicrospaceManager.hasStoredItemsOrFluids(space)) {
            player.displayClientMessage(
                    Component.translatable("message.galtaria.space.storage_not_empty"),
                    true
            );
            return false;
        }

        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    @Override
    protected void onRemove(
            @NotNull BlockState state,
            @NotNull Level level,
            @NotNull BlockPos pos,
            @NotNull BlockState newState,
            boolean isMoving
    ) {
        // Runs only when the block really changes, not when the state changes within this same
        // block.
        if (!state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof PrecisionSpaceBlockEntity space) {
            // Moves, sub-level moves and portable pickups skip the drop logic; the else below
            // pairs with this check.
            if (!isMoving && !space.isSubLevelMoveInProgress() && !space.isPortablePickupInProgress()) {
                if (!level.isClientSide) {
                    MicrospaceManager.flushPendingItemEjections(space);

                    // A space that still holds items or fluids drops as one portable item carrying
                    // all its contents, rather than as loose items.
                    if (MicrospaceManager.hasStoredItemsOrFluids(space)) {
                        CompoundTag portableData = space.createPortableData(level.registryAccess());
                        ItemStack carried = new ItemStack(ModItems.PRECISION_SPACE_ITEM.get());

                        BlockItem.setBlockEntityData(
                                carried,
                                ModBlockEntities.PRECISION_SPACE.get(),
                                portableData
                        );

                        popResource(level, pos, carried);
                        space.destroyBackend();
                        super.onRemove(state, level, pos, newState, isMoving);
                        return;
                    }

                    // Brings the per-cell states up to date with the backend before they are read
                    // for drops.
                    space.syncFromBackendNow();

                    // Each of the CELL_COUNT cells yields one item of its block. For example, a
                    // cell whose block has no item form gives an empty stack and is skipped.
                    for (int i = 0; i < MicroPos.CELL_COUNT; i++) {
                        BlockState tinyState = space.getState(i);
                        if (tinyState.isAir()) {
                            continue;
                        }

                        ItemStack stack = new ItemStack(tinyState.getBlock().asItem());
                        if (!stack.isEmpty()) {
                            popResource(level, pos, stack);
                        }
                    }

                    // The backend is torn down only after every cell has been read.
                    space.destroyBackend();
                }
            } else {
                super.onRemove(state, level, pos, newState, isMoving);
                return;
            }
        }

        super.onRemove(state, level, pos, newState, isMoving);
    }
}
