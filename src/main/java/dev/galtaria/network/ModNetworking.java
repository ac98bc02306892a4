/*
 * Registers the mod's three network payloads and handles them: two client-to-server requests that
 * edit a precision space's micro grid, and one server-to-client delta that updates a host block
 * entity on the client. Each server handler first rejects malformed values, such as step counts,
 * cell indices, action codes, hand ordinals and non-finite or out-of-range camera data. It then
 * resolves the host through findEditableHost. Engineering actions rebuild the player's virtual
 * view ray from the payload, raycast it into the host's grid, and dispatch to use, place or break,
 * which pass the real work to MicrospaceManager.
 */
package dev.galtaria.network;

import com.simibubi.create.content.equipment.wrench.WrenchItem;
import com.simibubi.create.content.kinetics.belt.item.BeltConnectorItem;

import dev.galtaria.block.PrecisionSpaceBlock;
import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;
import dev.galtaria.interaction.MicroHit;
import dev.galtaria.interaction.MicroPos;
import dev.galtaria.interaction.MicroRaycaster;
import dev.galtaria.microspace.MicrospaceManager;
import dev.galtaria.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

public final class ModNetworking {
    /**
     * Squared reach compared with distanceToSqr, so the player must be within 10 blocks of the
     * host block's centre without taking a square root per request.
     */
    private static final double ENGINEERING_REACH_SQR = 10.0D * 10.0D;
    /**
     * Each camera coordinate must lie between -2 and 9 units of 1/MicroPos.SCALE, widened by
     * CAMERA_EPSILON in inCameraRange; one axis outside rejects the whole action.
     */
    private static final double CAMERA_MIN = -2.0D / MicroPos.SCALE;
    private static final double CAMERA_MAX = 9.0D / MicroPos.SCALE;
    private static final double CAMERA_EPSILON = 0.0001D;
    /**
     * Length of the rebuilt view ray, 12 units of 1/MicroPos.SCALE, applied to the unit vector
     * from viewVector.
     */
    private static final double ENGINEERING_RAY_LENGTH = 12.0D / MicroPos.SCALE;
    /**
     * Cached once because values() returns a new array on every call; a client-sent hand ordinal
     * is bounds-checked against it and then used as an index.
     */
    private static final InteractionHand[] INTERACTION_HANDS = InteractionHand.values();

    private ModNetworking() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // The version string given to registrar labels every payload below; client and server must
        // register the same version to accept them, so raise it when a payload's encoding changes.
        PayloadRegistrar registrar = event.registrar("3");
        registrar.playToServer(
                MicroMotorScrollPayload.TYPE,
                MicroMotorScrollPayload.STREAM_CODEC,
                ModNetworking::handleMicroMotorScroll
        );
        registrar.playToServer(
                EngineeringActionPayload.TYPE,
                EngineeringActionPayload.STREAM_CODEC,
                ModNetworking::handleEngineeringAction
        );
        registrar.playToClient(
                MicrospaceDeltaPayload.TYPE,
                MicrospaceDeltaPayload.STREAM_CODEC,
                ModNetworking::handleMicrospaceDelta
        );
    }

    /**
     * Returns early unless the player's level is client-side and the host's chunk is loaded. The
     * delta is applied only when a PrecisionSpaceBlockEntity stands at hostPos; any other block
     * entity, or none, means the payload is ignored.
     */
    private static void handleMicrospaceDelta(MicrospaceDeltaPayload payload, IPayloadContext context) {
        if (!context.player().level().isClientSide || !context.player().level().hasChunkAt(payload.hostPos())) {
            return;
        }

        if (context.player().level().getBlockEntity(payload.hostPos()) instanceof PrecisionSpaceBlockEntity host) {
            host.applyClientDelta(payload);
        }
    }

    /**
     * Changes the speed of a motor in one micro cell by a signed number of scroll steps. Beyond
     * findEditableHost, which accepts the tool anywhere in the inventory, this handler needs the
     * engineering tool held in one hand.
     */
    private static void handleMicroMotorScroll(MicroMotorScrollPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }

        // Allowed steps run from -16 through 16 except 0, so 17 or -20 is dropped.
        if (payload.steps() == 0 || Math.abs(payload.steps()) > 16) {
            return;
        }

        PrecisionSpaceBlockEntity host = findEditableHost(player, payload.hostPos());
        // microCell must index the grid, from 0 to MicroPos.CELL_COUNT - 1, before it reaches
        // MicrospaceManager.
        if (host == null || !hasEngineeringToolHeld(player) || payload.microCell() < 0 || payload.microCell() >= MicroPos.CELL_COUNT) {
            return;
        }

        MicrospaceManager.adjustCreativeMotorSpeed(host, payload.microCell(), payload.steps(), player);
    }

    /**
     * Checks the action code, hand ordinal, camera and host in turn before touching the world, so
     * a rejected packet never raycasts.
     */
    private static void handleEngineeringAction(EngineeringActionPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }

        // Actions: 0 = use, 1 = place, 2 = break
        if (payload.action() < EngineeringActionPayload.ACTION_USE
                || payload.action() > EngineeringActionPayload.ACTION_BREAK) {
            return;
        }

        // handOrdinal indexes InteractionHand.values(), so 0 is the main hand and 1 the off hand.
        if (payload.handOrdinal() < 0 || payload.handOrdinal() >= INTERACTION_HANDS.length) {
            return;
        }

        if (!validCamera(payload)) {
            return;
        }

        PrecisionSpaceBlockEntity host = findEditableHost(player, payload.hostPos());
        if (host == null) {
            return;
        }

        InteractionHand hand = INTERACTION_HANDS[payload.handOrdinal()];
        Vec3 rayStart = new Vec3(payload.cameraX(), payload.cameraY(), payload.cameraZ());
        // The ray starts at the client's virtual camera and runs ENGINEERING_RAY_LENGTH along the
        // direction rebuilt from virtualYaw and virtualPitch; hit is null when nothing in the host
        // is struck.
        Vec3 rayEnd = rayStart.add(viewVector(payload.virtualYaw(), payload.virtualPitch()).scale(ENGINEERING_RAY_LENGTH));
        MicroHit hit = MicroRaycaster.raycastRay(
                player.level(),
                payload.hostPos(),
                host,
                rayStart,
                rayEnd
        );

        // Use and break need a struck micro block, while place also accepts a miss because
        // placeMicroBlock can fall back to the grid's boundary.
        switch (payload.action()) {
            case EngineeringActionPayload.ACTION_USE -> {
                if (hit != null) {
                    useMicroBlock(player, host, hit, hand);
                }
            }
            case EngineeringActionPayload.ACTION_PLACE -> placeMicroBlock(
                    player,
                    host,
                    payload,
                    rayStart,
                    rayEnd,
                    hit,
                    hand
            );
            case EngineeringActionPayload.ACTION_BREAK -> {
                if (hit != null) {
                    breakMicroBlock(player, host, hit);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Breaks the hit cell with the main hand item, whichever hand the payload named. A refusal
     * because the block still stores contents shows an action-bar message; creative players and
     * failed removals get no drops.
     */
    private static void breakMicroBlock(ServerPlayer player, PrecisionSpaceBlockEntity host, MicroHit hit) {
        MicrospaceManager.MicroBreakResult result = MicrospaceManager.breakState(
                host,
                hit.pos(),
                player,
                player.getMainHandItem(),
                false
        );
        if (result.blockedByStoredContents()) {
            player.displayClientMessage(Component.translatable("message.galtaria.microblock.storage_not_empty"), true);
            return;
        }
        if (!result.removed() || player.getAbilities().instabuild) {
            return;
        }

        // Empty stacks are skipped; whatever the inventory cannot fully take is dropped into the
        // world at the player instead of being lost.
        for (ItemStack drop : result.drops()) {
            if (!drop.isEmpty() && !player.getInventory().add(drop)) {
                player.drop(drop, false);
            }
        }
    }

    /**
     * Places the held block into the empty cell beside the struck face or, on a miss, into the
     * boundary cell the ray first reaches; the target check runs before the item check.
     */
    private static void placeMicroBlock(
            ServerPlayer player,
            PrecisionSpaceBlockEntity host,
            EngineeringActionPayload payload,
            Vec3 rayStart,
            Vec3 rayEnd,
            @Nullable MicroHit directHit,
            InteractionHand hand
    ) {
        MicroPos target;
        Direction face;
        if (directHit != null) {
            // The target is the neighbour across the hit face; relativeOrNull can give null, which
            // the emptiness check below rejects.
            target = directHit.pos().relativeOrNull(directHit.face());
            face = directHit.face();
        } else {
            MicroHit boundary = MicroRaycaster.initialPlacementHitFromRay(player.level(), payload.hostPos(), rayStart, rayEnd);
            if (boundary == null) {
                return;
            }
            target = boundary.pos();
            face = boundary.face();
        }

        if (target == null || !host.isEmpty(target)) {
            return;
        }

        ItemStack held = player.getItemInHand(hand);
        if (!(held.getItem() instanceof BlockItem blockItem) || blockItem.getBlock() instanceof PrecisionSpaceBlock) {
            // Only block items other than precision spaces place micro blocks.
            return;
        }

        // A struck non-air block first reacts to the item, as a vanilla right-click does; placing
        // continues only if that neither fails nor consumes the action.
        if (directHit != null && !host.getState(directHit.pos().index()).isAir()) {
            ItemInteractionResult blockResult = MicrospaceManager.useBlockWithItem(
                    host,
                    directHit.pos(),
                    directHit.face(),
                    directHit.location(),
                    player,
                    hand
            );
            if (blockResult == ItemInteractionResult.FAIL || blockResult.consumesAction()) {
                return;
            }
        }

        BlockState placed = MicrospaceManager.placeBlock(
                host,
                target,
                face,
                player,
                hand,
                blockItem,
                held,
                payload.virtualYaw(),
                payload.virtualPitch()
        );
        // Air from placeBlock means nothing was placed, so no item is used and no sound plays.
        if (placed.isAir()) {
            return;
        }

        // Creative players keep the item; everyone else loses one per placement.
        if (!player.getAbilities().instabuild) {
            held.shrink(1);
        }

        // The sound comes from the placed state's sound type and plays at the host block at volume
        // 0.7 and pitch 1.25; passing null as the player sends it to every nearby player, this one
        // included.
        SoundEvent sound = placed.getSoundType(player.level(), payload.hostPos(), player).getPlaceSound();
        player.level().playSound(null, payload.hostPos(), sound, SoundSource.BLOCKS, 0.7F, 1.25F);
    }

    /**
     * Follows vanilla right-click order: the block reacts to the item, then, on
     * PASS_TO_DEFAULT_BLOCK_INTERACTION, reacts without an item, and the item's own use runs only
     * when neither failed nor consumed the action. For example, a pass followed by a non-consuming
     * default result falls through to useItemOnBackend.
     */
    private static void useMicroBlock(ServerPlayer player, PrecisionSpaceBlockEntity host, MicroHit hit, InteractionHand hand) {
        if (host.getState(hit.pos().index()).isAir()) {
            return;
        }

        ItemStack held = player.getItemInHand(hand);
        // Wrenches and belt connectors skip both block reactions and go straight to the item's use
        // on the micro block.
        if (held.getItem() instanceof WrenchItem || held.getItem() instanceof BeltConnectorItem) {
            MicrospaceManager.useItemOnBackend(host, hit.pos(), hit.face(), hit.location(), player, hand);
            return;
        }

        ItemInteractionResult blockResult = MicrospaceManager.useBlockWithItem(
                host,
                hit.pos(),
                hit.face(),
                hit.location(),
                player,
                hand
        );
        if (blockResult == ItemInteractionResult.FAIL || blockResult.consumesAction()) {
            return;
        }

        if (blockResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
            InteractionResult defaultResult = MicrospaceManager.useBlockWithoutItem(
                    host,
                    hit.pos(),
                    hit.face(),
                    hit.location(),
                    player
            );
            if (defaultResult == InteractionResult.FAIL || defaultResult.consumesAction()) {
                return;
            }
        }

        MicrospaceManager.useItemOnBackend(host, hit.pos(), hit.face(), hit.location(), player, hand);
    }

    /**
     * Returns null unless the player may build, the chunk is loaded, the block and block entity
     * are precision-space types, the player is in reach and owns the engineering tool. Checking
     * hasChunkAt first keeps the later lookups off unloaded chunks.
     */
    private static @Nullable PrecisionSpaceBlockEntity findEditableHost(ServerPlayer player, BlockPos hostPos) {
        if (!player.mayBuild() || !player.level().hasChunkAt(hostPos)) {
            return null;
        }
        if (!(player.level().getBlockState(hostPos).getBlock() instanceof PrecisionSpaceBlock)) {
            return null;
        }
        if (!(player.level().getBlockEntity(hostPos) instanceof PrecisionSpaceBlockEntity host)) {
            return null;
        }
        // Measured from the block's centre: offsets of 6 and 8 blocks give 36 + 64 = 100, exactly
        // the limit, and still pass.
        if (player.distanceToSqr(Vec3.atCenterOf(hostPos)) > ENGINEERING_REACH_SQR) {
            return null;
        }
        return hasEngineeringTool(player) ? host : null;
    }

    /**
     * Non-finite values are rejected first. Yaw has no range bound because viewVector uses only
     * its sine and cosine, while pitch must lie from -90 through 90 inclusive.
     */
    private static boolean validCamera(EngineeringActionPayload payload) {
        if (!Double.isFinite(payload.cameraX())
                || !Double.isFinite(payload.cameraY())
                || !Double.isFinite(payload.cameraZ())
                || !Float.isFinite(payload.virtualYaw())
                || !Float.isFinite(payload.virtualPitch())) {
            return false;
        }
        return inCameraRange(payload.cameraX())
                && inCameraRange(payload.cameraY())
                && inCameraRange(payload.cameraZ())
                && payload.virtualPitch() >= -90.0F
                && payload.virtualPitch() <= 90.0F;
    }

    /**
     * CAMERA_EPSILON lets a coordinate that rounding puts just past either bound still pass.
     */
    private static boolean inCameraRange(double value) {
        return value >= CAMERA_MIN - CAMERA_EPSILON && value <= CAMERA_MAX + CAMERA_EPSILON;
    }

    private static boolean hasEngineeringToolHeld(ServerPlayer player) {
        return player.getMainHandItem().is(ModItems.ENGINEERING_TOOL.get())
                || player.getOffhandItem().is(ModItems.ENGINEERING_TOOL.get());
    }

    /**
     * Checks both hands, then every slot of the inventory; motor scrolling instead uses the
     * stricter hasEngineeringToolHeld.
     */
    private static boolean hasEngineeringTool(ServerPlayer player) {
        if (player.getMainHandItem().is(ModItems.ENGINEERING_TOOL.get())
                || player.getOffhandItem().is(ModItems.ENGINEERING_TOOL.get())) {
            return true;
        }
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(ModItems.ENGINEERING_TOOL.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns degrees into a unit direction: yaw 0 and pitch 0 give (0, 0, 1), yaw 90 gives (-1, 0,
     * 0), and pitch 90 gives (0, -1, 0), straight down. Multiplying by the cosine of pitch shrinks
     * the horizontal part so the length stays 1.
     */
    private static Vec3 viewVector(float yaw, float pitch) {
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        double cosPitch = Math.cos(pitchRadians);
        return new Vec3(
                -Math.sin(yawRadians) * cosPitch,
                -Math.sin(pitchRadians),
                Math.cos(yawRadians) * cosPitch
        );
    }
}
