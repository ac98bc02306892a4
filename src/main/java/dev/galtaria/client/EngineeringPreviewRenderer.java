/*
 * Each frame, for a precision space that engineering mode is bound to, draws a line box around the
 * micro cell under the cursor. When the main hand holds a block item and the placement target cell
 * is empty, it also draws a faint ghost of that block scaled into the target cell, plus a filled
 * marker and an outline. The held block's default state is first oriented from the placement face
 * and the virtual yaw and pitch kept by EngineeringModeClient. It is then drawn through one or
 * more of the block renderer, Create partial models, the chest preview renderer and the item
 * renderer, depending on the kind of block. Ghost vertices pass through a wrapper that caps their
 * alpha.
 */
package dev.galtaria.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.AbstractEncasedShaftBlock;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;
import com.simibubi.create.content.kinetics.belt.item.BeltConnectorItem;
import com.simibubi.create.content.kinetics.gearbox.GearboxBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.simpleRelays.ICogWheel;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;
import com.simibubi.create.content.kinetics.simpleRelays.encased.EncasedCogwheelBlock;
import com.simibubi.create.content.kinetics.transmission.GearshiftBlock;

import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;
import dev.galtaria.interaction.MicroHit;
import dev.galtaria.interaction.MicroPos;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.pipeline.VertexConsumerWrapper;

/** Renders engineering-mode cursor and placement previews inside precision space blocks. */
final class EngineeringPreviewRenderer {
    /** Host block is one meter on each side and divided into seven micro cells per axis. */
    private static final double CELL = 1.0D / MicroPos.SCALE;

    /** Small expansion keeps cursor/preview boxes from z-fighting with host faces. */
    private static final double EPSILON = 0.0015D;

    /** Maximum alpha of ghost preview vertices. */
    private static final int GHOST_ALPHA = 105;

    /**
     * Cached once so the gearbox and gearshift loops do not build a fresh array from values() on
     * every call.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    private EngineeringPreviewRenderer() {}

    static void render(PrecisionSpaceBlockEntity space, PoseStack poseStack, MultiBufferSource buffers,
                       int packedLight, int packedOverlay) {
        // Only the host that engineering mode is bound to draws anything, and other precision
        // spaces return before any buffer is requested.
        if (!EngineeringModeClient.isActiveFor(space.getBlockPos())) return;

        MicroHit hit = EngineeringModeClient.getCurrentHit();
        if (hit != null) {
            // The box is in host-local block units, and inflating it by EPSILON on every side puts
            // the lines just outside the cell faces.
            AABB hitBox = cellBox(hit.pos()).inflate(EPSILON);
            LevelRenderer.renderLineBox(poseStack, buffers.getBuffer(RenderType.lines()), hitBox, 1.0F, 0.82F, 0.2F, 0.95F);
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;

        ItemStack held = minecraft.player.getMainHandItem();
        // Belt connectors are rejected before the BlockItem check, so holding one draws neither a
        // ghost nor the target marker.
        if (held.getItem() instanceof BeltConnectorItem) return;
        if (held.getItem() instanceof BlockItem blockItem) {
            MicroPos target = EngineeringModeClient.getPlacementTarget();
            // A null target or an occupied cell skips the whole preview, marker boxes included.
            if (target != null && space.isEmpty(target)) {
                BlockState previewState = previewState(blockItem.getBlock().defaultBlockState());
                poseStack.pushPose();
                // Moves the origin to the cell corner in micro-cell steps, e.g. target (3, 0, 2)
                // shifts by 3*CELL, 0 and 2*CELL.
                poseStack.translate(target.x() * CELL, target.y() * CELL, target.z() * CELL);
                // Block models live in unit-block space; scale them down to one micro cell.
                poseStack.scale((float) CELL, (float) CELL, (float) CELL);
                // Every layer is redirected into the translucent buffer with capped alpha.
                MultiBufferSource ghostBuffers = ignoredRenderType -> new GhostVertexConsumer(buffers.getBuffer(RenderType.translucent()));
                // Computed once so that both the block-model pass and the Create partial-model
                // pass skip blocks drawn as entities.
                boolean entityAnimated = previewState.getRenderShape() == RenderShape.ENTITYBLOCK_ANIMATED;
                boolean chestFamily = previewState.getBlock() instanceof ChestBlock || previewState.getBlock() instanceof EnderChestBlock;
                // Stays false unless renderCreateKineticPreview handled the state.
                boolean renderedCreateExtras = false;
                // Entity-backed blocks get their own preview below instead of the block model.
                if (!entityAnimated) {
                    // ghostBuffers ignores the requested render type, so every layer of the block
                    // model lands in the translucent buffer with capped alpha.
                    minecraft.getBlockRenderer().renderSingleBlock(previewState, poseStack, ghostBuffers, packedLight, packedOverlay);
                }
                // Create blocks keep their rotating parts in separate partial models, so draw
                // those too when the selected block is a supported kinetic component.
                if (!entityAnimated) {
                    renderedCreateExtras = renderCreateKineticPreview(previewState, poseStack, ghostBuffers, packedLight);
                }
                if (chestFamily) {
                    // Chests get the plain buffers rather than a ghost wrapper, so any
                    // transparency is left to EngineeringChestPreviewRenderer.
                    EngineeringChestPreviewRenderer.render(previewState, poseStack, buffers, packedLight, packedOverlay);
                } else if (!renderedCreateExtras && entityAnimated) {
                    // Other entity-backed blocks fall back to the held item's rendering.
                    minecraft.getItemRenderer().renderStatic(minecraft.player, held, ItemDisplayContext.NONE, false, poseStack, entityAnimatedGhostBuffers(buffers), minecraft.level, packedLight, packedOverlay, 0);
                }
                // Popping restores the host pose, which the marker boxes need because cellBox
                // works in host-local block units and not in the scaled cell space.
                poseStack.popPose();
                AABB box = cellBox(target);
                // A filled marker shows the target micro-cell even when the ghost model is faint.
                LevelRenderer.addChainedFilledBoxVertices(poseStack, buffers.getBuffer(RenderType.debugFilledBox()), box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ, 0.35F, 0.95F, 0.62F, 0.1F);
                // Only the outline is inflated, so it sits just outside the faint filled box.
                LevelRenderer.renderLineBox(poseStack, buffers.getBuffer(RenderType.lines()), box.inflate(EPSILON), 0.55F, 1.0F, 0.72F, 1.0F);
            }
        }
    }

    /**
     * The checks run in a fixed order. AXIS is set independently, and a state with FACE takes the
     * attachment branch, which skips the generic HORIZONTAL_FACING and FACING branches. When
     * placementFace is null, only the yaw and pitch branches can apply.
     */
    private static BlockState previewState(BlockState state) {
        Direction placementFace = EngineeringModeClient.getPlacementFace();
        float yaw = EngineeringModeClient.getVirtualYaw();
        float pitch = EngineeringModeClient.getVirtualPitch();
        // Axis properties follow the clicked face; attachment-style blocks use AttachFace so
        // wall and ceiling placements pick their own blockstate models.
        if (placementFace != null && state.hasProperty(BlockStateProperties.AXIS)) {
            state = state.setValue(BlockStateProperties.AXIS, placementFace.getAxis());
        }
        // The null check also guards the switch below, which would otherwise throw on a null
        // placementFace.
        boolean faceAttached = placementFace != null && state.hasProperty(FaceAttachedHorizontalDirectionalBlock.FACE);
        if (faceAttached) {
            AttachFace face;
            switch (placementFace) {
                case UP -> face = AttachFace.FLOOR;
                case DOWN -> face = AttachFace.CEILING;
                default -> face = AttachFace.WALL;
            }
            state = state.setValue(FaceAttachedHorizontalDirectionalBlock.FACE, face);
            if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                // Wall placements face the clicked face. Floor and ceiling placements take their
                // facing from the yaw, e.g. yaw 0 gives fromYRot(0) = SOUTH.
                Direction facing = placementFace.getAxis().isHorizontal() ? placementFace : Direction.fromYRot(yaw);
                state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
            }
        } else if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            // Horizontal blocks face back towards the viewer's yaw.
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.fromYRot(yaw).getOpposite());
        } else if (state.hasProperty(BlockStateProperties.FACING)) {
            // Full-facing blocks face back along the combined yaw/pitch view vector.
            Vec3 look = viewVector(yaw, pitch);
            // For example, yaw 0 and pitch 0 give look (0, 0, 1), nearest SOUTH, so the block
            // faces NORTH. Pitch 90 gives look (0, -1, 0), nearest DOWN, so the block faces UP.
            state = state.setValue(BlockStateProperties.FACING, Direction.getNearest(look.x, look.y, look.z).getOpposite());
        }
        return state;
    }

    /**
     * Unlike ghostBuffers, this keeps each requested render type and only wraps it to cap alpha,
     * which suits the item renderer's own layers.
     */
    private static MultiBufferSource entityAnimatedGhostBuffers(MultiBufferSource buffers) {
        return requestedRenderType -> new GhostVertexConsumer(buffers.getBuffer(requestedRenderType));
    }

    /**
     * Returns true when it drew the extra Create parts for a supported kinetic block, and false
     * for a block that is not IRotate or not handled here. The branch order matters: shafts and
     * small cogs match first, and encased cogwheels are kept out of that branch so they fall
     * through to the later checks.
     */
    private static boolean renderCreateKineticPreview(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        if (!(state.getBlock() instanceof IRotate rotate)) {
            return false;
        }

        // Read once and reused by the large cogwheel, encased shaft, gearshift and press branches.
        Direction.Axis axis = rotate.getRotationAxis(state);
        if (state.getBlock() instanceof ShaftBlock || (ICogWheel.isSmallCog(state) && !(state.getBlock() instanceof EncasedCogwheelBlock))) {
            renderGhostBuffer(CachedBuffers.block(KineticBlockEntityRenderer.KINETIC_BLOCK, state), poseStack, buffers, packedLight);
            return true;
        }

        if (AllBlocks.LARGE_COGWHEEL.has(state)) {
            // Uses the positive end of the rotation axis, e.g. axis Y gives UP.
            Direction facing = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE);
            renderGhostBuffer(CachedBuffers.partialFacingVertical(AllPartialModels.SHAFTLESS_LARGE_COGWHEEL, state, facing), poseStack, buffers, packedLight);
            renderGhostBuffer(CachedBuffers.partialFacingVertical(AllPartialModels.COGWHEEL_SHAFT, state, facing), poseStack, buffers, packedLight);
            return true;
        }

        if (state.getBlock() instanceof AbstractEncasedShaftBlock) {
            // Encased shafts show a plain shaft turned to the same axis as the block's rotation.
            BlockState shaftState = AllBlocks.SHAFT.getDefaultState().setValue(BlockStateProperties.AXIS, axis);
            renderGhostBuffer(CachedBuffers.block(KineticBlockEntityRenderer.KINETIC_BLOCK, shaftState), poseStack, buffers, packedLight);
            return true;
        }

        if (state.getBlock() instanceof CreativeMotorBlock) {
            renderGhostBuffer(CachedBuffers.partialFacing(AllPartialModels.SHAFT_HALF, state), poseStack, buffers, packedLight);
            return true;
        }

        if (state.getBlock() instanceof GearboxBlock) {
            // Half shafts go on the four faces whose axis differs from the gearbox AXIS, since the
            // two faces along that axis are skipped.
            Direction.Axis boxAxis = state.getValue(BlockStateProperties.AXIS);
            for (Direction direction : DIRECTIONS) {
                if (direction.getAxis() != boxAxis) {
                    renderGhostBuffer(CachedBuffers.partialFacing(AllPartialModels.SHAFT_HALF, state, direction), poseStack, buffers, packedLight);
                }
            }
            return true;
        }

        if (state.getBlock() instanceof GearshiftBlock) {
            // Exactly two half shafts are drawn, one at each end of the rotation axis.
            for (Direction direction : DIRECTIONS) {
                if (direction.getAxis() == axis) {
                    renderGhostBuffer(CachedBuffers.partialFacing(AllPartialModels.SHAFT_HALF, state, direction), poseStack, buffers, packedLight);
                }
            }
            return true;
        }

        if (AllBlocks.CRUSHING_WHEEL.has(state)) {
            renderGhostBuffer(CachedBuffers.partial(AllPartialModels.CRUSHING_WHEEL, state), poseStack, buffers, packedLight);
            return true;
        }

        if (AllBlocks.MILLSTONE.has(state)) {
            renderGhostBuffer(CachedBuffers.partial(AllPartialModels.MILLSTONE_COG, state), poseStack, buffers, packedLight);
            return true;
        }

        if (AllBlocks.MECHANICAL_PRESS.has(state)) {
            BlockState shaftState = AllBlocks.SHAFT.getDefaultState().setValue(BlockStateProperties.AXIS, axis);
            renderGhostBuffer(CachedBuffers.block(KineticBlockEntityRenderer.KINETIC_BLOCK, shaftState), poseStack, buffers, packedLight);
            // Falls back to NORTH when the state has no HORIZONTAL_FACING.
            Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING) ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
            renderGhostBuffer(CachedBuffers.partialFacing(AllPartialModels.MECHANICAL_PRESS_HEAD, state, facing), poseStack, buffers, packedLight);
            return true;
        }

        if (AllBlocks.MECHANICAL_MIXER.has(state)) {
            renderGhostBuffer(CachedBuffers.partial(AllPartialModels.SHAFTLESS_COGWHEEL, state), poseStack, buffers, packedLight);
            SuperByteBuffer pole = CachedBuffers.partial(AllPartialModels.MECHANICAL_MIXER_POLE, state);
            // Moves the pole down by 14/32 = 0.4375 block units. This is in unit-block space,
            // before the cell scale shrinks it.
            pole.translate(0.0F, -14.0F / 32.0F, 0.0F);
            renderGhostBuffer(pole, poseStack, buffers, packedLight);
            SuperByteBuffer head = CachedBuffers.partial(AllPartialModels.MECHANICAL_MIXER_HEAD, state);
            head.translate(0.0F, -14.0F / 32.0F, 0.0F);
            renderGhostBuffer(head, poseStack, buffers, packedLight);
            return true;
        }

        // Other rotating blocks fall through to here and show only their block model.
        return false;
    }

    private static void renderGhostBuffer(SuperByteBuffer buffer, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // The solid type is requested, but the buffers passed in from render are ghostBuffers,
        // which return the translucent alpha-capped consumer whatever type is asked for.
        buffer.light(packedLight).renderInto(poseStack, buffers.getBuffer(RenderType.solid()));
    }

    /**
     * Builds the unit look vector used for FACING: yaw 0 points to +Z, yaw 90 points to -X, and
     * positive pitch points downward.
     */
    private static Vec3 viewVector(float yaw, float pitch) {
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        double cosPitch = Math.cos(pitchRadians);
        return new Vec3(-Math.sin(yawRadians) * cosPitch, -Math.sin(pitchRadians), Math.cos(yawRadians) * cosPitch);
    }

    /**
     * Spans one micro cell in host-local units, e.g. pos (1, 2, 0) covers x from CELL to 2*CELL
     * and y from 2*CELL to 3*CELL.
     */
    private static AABB cellBox(MicroPos pos) {
        double minX = pos.x() * CELL;
        double minY = pos.y() * CELL;
        double minZ = pos.z() * CELL;
        return new AABB(minX, minY, minZ, minX + CELL, minY + CELL, minZ + CELL);
    }

    /**
     * Forwards every vertex attribute unchanged except alpha, which is clamped to GHOST_ALPHA. For
     * example, alpha 255 becomes 105 and alpha 60 stays 60.
     */
    private static final class GhostVertexConsumer extends VertexConsumerWrapper {
        private GhostVertexConsumer(VertexConsumer parent) {
            super(parent);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Returning this rather than the parent's result keeps chained calls such as setColor
            // going through the wrapper's clamp.
            parent.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            parent.setColor(r, g, b, Math.min(a, GHOST_ALPHA));
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            parent.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            parent.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            parent.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            parent.setNormal(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer misc(VertexFormatElement element, int... values) {
            parent.misc(element, values);
            return this;
        }
    }
}
