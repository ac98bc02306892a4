/*
 * Runs a client-side engineering mode that detaches the view from the player into a free-flying
 * camera kept near one precision-space host block. Static state holds the host position, the
 * camera's offset from the host's lower corner, and a virtual yaw and pitch. Mouse turns of the
 * real player are read as deltas against a stored anchor rotation and then undone, so the real
 * player never visibly turns. Each tick the movement keys move the camera, the camera entity
 * follows it, and a micro-grid raycast refreshes the targeted cell and the placement cell. Attack
 * and use presses become break, place or use packets that carry the camera pose to the server;
 * enter must run first, and exit gives the view back to the player.
 */
package dev.galtaria.client;

import com.simibubi.create.content.kinetics.belt.item.BeltConnectorItem;

import dev.galtaria.block.PrecisionSpaceBlock;
import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;
import dev.galtaria.interaction.MicroHit;
import dev.galtaria.interaction.MicroPos;
import dev.galtaria.interaction.MicroRaycaster;
import dev.galtaria.network.EngineeringActionPayload;
import dev.galtaria.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class EngineeringModeClient {
    /**
     * Distance the entry camera is pushed outward from the clicked face, along that face's normal,
     * before clamping.
     */
    private static final double OUTSIDE_MARGIN = 0.19285714285714287;
    /**
     * Per-axis bounds for cameraLocal: the camera may go 2 units below the host's lower corner and
     * up to 9 units above it, one unit being 1/MicroPos.SCALE of a block.
     */
    private static final double CAMERA_MIN = -2.0 / MicroPos.SCALE;
    private static final double CAMERA_MAX = 9.0 / MicroPos.SCALE;
    /**
     * Blocks moved per tick at full input; tripled while the sprint key is held.
     */
    private static final double MOVE_SPEED = 0.035;
    private static final double FAST_MULTIPLIER = 3.0;
    private static final double RAY_LENGTH = 12.0 / MicroPos.SCALE;
    /**
     * Squared distance, so the limit is 10 blocks from the host's centre; farther away the mode
     * exits.
     */
    private static final double MAX_REAL_PLAYER_DISTANCE_SQR = 100.0;

    /**
     * Everything below is meaningful only while active is true, and exit resets all of it.
     */
    private static boolean active;
    private static BlockPos hostPos;
    private static EngineeringCameraEntity cameraEntity;

    /**
     * Camera offset from the host's lower corner in world units; every assignment goes through
     * clampCamera.
     */
    private static Vec3 cameraLocal = Vec3.ZERO;
    private static float virtualYaw;
    private static float virtualPitch;
    /**
     * Real player rotation captured on entry and forced back each tick, so mouse movement appears
     * as a difference from these values.
     */
    private static float playerAnchorYaw;
    private static float playerAnchorPitch;

    private static MicroHit currentHit;
    private static MicroPos placementTarget;
    private static Direction placementFace;
    /**
     * Button latches are set when a press acts and cleared in clientTickPre only once the key is
     * released, so a held button fires once.
     */
    private static boolean hotbarCameraSwapped;
    private static boolean attackButtonLatched;
    private static boolean useButtonLatched;

    private EngineeringModeClient() {
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isActiveFor(BlockPos pos) {
        return active && hostPos != null && hostPos.equals(pos);
    }

    public static MicroPos getPlacementTarget() {
        return placementTarget;
    }

    public static MicroHit getCurrentHit() {
        return currentHit;
    }

    public static BlockPos getHostPos() {
        return hostPos;
    }

    static Direction getPlacementFace() {
        return placementFace;
    }

    static float getVirtualYaw() {
        return virtualYaw;
    }

    static float getVirtualPitch() {
        return virtualPitch;
    }

    /**
     * Does nothing unless a player, a level and a PrecisionSpaceBlockEntity at the position all
     * exist; entering while already active first exits without a message.
     */
    public static void enter(BlockPos clickedHostPos, BlockHitResult hostHit) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            return;
        }
        if (!(minecraft.level.getBlockEntity(clickedHostPos) instanceof PrecisionSpaceBlockEntity)) {
            return;
        }
        if (active) {
            exit(false);
        }

        active = true;
        hostPos = clickedHostPos.immutable();
        // Starts latched so the right-click that entered the mode cannot also place or use on the
        // same press.
        useButtonLatched = true;
        attackButtonLatched = false;

        playerAnchorYaw = player.getYRot();
        playerAnchorPitch = player.getXRot();

        Direction clickedFace = hostHit.getDirection();
        // Converts the hit into host-local coordinates and pushes it off the face; clicking the
        // north face at z = 0 gives step Z of -1, so z becomes -OUTSIDE_MARGIN, then it is
        // clamped.
        Vec3 localHit = hostHit.getLocation().subtract(Vec3.atLowerCornerOf(hostPos));
        cameraLocal = clampCamera(localHit.add(
            clickedFace.getStepX() * OUTSIDE_MARGIN,
            clickedFace.getStepY() * OUTSIDE_MARGIN,
            clickedFace.getStepZ() * OUTSIDE_MARGIN));

        // The camera looks back into the host: yaw 0 views +Z, so a camera outside the north face
        // looks south; positive pitch looks down, so the UP case looks down onto the top.
        switch (clickedFace) {
            case NORTH -> {
                virtualYaw = 0.0F;
                virtualPitch = 0.0F;
            }
            case SOUTH -> {
                virtualYaw = 180.0F;
                virtualPitch = 0.0F;
            }
            case WEST -> {
                virtualYaw = -90.0F;
                virtualPitch = 0.0F;
            }
            case EAST -> {
                virtualYaw = 90.0F;
                virtualPitch = 0.0F;
            }
            case UP -> {
                virtualYaw = playerAnchorYaw;
                virtualPitch = 89.0F;
            }
            case DOWN -> {
                virtualYaw = playerAnchorYaw;
                virtualPitch = -89.0F;
            }
        }

        // The first placement snaps, so the camera does not interpolate in from the world origin
        // on the first frame.
        cameraEntity = new EngineeringCameraEntity(minecraft.level);
        updateCameraEntity(true);
        minecraft.setCameraEntity(cameraEntity);
        updateTarget();
        player.displayClientMessage(Component.translatable("message.galtaria.engineering_mode.enter"), true);
    }

    public static void exit() {
        exit(true);
    }

    /**
     * Restores the player's rotation and camera view before clearing state; with no player
     * present, only the state is cleared.
     */
    private static void exit(boolean showMessage) {
        if (!active) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player != null) {
            restoreRealPlayerRotation(player);
            minecraft.setCameraEntity(player);
            if (showMessage) {
                player.displayClientMessage(Component.translatable("message.galtaria.engineering_mode.exit"), true);
            }
        }
        hotbarCameraSwapped = false;
        attackButtonLatched = false;
        useButtonLatched = false;
        active = false;
        hostPos = null;
        cameraEntity = null;
        currentHit = null;
        placementTarget = null;
        placementFace = null;
    }

    /**
     * Runs before the player ticks: it frees released latches, folds mouse movement into the
     * virtual angles, and pins the player's rotation. It then exits with a message if the host
     * block is gone, the player is too far away, or no engineering tool is in any slot.
     */
    public static void clientTickPre() {
        if (!active) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null || hostPos == null) {
            exit(false);
            return;
        }
        if (!minecraft.options.keyAttack.isDown()) {
            attackButtonLatched = false;
        }
        if (!minecraft.options.keyUse.isDown()) {
            useButtonLatched = false;
        }
        // Order matters: the delta must be read before the rotation is restored, or the turn would
        // be lost.
        consumePlayerLookDelta(player);
        restoreRealPlayerRotation(player);
        if (!(minecraft.level.getBlockEntity(hostPos) instanceof PrecisionSpaceBlockEntity)
            || player.distanceToSqr(Vec3.atCenterOf(hostPos)) > MAX_REAL_PLAYER_DISTANCE_SQR
            || !hasEngineeringTool(player)) {
            exit();
        }
    }

    /**
     * After the tick, the camera moves and retargets, and the player's rotation is pinned again so
     * that any change made during the tick is undone.
     */
    public static void clientTickPost() {
        if (!active) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            return;
        }
        moveVirtualCamera(minecraft);
        updateCameraEntity(false);
        updateTarget();
        restoreRealPlayerRotation(player);
    }

    /**
     * Called every frame, so mouse turns between ticks still turn the view smoothly; it writes yaw
     * to index 0 and pitch to index 1 and leaves the array unchanged when inactive.
     */
    public static void updateCameraAngles(float[] yawPitchOut) {
        if (!active) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        consumePlayerLookDelta(player);
        restoreRealPlayerRotation(player);
        updateTarget();
        yawPitchOut[0] = virtualYaw;
        yawPitchOut[1] = virtualPitch;
    }

    /**
     * Clears the player's movement so WASD, Space and Shift drive only the camera;
     * moveVirtualCamera still reads those keys directly from the key mappings.
     */
    public static void suppressPlayerInput(Input input) {
        if (!active || input == null) {
            return;
        }
        input.leftImpulse = 0.0F;
        input.forwardImpulse = 0.0F;
        input.up = false;
        input.down = false;
        input.left = false;
        input.right = false;
        input.jumping = false;
        input.shiftKeyDown = false;
    }

    /**
     * Returns true when the caller should cancel the vanilla interaction. While inactive, only a
     * use with the engineering tool, not sneaking, while aiming at a PrecisionSpaceBlock enters
     * the mode. While active, every attack, use and pick is consumed.
     */
    public static boolean handleInteraction(boolean attack, boolean useItem, boolean pickBlock, InteractionHand hand) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null || minecraft.screen != null) {
            return false;
        }
        if (!active) {
            if (!useItem) {
                return false;
            }
            ItemStack held = player.getItemInHand(hand);
            if (!held.is(ModItems.ENGINEERING_TOOL.get()) || player.isShiftKeyDown()) {
                return false;
            }
            if (minecraft.hitResult instanceof BlockHitResult hostHit
                && minecraft.level.getBlockState(hostHit.getBlockPos()).getBlock() instanceof PrecisionSpaceBlock) {
                enter(hostHit.getBlockPos(), hostHit);
                return true;
            }
            return false;
        }

        if (!attack && !useItem && !pickBlock) {
            return false;
        }
        // Consumes the off-hand use pass without sending anything, so each right-click sends at
        // most one packet, from the main-hand pass.
        if (useItem && hand != InteractionHand.MAIN_HAND) {
            return true;
        }
        // Action ids sent to the server: 0 use, 1 place, 2 break
        if (attack) {
            if (attackButtonLatched) {
                return true;
            }
            attackButtonLatched = true;
            if (currentHit != null) {
                sendAction(EngineeringActionPayload.ACTION_BREAK, InteractionHand.MAIN_HAND);
            }
            return true;
        }
        if (pickBlock) {
            return true;
        }
        if (useButtonLatched) {
            return true;
        }
        useButtonLatched = true;

        // Precedence: a belt connector always uses on the hit cell and never places; a block item
        // places when a free placement cell exists; otherwise a use is sent if a cell is hit. For
        // example, holding a block with no free placement cell but with a hit cell sends a use.
        ItemStack held = player.getMainHandItem();
        if (held.getItem() instanceof BeltConnectorItem) {
            if (currentHit != null) {
                sendAction(EngineeringActionPayload.ACTION_USE, InteractionHand.MAIN_HAND);
            }
        } else if (held.getItem() instanceof BlockItem && placementTarget != null) {
            sendAction(EngineeringActionPayload.ACTION_PLACE, InteractionHand.MAIN_HAND);
        } else if (currentHit != null) {
            sendAction(EngineeringActionPayload.ACTION_USE, InteractionHand.MAIN_HAND);
        }
        return true;
    }

    /**
     * While the hotbar renders, the view entity is switched back to the player so the hotbar is
     * drawn for the player and not for the camera entity; the flag prevents a double swap and
     * tells endHotbarRender to undo it.
     */
    public static void beginHotbarRender() {
        if (!active || hotbarCameraSwapped) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || cameraEntity == null) {
            return;
        }
        if (minecraft.getCameraEntity() != cameraEntity) {
            return;
        }
        minecraft.setCameraEntity(player);
        hotbarCameraSwapped = true;
    }

    /**
     * Safe to call repeatedly; it puts the camera entity back only if the mode is still active.
     */
    public static void endHotbarRender() {
        if (!hotbarCameraSwapped) {
            return;
        }
        hotbarCameraSwapped = false;
        Minecraft minecraft = Minecraft.getInstance();
        if (active && cameraEntity != null) {
            minecraft.setCameraEntity(cameraEntity);
        }
    }

    public static void renderHud(GuiGraphics graphics) {
        if (!active) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        int x = 8;
        int y = 8;
        int line = minecraft.font.lineHeight + 2;
        // The background box is sized for four text lines, starting 4 pixels around the first
        // line.
        graphics.fill(x - 4, y - 4, x + 178, y + line * 4 + 2, 0x88000000);
        graphics.drawString(minecraft.font, "ENGINEERING MODE  1:7", x, y, 0xFFFFFF, false);
        y += line;
        if (currentHit != null) {
            MicroPos p = currentHit.pos();
            graphics.drawString(minecraft.font, "Target: [" + p.x() + ", " + p.y() + ", " + p.z() + "]  " + currentHit.face().getName(), x, y, 0xE0E0E0, false);
        } else {
            graphics.drawString(minecraft.font, "Target: empty space", x, y, 0xE0E0E0, false);
        }
        y += line;
        if (placementTarget != null) {
            MicroPos p = placementTarget;
            graphics.drawString(minecraft.font, "Place:  [" + p.x() + ", " + p.y() + ", " + p.z() + "]", x, y, 0xB8F5B8, false);
        } else {
            graphics.drawString(minecraft.font, "Place: unavailable", x, y, 0xC0C0C0, false);
        }
        y += line;
        graphics.drawString(minecraft.font, "WASD / Space / Shift    Esc: exit", x, y, 0xC0C0C0, false);
    }

    /**
     * Sends the camera position and angles along with the action, so the server receives the same
     * ray pose that produced the client's target.
     */
    private static void sendAction(int action, InteractionHand hand) {
        if (hostPos == null) {
            return;
        }
        PacketDistributor.sendToServer(new EngineeringActionPayload(
            hostPos,
            action,
            hand.ordinal(),
            cameraLocal.x,
            cameraLocal.y,
            cameraLocal.z,
            virtualYaw,
            virtualPitch));
    }

    private static void consumePlayerLookDelta(LocalPlayer player) {
        // Yaw is wrapped so crossing ±180 gives a small delta: an anchor of 179 and a current yaw
        // of -179 give wrapDegrees(-358) = 2.
        float yawDelta = Mth.wrapDegrees(player.getYRot() - playerAnchorYaw);
        float pitchDelta = player.getXRot() - playerAnchorPitch;
        // Changes below the threshold are ignored; pitch is kept just inside ±90 degrees.
        if (Math.abs(yawDelta) > 0.0001F || Math.abs(pitchDelta) > 0.0001F) {
            virtualYaw = Mth.wrapDegrees(virtualYaw + yawDelta);
            virtualPitch = Mth.clamp(virtualPitch + pitchDelta, -89.9F, 89.9F);
        }
    }

    private static void restoreRealPlayerRotation(LocalPlayer player) {
        player.setYRot(playerAnchorYaw);
        player.setXRot(playerAnchorPitch);
        player.setYHeadRot(playerAnchorYaw);
    }

    /**
     * Opposing keys cancel to zero. Forward is the horizontal part of the view direction, and
     * right is that direction turned a quarter turn: at yaw 0, forward is +Z and right is -X.
     * Vertical movement ignores pitch.
     */
    private static void moveVirtualCamera(Minecraft minecraft) {
        double forwardAmount = (minecraft.options.keyUp.isDown() ? 1.0 : 0.0) - (minecraft.options.keyDown.isDown() ? 1.0 : 0.0);
        double strafeAmount = (minecraft.options.keyRight.isDown() ? 1.0 : 0.0) - (minecraft.options.keyLeft.isDown() ? 1.0 : 0.0);
        double verticalAmount = (minecraft.options.keyJump.isDown() ? 1.0 : 0.0) - (minecraft.options.keyShift.isDown() ? 1.0 : 0.0);
        if (forwardAmount == 0.0 && strafeAmount == 0.0 && verticalAmount == 0.0) {
            return;
        }

        double yawRadians = Math.toRadians(virtualYaw);
        Vec3 forward = new Vec3(-Math.sin(yawRadians), 0.0, Math.cos(yawRadians));
        Vec3 right = new Vec3(-Math.cos(yawRadians), 0.0, -Math.sin(yawRadians));
        Vec3 movement = forward.scale(forwardAmount).add(right.scale(strafeAmount)).add(0.0, verticalAmount, 0.0);
        // A diagonal input has length √2 and is normalised to 1, so it is no faster than a
        // straight one.
        if (movement.lengthSqr() > 1.0) {
            movement = movement.normalize();
        }
        double speed = MOVE_SPEED * (minecraft.options.keySprint.isDown() ? FAST_MULTIPLIER : 1.0);
        cameraLocal = clampCamera(cameraLocal.add(movement.scale(speed)));
    }

    private static Vec3 clampCamera(Vec3 local) {
        return new Vec3(
            Mth.clamp(local.x, CAMERA_MIN, CAMERA_MAX),
            Mth.clamp(local.y, CAMERA_MIN, CAMERA_MAX),
            Mth.clamp(local.z, CAMERA_MIN, CAMERA_MAX));
    }

    /**
     * Without snap, the old position is saved before moving, so rendering interpolates from the
     * last tick. With snap it is saved after moving, so the old and new positions match and the
     * camera jumps.
     */
    private static void updateCameraEntity(boolean snap) {
        if (!active || cameraEntity == null || hostPos == null) {
            return;
        }
        Vec3 world = Vec3.atLowerCornerOf(hostPos).add(cameraLocal);
        if (!snap) {
            cameraEntity.setOldPosAndRot();
        }
        cameraEntity.moveTo(world.x, world.y, world.z, virtualYaw, virtualPitch);
        if (snap) {
            cameraEntity.setOldPosAndRot();
        }
    }

    /**
     * Casts from the camera in host-local coordinates. On a hit, the placement cell is the
     * neighbour across the hit face, which relativeOrNull may yield as null. On a miss, it is
     * where the ray enters the host's bounds.
     */
    private static void updateTarget() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!active || minecraft.level == null || hostPos == null
            || !(minecraft.level.getBlockEntity(hostPos) instanceof PrecisionSpaceBlockEntity space)) {
            currentHit = null;
            placementTarget = null;
            placementFace = null;
            return;
        }
        Vec3 start = cameraLocal;
        Vec3 end = start.add(viewVector(virtualYaw, virtualPitch).scale(RAY_LENGTH));
        currentHit = MicroRaycaster.raycastRay(minecraft.level, hostPos, space, start, end);
        if (currentHit != null) {
            placementTarget = currentHit.pos().relativeOrNull(currentHit.face());
            placementFace = currentHit.face();
        } else {
            MicroHit boundary = MicroRaycaster.initialPlacementHitFromRay(minecraft.level, hostPos, start, end);
            placementTarget = boundary == null ? null : boundary.pos();
            placementFace = boundary == null ? null : boundary.face();
        }
        // An occupied placement cell is discarded, but placementFace keeps its value.
        if (placementTarget != null && !space.isEmpty(placementTarget)) {
            placementTarget = null;
        }
    }

    /**
     * Checks both hands first, then every inventory slot.
     */
    private static boolean hasEngineeringTool(LocalPlayer player) {
        if (player.getMainHandItem().is(ModItems.ENGINEERING_TOOL.get())
            || player.getOffhandItem().is(ModItems.ENGINEERING_TOOL.get())) {
            return true;
        }
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(ModItems.ENGINEERING_TOOL.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a unit vector in Minecraft's convention: yaw 0 points to +Z, and positive pitch
     * points down because y is -sin(pitch).
     */
    private static Vec3 viewVector(float yaw, float pitch) {
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        double cosPitch = Math.cos(pitchRadians);
        return new Vec3(-Math.sin(yawRadians) * cosPitch, -Math.sin(pitchRadians), Math.cos(yawRadians) * cosPitch);
    }
}
