/*
 * Draws everything placed inside a precision space block: each occupied micro cell's block state
 * is shrunk and translated into its slot of the host block. Each space has a VirtualMicroWorld,
 * created on first use. It mirrors the space's cell states and block entity data into a virtual
 * render world, so world-aware block models and registered block entity renderers can draw against
 * neighbouring cells. For every frame, render first syncs that world, then ticks Create proxies at
 * most once per game tick, then draws cell by cell. Kinetic cells that no registered renderer drew
 * get Create's rotating shaft, cog and part models, animated from game time and speed.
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
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.gearbox.GearboxBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.simpleRelays.ICogWheel;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;
import com.simibubi.create.content.kinetics.simpleRelays.encased.EncasedCogwheelBlock;
import com.simibubi.create.content.kinetics.transmission.ClutchBlock;
import com.simibubi.create.content.kinetics.transmission.GearshiftBlock;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import dev.galtaria.GaltaRia;
import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;
import dev.galtaria.interaction.MicroPos;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.pipeline.VertexConsumerWrapper;

import org.joml.Quaternionf;

/**
 * Keeps one VirtualMicroWorld per space in a weak map that both render and the static
 * getVirtualBlockEntity reach. Drawing falls back from the world-aware static model, to the
 * registered block entity renderer, to hand-built kinetic models, so a failure at one stage never
 * stops the other cells from drawing.
 */
public final class PrecisionSpaceRenderer implements BlockEntityRenderer<PrecisionSpaceBlockEntity> {
    /**
     * The most recently constructed renderer, which lets static callers reach its virtual worlds.
     * It stays null until a renderer is built, and each new construction replaces it.
     */
    private static PrecisionSpaceRenderer activeInstance;
    /**
     * The edge length of one micro cell in host-block units, the reciprocal of MicroPos.SCALE. It
     * is used both to offset a cell into place and to shrink its unit-cube model.
     */
    private static final float SCALE = 1.0F / MicroPos.SCALE;
    /**
     * Cached once, so the per-frame direction loops do not allocate a fresh values array.
     */
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * One BlockPos per cell index, with coordinates equal to the micro coordinates. Every virtual
     * world shares it and only reads it, so proxies in every space sit at the same virtual
     * positions.
     */
    private static final BlockPos[] MICRO_BLOCK_POSITIONS = createMicroBlockPositions();

    private final BlockRenderDispatcher blockRenderer;
    private final BlockEntityRenderDispatcher blockEntityRenderer;
    private final PrecisionBeltRenderer precisionBeltRenderer;
    /**
     * Weak keys let a space's virtual world, with its proxies and render world, be dropped once
     * nothing else holds that space.
     */
    private final Map<PrecisionSpaceBlockEntity, VirtualMicroWorld> virtualWorlds = new WeakHashMap<>();

    public PrecisionSpaceRenderer(BlockEntityRendererProvider.Context context) {
        Minecraft minecraft = Minecraft.getInstance();
        this.blockRenderer = minecraft.getBlockRenderer();
        this.blockEntityRenderer = minecraft.getBlockEntityRenderDispatcher();
        this.precisionBeltRenderer = new PrecisionBeltRenderer(context);
        // Publishing here is what lets getVirtualBlockEntity work before any frame has been
        // rendered.
        activeInstance = this;
    }

    /** Returns the client-side proxy block entity of a micro cell, or null if there is none. */
    public static BlockEntity getVirtualBlockEntity(PrecisionSpaceBlockEntity space, int index) {
        // Null space, negative index or index at or beyond CELL_COUNT all yield null instead of an
        // array fault.
        if (space == null || index < 0 || index >= MicroPos.CELL_COUNT) {
            return null;
        }

        // Read once into a local, so the lambda below and the map lookup use the same renderer
        // even if another instance is constructed meanwhile.
        PrecisionSpaceRenderer renderer = activeInstance;
        if (renderer == null) {
            return null;
        }

        // A static context needs the explicit outer reference to build the inner class. The world
        // goes into the same map render uses, so callers and drawing share one set of proxies.
        VirtualMicroWorld virtual = renderer.virtualWorlds.computeIfAbsent(space, ignored -> renderer.new VirtualMicroWorld());
        // Syncing first makes the returned proxy reflect the latest snapshot. This call may
        // create, replace or reset proxies as a side effect.
        virtual.sync(space);
        return virtual.blockEntities[index];
    }

    @Override
    public void render(
            PrecisionSpaceBlockEntity space,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            int packedOverlay) {
        // With no level the time is 0, so every animation freezes at its per-position offset
        // angle.
        long gameTime = space.getLevel() == null ? 0L : space.getLevel().getGameTime();
        // The world is created lazily on the first frame and reused after that; sync alone decides
        // what changes inside it.
        VirtualMicroWorld virtual = virtualWorlds.computeIfAbsent(space, ignored -> new VirtualMicroWorld());
        virtual.sync(space);
        // Must follow sync, because ticking walks the occupied list and proxies that sync
        // rebuilds.
        virtual.tickCreateRenderState(space);

        // Only non-air cells are visited, in ascending index order, as recorded by the last sync
        // that changed a state.
        for (int renderIndex = 0; renderIndex < virtual.occupiedCount(); renderIndex++) {
            int i = virtual.occupiedIndex(renderIndex);
            BlockState state = space.getState(i);
            MicroPos microPos = MicroPos.fromIndex(i);

            poseStack.pushPose();
            // Translate in host units before scaling, so the model's unit cube lands in its slot.
            // For example, cell x=3 is shifted by 3*SCALE and then spans SCALE along x.
            poseStack.translate(microPos.x() * SCALE, microPos.y() * SCALE, microPos.z() * SCALE);
            poseStack.scale(SCALE, SCALE, SCALE);

            // Blocks with an animated entity shape have no static model to bake. Their block
            // entity renderer below draws the whole body.
            if (state.getRenderShape() != RenderShape.ENTITYBLOCK_ANIMATED) {
                virtual.renderStaticBlock(
                        i,
                        state,
                        poseStack,
                        buffers,
                        packedLight,
                        packedOverlay);
            }
            // True only when the belt path or a registered renderer drew without throwing. A
            // missing renderer, a missing proxy or a flagged error all give false.
            boolean renderedByRegisteredRenderer = virtual.renderBlockEntity(
                    i,
                    partialTick,
                    poseStack,
                    buffers,
                    packedLight,
                    packedOverlay,
                    space.getBlockPos());

            // The kinetic fallback runs only when nothing drew the moving parts, so a registered
            // renderer and these models never overlap.
            if (!renderedByRegisteredRenderer && space.isKinetic(i)) {
                float speed = space.getKineticSpeed(i);
                // Shafts, plain small cogs and large cogs are drawn whole here. Any other kinetic
                // block falls through to the per-type parts.
                if (!renderBareKinetic(state, microPos, speed, gameTime, partialTick, poseStack, buffers, packedLight)) {
                    renderKineticPartials(
                            space,
                            i,
                            state,
                            microPos,
                            speed,
                            gameTime,
                            partialTick,
                            poseStack,
                            buffers,
                            packedLight,
                            packedOverlay);
                }
            }

            // Popping once per cell keeps the next cell's translate and scale independent of this
            // one.
            poseStack.popPose();
        }

        // Runs after all cells, with every per-cell pose popped, so the preview is drawn in the
        // host block's unscaled space.
        EngineeringPreviewRenderer.render(
                space,
                poseStack,
                buffers,
                packedLight,
                packedOverlay);
    }

    /**
     * Returns true when this method drew the complete kinetic body and false to let
     * renderKineticPartials try. It is false for any non-IRotate block and for block types not
     * matched below.
     */
    private boolean renderBareKinetic(
            BlockState state,
            MicroPos pos,
            float speed,
            long gameTime,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight) {
        if (!(state.getBlock() instanceof IRotate rotate)) {
            return false;
        }

        Direction.Axis axis = rotate.getRotationAxis(state);
        // This angle includes the position-dependent offset, so adjacent meshing parts appear
        // interlocked.
        float bodyAngle = angleDegrees(speed, gameTime, partialTick, state, axis, pos);

        // Plain shafts, and small cogs that are not encased, are drawn from their full block model
        // spinning about their axis.
        if (state.getBlock() instanceof ShaftBlock || (ICogWheel.isSmallCog(state)
                && !(state.getBlock() instanceof EncasedCogwheelBlock))) {
            SuperByteBuffer model = CachedBuffers.block(KineticBlockEntityRenderer.KINETIC_BLOCK, state);
            renderRotatingPartial(model, axis, bodyAngle, poseStack, buffers, packedLight);
            return true;
        }

        // A large cog is drawn shaftless, with its shaft as a separate part. The two take
        // different offsets: rotationOffset adds 11.25 degrees for large cogs on odd-parity cells,
        // while the shaft uses only the parity offset. On an odd-parity cell the cog gets 11.25
        // and the shaft 0.
        if (AllBlocks.LARGE_COGWHEEL.has(state)) {
            // The partial models are oriented toward the positive end of the rotation axis, for
            // example EAST for axis X.
            Direction facing = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE);
            SuperByteBuffer cog = CachedBuffers
                    .partialFacingVertical(AllPartialModels.SHAFTLESS_LARGE_COGWHEEL, state, facing);
            renderRotatingPartial(cog, axis, bodyAngle, poseStack, buffers, packedLight);
            float shaftAngle = angleDegreesWithOffset(speed, gameTime, partialTick,
                    shaftRotationOffset(axis, pos));
            SuperByteBuffer shaft = CachedBuffers
                    .partialFacingVertical(AllPartialModels.COGWHEEL_SHAFT, state, facing);
            renderRotatingPartial(shaft, axis, shaftAngle, poseStack, buffers, packedLight);
            return true;
        }

        return false;
    }

    /**
     * Draws only the moving parts for each supported Create block type. The first matching branch
     * draws and returns, so a type matching several tests takes the earliest one, and unmatched
     * types draw nothing.
     */
    private void renderKineticPartials(
            PrecisionSpaceBlockEntity space,
            int index,
            BlockState state,
            MicroPos pos,
            float speed,
            long gameTime,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            int packedOverlay) {
        if (!(state.getBlock() instanceof IRotate rotate)) {
            return;
        }

        Direction.Axis axis = rotate.getRotationAxis(state);
        // Shared by most branches below. The gearbox and gearshift branches compute their own
        // per-side angles instead.
        float baseAngle = angleDegrees(speed, gameTime, partialTick, state, axis, pos);

        // Millstone and crushing wheel each need just one part spinning about the block's axis.
        if (AllBlocks.MILLSTONE.has(state)) {
            SuperByteBuffer cog = CachedBuffers.partial(AllPartialModels.MILLSTONE_COG, state);
            renderRotatingPartial(cog, axis, baseAngle, poseStack, buffers, packedLight);
            return;
        }

        if (AllBlocks.CRUSHING_WHEEL.has(state)) {
            SuperByteBuffer wheel = CachedBuffers.partial(AllPartialModels.CRUSHING_WHEEL, state);
            renderRotatingPartial(wheel, axis, baseAngle, poseStack, buffers, packedLight);
            return;
        }

        // The press gets a spinning shaft built from a shaft state on the same axis. Its head is
        // drawn static, with no rotation or travel.
        if (AllBlocks.MECHANICAL_PRESS.has(state)) {
            BlockState shaftState = AllBlocks.SHAFT.getDefaultState().setValue(BlockStateProperties.AXIS, axis);
            SuperByteBuffer shaft = CachedBuffers.block(KineticBlockEntityRenderer.KINETIC_BLOCK, shaftState);
            renderRotatingPartial(shaft, axis, baseAngle, poseStack, buffers, packedLight);

            // States without a horizontal facing draw the head as if facing NORTH.
            Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                    ? state.getValue(BlockStateProperties.HORIZONTAL_FACING)
                    : Direction.NORTH;
            SuperByteBuffer head = CachedBuffers.partialFacing(AllPartialModels.MECHANICAL_PRESS_HEAD, state, facing);
            head.light(packedLight).renderInto(poseStack, buffers.getBuffer(RenderType.solid()));
            return;
        }

        // The mixer's top cog spins on the rotation axis. Pole and head are lowered by
        // idleHeadOffset, 3.5/8 = 0.4375 of a block, and the head also spins about UP by the same
        // base angle.
        if (AllBlocks.MECHANICAL_MIXER.has(state)) {
            SuperByteBuffer topCog = CachedBuffers.partial(AllPartialModels.SHAFTLESS_COGWHEEL, state);
            renderRotatingPartial(topCog, axis, baseAngle, poseStack, buffers, packedLight);

            float idleHeadOffset = 3.5F / 8.0F;
            SuperByteBuffer pole = CachedBuffers.partial(AllPartialModels.MECHANICAL_MIXER_POLE, state);
            pole.translate(0.0F, -idleHeadOffset, 0.0F)
                    .light(packedLight)
                    .renderInto(poseStack, buffers.getBuffer(RenderType.solid()));
            SuperByteBuffer head = CachedBuffers.partial(AllPartialModels.MECHANICAL_MIXER_HEAD, state);
            head.rotateCentered((float) Math.toRadians(baseAngle), Direction.UP)
                    .translate(0.0F, -idleHeadOffset, 0.0F)
                    .light(packedLight)
                    .renderInto(poseStack, buffers.getBuffer(RenderType.cutoutMipped()));
            return;
        }

        // The encased cog is drawn shaftless in its small or large variant, and half shafts are
        // added only on the ends whose block state enables them.
        if (state.getBlock() instanceof EncasedCogwheelBlock encasedCog) {
            Direction modelFacing = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE);
            SuperByteBuffer cog = CachedBuffers.partialFacingVertical(
                    encasedCog.isLargeCog() ? AllPartialModels.SHAFTLESS_LARGE_COGWHEEL
                            : AllPartialModels.SHAFTLESS_COGWHEEL,
                    state,
                    modelFacing);
            renderRotatingPartial(cog, axis, baseAngle, poseStack, buffers, packedLight);

            // Only the two directions lying on the rotation axis can carry a half shaft. The
            // positive one maps to TOP_SHAFT and the negative one to BOTTOM_SHAFT.
            for (Direction direction : DIRECTIONS) {
                if (direction.getAxis() != axis) {
                    continue;
                }

                boolean positive = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE;
                boolean showShaft = state.getValue(
                        positive ? EncasedCogwheelBlock.TOP_SHAFT : EncasedCogwheelBlock.BOTTOM_SHAFT);
                if (showShaft) {
                    SuperByteBuffer shaft = CachedBuffers.partialFacing(AllPartialModels.SHAFT_HALF, state, direction);
                    renderRotatingPartial(shaft, axis, baseAngle, poseStack, buffers, packedLight);
                }
            }
            return;
        }

        // The creative motor gets one half shaft, taken from the partialFacing overload that is
        // given no direction.
        if (state.getBlock() instanceof CreativeMotorBlock) {
            SuperByteBuffer shaft = CachedBuffers.partialFacing(AllPartialModels.SHAFT_HALF, state);
            renderRotatingPartial(shaft, axis, baseAngle, poseStack, buffers, packedLight);
            return;
        }

        // The gearbox gets a half shaft on each of the four sides not on its own axis. Each side
        // computes its angle for that side's axis, then flips its sign relative to where the drive
        // comes from.
        if (state.getBlock() instanceof GearboxBlock) {
            Direction.Axis boxAxis = state.getValue(BlockStateProperties.AXIS);
            Direction sourceFacing = sourceFacing(space, index, pos);
            for (Direction direction : DIRECTIONS) {
                Direction.Axis directionAxis = direction.getAxis();
                if (directionAxis == boxAxis) {
                    continue;
                }

                float angle = angleDegrees(speed, gameTime, partialTick, state, directionAxis, pos);
                // Example with the source toward NORTH: NORTH keeps +1, SOUTH shares the axis but
                // is not the source so it flips, WEST shares the negative axis direction so it
                // flips, and EAST keeps +1. With zero speed or an unknown source, no side is
                // flipped.
                if (speed != 0.0F && sourceFacing != null) {
                    if (sourceFacing.getAxis() == directionAxis) {
                        angle *= sourceFacing == direction ? 1.0F : -1.0F;
                    } else if (sourceFacing.getAxisDirection() == direction.getAxisDirection()) {
                        angle *= -1.0F;
                    }
                }

                SuperByteBuffer shaft = CachedBuffers.partialFacing(AllPartialModels.SHAFT_HALF, state, direction);
                renderRotatingPartial(shaft, directionAxis, angle, poseStack, buffers, packedLight);
            }
            return;
        }

        // Gearshift-style blocks draw both half shafts on their axis. When powered and the source
        // side is known, the side away from the source runs reversed, or stopped if the block is
        // also a ClutchBlock.
        if (state.getBlock() instanceof GearshiftBlock) {
            Direction sourceFacing = sourceFacing(space, index, pos);
            boolean powered = state.getValue(BlockStateProperties.POWERED);
            boolean clutch = state.getBlock() instanceof ClutchBlock;
            for (Direction direction : DIRECTIONS) {
                if (direction.getAxis() != axis) {
                    continue;
                }

                float modifier = 1.0F;
                if (sourceFacing != null && direction != sourceFacing && powered) {
                    modifier = clutch ? 0.0F : -1.0F;
                }

                // Speed is scaled before the angle is computed, so a stopped clutch side still
                // shows its fixed position offset, not zero.
                float angle = angleDegrees(speed * modifier, gameTime, partialTick, state, axis, pos);
                SuperByteBuffer shaft = CachedBuffers.partialFacing(AllPartialModels.SHAFT_HALF, state, direction);
                renderRotatingPartial(shaft, axis, angle, poseStack, buffers, packedLight);
            }
            return;
        }

        // Any remaining encased shaft draws a plain shaft model on the same axis. The casing comes
        // from the static pass.
        if (state.getBlock() instanceof AbstractEncasedShaftBlock) {
            BlockState shaftState = AllBlocks.SHAFT.getDefaultState().setValue(BlockStateProperties.AXIS, axis);
            SuperByteBuffer shaft = CachedBuffers.block(KineticBlockEntityRenderer.KINETIC_BLOCK, shaftState);
            renderRotatingPartial(shaft, axis, baseAngle, poseStack, buffers, packedLight);
        }
    }

    /**
     * Gives the direction from this cell toward the cell feeding it rotation, or null when there
     * is no source (negative index) or the source is this same cell. Example: current (3,2,2) and
     * source (3,2,5) give dz=3, which getNearest turns into SOUTH.
     */
    private static Direction sourceFacing(PrecisionSpaceBlockEntity space, int index, MicroPos current) {
        int sourceIndex = space.getKineticSource(index);
        if (sourceIndex < 0) {
            return null;
        }

        MicroPos source = MicroPos.fromIndex(sourceIndex);
        int dx = source.x() - current.x();
        int dy = source.y() - current.y();
        int dz = source.z() - current.z();
        if (dx == 0 && dy == 0 && dz == 0) {
            return null;
        }

        return Direction.getNearest(dx, dy, dz);
    }

    /**
     * Sets light, then spins the cached buffer about its centre around the positive end of the
     * axis, and draws into the solid layer. Every rotating part therefore shares that layer and
     * sign convention.
     */
    private static void renderRotatingPartial(
            SuperByteBuffer buffer,
            Direction.Axis axis,
            float angleDegrees,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight) {
        Direction positive = Direction.get(Direction.AxisDirection.POSITIVE, axis);
        buffer.light(packedLight);
        buffer.rotateCentered((float) Math.toRadians(angleDegrees), positive);
        buffer.renderInto(poseStack, buffers.getBuffer(RenderType.solid()));
    }

    private static float angleDegrees(
            float speed,
            long gameTime,
            float partialTick,
            BlockState state,
            Direction.Axis axis,
            MicroPos pos) {
        // Elapsed ticks times speed times 0.3, plus the position offset, wrapped by 360. Example:
        // speed 32, time 100, partialTick 0.5 gives 964.8 plus 22.5, which is 987.3 and wraps to
        // 267.3. Negative speeds give a remainder in (-360, 0].
        return (float) (((gameTime + partialTick) * speed * 0.3d
                + rotationOffset(state, axis, pos)) % 360.0d);
    }

    /**
     * Same formula, with the caller's offset in place of rotationOffset, for parts that must not
     * take the large-cog extra.
     */
    private static float angleDegreesWithOffset(float speed, long gameTime, float partialTick, float offset) {
        return (float) (((gameTime + partialTick) * speed * 0.3d + offset) % 360.0d);
    }

    /**
     * Ignores the coordinate along the axis and checks the parity of the other two. Example: axis
     * Y at (2,5,4) sums x+z=6, which is even, so the offset is 22.5. At (1,5,2) the sum is 3,
     * which is odd, so it is 0.
     */
    private static float shaftRotationOffset(Direction.Axis axis, MicroPos pos) {
        int x = axis == Direction.Axis.X ? 0 : pos.x();
        int y = axis == Direction.Axis.Y ? 0 : pos.y();
        int z = axis == Direction.Axis.Z ? 0 : pos.z();
        boolean offset = ((x + y + z) & 1) == 0;
        return offset ? 22.5F : 0.0F;
    }

    /**
     * Even parity gives 22.5 for every part. Odd parity gives 11.25 only for large cogs and 0
     * otherwise, so neighbouring small and large cogs are staggered against each other.
     */
    private static float rotationOffset(BlockState state, Direction.Axis axis, MicroPos pos) {
        int x = axis == Direction.Axis.X ? 0 : pos.x();
        int y = axis == Direction.Axis.Y ? 0 : pos.y();
        int z = axis == Direction.Axis.Z ? 0 : pos.z();
        boolean offset = ((x + y + z) & 1) == 0;

        if (offset) {
            return 22.5F;
        }
        return state.getBlock() instanceof ICogWheel cog && cog.isLargeCog() ? 11.25F : 0.0F;
    }

    private static void rotateCentered(PoseStack poseStack, Direction.Axis axis, float angleDegrees) {
        float radians = (float) Math.toRadians(angleDegrees);
        Quaternionf rotation = switch (axis) {
            case X -> new Quaternionf().rotationX(radians);
            case Y -> new Quaternionf().rotationY(radians);
            case Z -> new Quaternionf().rotationZ(radians);
        };

        poseStack.translate(0.5F, 0.5F, 0.5F);
        poseStack.mulPose(rotation);
        poseStack.translate(-0.5F, -0.5F, -0.5F);
    }

    /**
     * Runs once during class initialisation, since the static field above calls it.
     */
    private static BlockPos[] createMicroBlockPositions() {
        BlockPos[] positions = new BlockPos[MicroPos.CELL_COUNT];
        for (int i = 0; i < positions.length; i++) {
            MicroPos micro = MicroPos.fromIndex(i);
            positions[i] = new BlockPos(micro.x(), micro.y(), micro.z());
        }
        return positions;
    }

    /**
     * Overrides only supportsVisualization, returning false. Everything else is inherited
     * unchanged from VirtualRenderWorld.
     */
    private static final class NonVisualVirtualRenderWorld extends VirtualRenderWorld {
        private NonVisualVirtualRenderWorld(
                Level level,
                int minBuildHeight,
                int height,
                Vec3i biomeOffset,
                Runnable onBlockUpdated) {
            super(level, minBuildHeight, height, biomeOffset, onBlockUpdated);
        }

        @Override
        public boolean supportsVisualization() {
            return false;
        }
    }

    /** Client-only stand-in for the real 7x7x7 level consumed by Create's renderers. */
    private final class VirtualMicroWorld {
        /**
         * Replaced whenever the host level changes. sourceLevel records which level the current
         * virtual world was built from.
         */
        private VirtualRenderWorld level;
        private Level sourceLevel;
        /**
         * Mirrors the last synced cell states, so equal states can be skipped. Air means the cell
         * is empty.
         */
        private final BlockState[] states = new BlockState[MicroPos.CELL_COUNT];
        private final BlockEntity[] blockEntities = new BlockEntity[MicroPos.CELL_COUNT];
        /**
         * Set when creating, loading or rendering a cell's proxy throws. Render and tick then skip
         * that proxy until the state changes or the proxy is reset.
         */
        private final boolean[] renderErrored = new boolean[MicroPos.CELL_COUNT];
        /**
         * Used only so the warning for a failing static render is logged once per failure streak.
         * A successful render clears it.
         */
        private final boolean[] staticRenderErrored = new boolean[MicroPos.CELL_COUNT];
        /**
         * Per-cell revisions last copied from the space. Long.MIN_VALUE means never synced, which
         * forces the next sync to read the cell.
         */
        private final long[] syncedStateRevision = new long[MicroPos.CELL_COUNT];
        private final long[] syncedBlockEntityRevision = new long[MicroPos.CELL_COUNT];
        /**
         * Reused for every static render and reseeded before each use, so model variants stay
         * stable from frame to frame.
         */
        private final RandomSource blockRenderRandom = RandomSource.create();
        /**
         * The first occupiedCount entries hold the indices of non-air cells in ascending order.
         * Render and tick walk only these.
         */
        private final int[] occupiedIndices = new int[MicroPos.CELL_COUNT];
        private int occupiedCount;
        /**
         * When this equals the space's snapshot revision, sync returns without touching anything.
         */
        private long syncedRevision = Long.MIN_VALUE;
        /**
         * The game time of the last proxy tick, used to keep ticking to once per game tick however
         * many frames are drawn.
         */
        private long lastClientTick = Long.MIN_VALUE;

        private VirtualMicroWorld() {
            // Start as empty cells with never-synced revisions, so the first sync fills
            // everything.
            Arrays.fill(states, Blocks.AIR.defaultBlockState());
            Arrays.fill(syncedStateRevision, Long.MIN_VALUE);
            Arrays.fill(syncedBlockEntityRevision, Long.MIN_VALUE);
        }

        /** Copies changed block/BlockEntity state while leaving unchanged proxies warm. */
        private void sync(PrecisionSpaceBlockEntity space) {
            Level realLevel = space.getLevel();
            // With no level, sync does nothing, and the previous mirrors are kept as they were.
            if (realLevel == null) {
                return;
            }

            // On the first sync or a level change, a fresh world is built, with minimum height 0,
            // height 16 and the host position as biome offset. Every mirror is reset so each cell
            // is re-read.
            if (level == null || sourceLevel != realLevel) {
                sourceLevel = realLevel;
                level = new NonVisualVirtualRenderWorld(realLevel, 0, 16, space.getBlockPos(), () -> {
                });
                Arrays.fill(states, Blocks.AIR.defaultBlockState());
                Arrays.fill(blockEntities, null);
                Arrays.fill(renderErrored, false);
                Arrays.fill(staticRenderErrored, false);
                Arrays.fill(syncedStateRevision, Long.MIN_VALUE);
                Arrays.fill(syncedBlockEntityRevision, Long.MIN_VALUE);
                occupiedCount = 0;
                syncedRevision = Long.MIN_VALUE;
                lastClientTick = Long.MIN_VALUE;
            }

            long revision = space.getSnapshotRevision();
            // The snapshot revision covers the whole space, so an unchanged space costs only this
            // comparison per frame.
            if (revision == syncedRevision) {
                return;
            }

            boolean statesChanged = false;
            for (int i = 0; i < MicroPos.CELL_COUNT; i++) {
                long stateRevision = space.getStateRevision(i);
                // The revision is recorded even when the state turns out equal, so a cell is
                // compared again only when its revision moves.
                if (syncedStateRevision[i] == stateRevision) {
                    continue;
                }

                syncedStateRevision[i] = stateRevision;
                BlockPos pos = MICRO_BLOCK_POSITIONS[i];
                BlockState newState = space.getState(i);
                BlockState oldState = states[i];
                if (newState.equals(oldState)) {
                    continue;
                }

                // The old proxy is removed before the new state is placed. Its slot is then
                // emptied so reconciliation can build a matching one.
                BlockEntity previous = blockEntities[i];
                if (previous != null) {
                    try {
                        level.removeBlockEntity(pos);
                    } catch (Throwable ignored) {
                        // Preserve rendering for other blocks if a proxy's removal logic throws.
                    }
                }
                states[i] = newState;
                level.setBlock(pos, newState, Block.UPDATE_CLIENTS);
                blockEntities[i] = null;
                renderErrored[i] = false;
                staticRenderErrored[i] = false;
                statesChanged = true;
            }

            // The occupied list is rebuilt only when some state changed. Revision-only changes
            // keep the old list.
            if (statesChanged) {
                occupiedCount = 0;
                for (int i = 0; i < states.length; i++) {
                    if (!states[i].isAir()) {
                        occupiedIndices[occupiedCount++] = i;
                    }
                }
            }

            // Reconcile only the occupied cells.
            for (int occupied = 0; occupied < occupiedCount; occupied++) {
                int i = occupiedIndices[occupied];
                BlockPos pos = MICRO_BLOCK_POSITIONS[i];
                BlockState newState = states[i];
                BlockEntity proxy = blockEntities[i];
                // A proxy is needed only when the state reports a block entity and its block can
                // create one.
                boolean needsBlockEntity = newState.hasBlockEntity()
                        && newState.getBlock() instanceof EntityBlock;
                if (!needsBlockEntity) {
                    if (proxy != null) {
                        try {
                            level.removeBlockEntity(pos);
                        } catch (Throwable ignored) {
                            // Clear our stored reference even if mod cleanup throws.
                        }
                        blockEntities[i] = null;
                    }
                    continue;
                }

                // Keep the existing proxy when it still accepts the new state.
                if (proxy == null || !proxy.isValidBlockState(newState)) {
                    // A proxy is built for the new state. A null result skips the cell without
                    // changing its slot. Setting the level and state before registering means the
                    // virtual world receives a fully set up proxy.
                    try {
                        proxy = ((EntityBlock) newState.getBlock()).newBlockEntity(pos, newState);
                        if (proxy == null) {
                            continue;
                        }
                        proxy.setLevel(level);
                        proxy.setBlockState(newState);
                        level.setBlockEntity(proxy);
                        blockEntities[i] = proxy;
                        renderErrored[i] = false;
                    } catch (Throwable throwable) {
                        blockEntities[i] = null;
                        renderErrored[i] = true;
                        GaltaRia.LOGGER.debug(
                                "Could not create virtual micro BlockEntity for {}", newState, throwable);
                    }
                } else if (!proxy.getBlockState().equals(newState)) {
                    // A kept proxy is told about state changes it still accepts, so its renderer
                    // sees current properties.
                    proxy.setBlockState(newState);
                }
            }

            for (int occupied = 0; occupied < occupiedCount; occupied++) {
                int i = occupiedIndices[occupied];
                long blockEntityRevision = space.getBlockEntityRevision(i);
                // This revision is also recorded when the proxy is missing or errored, so that
                // data is not retried until the space's revision for the cell changes again.
                if (syncedBlockEntityRevision[i] == blockEntityRevision) {
                    continue;
                }

                syncedBlockEntityRevision[i] = blockEntityRevision;
                BlockEntity proxy = blockEntities[i];
                if (proxy == null || renderErrored[i]) {
                    continue;
                }

                CompoundTag data = space.getBlockEntityData(i);
                // Missing data swaps in a fresh proxy holding default data, instead of keeping
                // stale data.
                if (data == null) {
                    resetVirtualBlockEntity(i);
                    continue;
                }

                try {
                    // Create's smart block entities take the client read path. Every other type
                    // loads with components through the virtual world's registries.
                    if (proxy instanceof SmartBlockEntity smart) {
                        smart.readClient(data, level.registryAccess());
                    } else {
                        proxy.loadWithComponents(data, level.registryAccess());
                    }
                    // Reapplied after loading, so the proxy keeps the mirrored state whatever the
                    // loaded data did to it.
                    proxy.setBlockState(states[i]);
                } catch (Throwable throwable) {
                    renderErrored[i] = true;
                    GaltaRia.LOGGER.debug(
                            "Could not load virtual micro BlockEntity data for {}", states[i], throwable);
                }
            }

            // Lighting is recomputed only when block states changed. Data-only updates leave it as
            // it was.
            if (statesChanged) {
                try {
                    level.runLightEngine();
                } catch (Throwable ignored) {
                    // Lighting is a client rendering enhancement and must not break rendering if it throws.
                }
            }

            // Recorded only after every cell is processed, so the next call with the same revision
            // skips all work.
            syncedRevision = revision;
        }

        /**
         * Replaces a cell's proxy with a fresh instance that has no loaded data. The error flag is
         * cleared first, so the new proxy can render and tick.
         */
        private void resetVirtualBlockEntity(int index) {
            if (level == null) {
                return;
            }

            BlockState state = states[index];
            BlockPos pos = MICRO_BLOCK_POSITIONS[index];
            BlockEntity previous = blockEntities[index];
            if (previous != null) {
                try {
                    level.removeBlockEntity(pos);
                } catch (Throwable ignored) {
                    // Tiny-block BlockEntities are client render proxies only.
                }
            }
            blockEntities[index] = null;
            renderErrored[index] = false;

            if (state.hasBlockEntity() && state.getBlock() instanceof EntityBlock entityBlock) {
                try {
                    BlockEntity replacement = entityBlock.newBlockEntity(pos, state);
                    if (replacement != null) {
                        replacement.setLevel(level);
                        replacement.setBlockState(state);
                        level.setBlockEntity(replacement);
                        blockEntities[index] = replacement;
                    }
                } catch (Throwable throwable) {
                    renderErrored[index] = true;
                    GaltaRia.LOGGER.debug(
                            "Could not reset virtual micro BlockEntity for {}", state, throwable);
                }
            }
        }

        /**
         * Renders the cell's model through the virtual world, so models that depend on their
         * surroundings see the sibling cells. If that throws, the model is drawn in isolation with
         * renderSingleBlock. Only a failure of that fallback too leaves the cell undrawn.
         */
        private void renderStaticBlock(
                int index,
                BlockState state,
                PoseStack poseStack,
                MultiBufferSource buffers,
                int packedLight,
                int packedOverlay) {
            if (level == null) {
                return;
            }

            BlockPos pos = MICRO_BLOCK_POSITIONS[index];
            try {
                // The host block's light is injected for this draw and always cleared in finally,
                // even when the fallback path runs.
                level.setExternalLight(packedLight);
                BakedModel model = blockRenderer.getBlockModel(state);
                ModelData modelData = model.getModelData(level, pos, state, level.getModelData(pos));
                long seed = state.getSeed(pos);
                blockRenderRandom.setSeed(seed);
                for (RenderType renderType : model.getRenderTypes(state, blockRenderRandom, modelData)) {
                    // Reseeding before each layer gives every layer the same random sequence that
                    // picked the render types.
                    blockRenderRandom.setSeed(seed);
                    blockRenderer.renderBatched(
                            state,
                            pos,
                            level,
                            poseStack,
                            buffers.getBuffer(renderType),
                            true,
                            blockRenderRandom,
                            modelData,
                            renderType);
                }
                staticRenderErrored[index] = false;
            } catch (Throwable throwable) {
                // The warning is logged only on the first failure. Later frames fall back quietly
                // until a successful render clears the flag.
                if (!staticRenderErrored[index]) {
                    staticRenderErrored[index] = true;
                    GaltaRia.LOGGER.warn(
                            "World-aware tiny block rendering failed for {} at micro cell {}; using isolated fallback",
                            state, index, throwable);
                }
                try {
                    blockRenderer.renderSingleBlock(state, poseStack, buffers, packedLight, packedOverlay);
                } catch (Throwable fallbackFailure) {
                    // A fallback failure is logged at debug level only, because it can repeat
                    // every frame.
                    GaltaRia.LOGGER.debug(
                            "Fallback tiny block rendering also failed for {} at micro cell {}",
                            state, index, fallbackFailure);
                }
            } finally {
                level.resetExternalLight();
            }
        }

        private void tickCreateRenderState(PrecisionSpaceBlockEntity space) {
            // No ticking happens before the first successful sync or without a level.
            if (level == null || space.getLevel() == null) {
                return;
            }

            long gameTime = space.getLevel().getGameTime();
            // Several frames within one game tick tick the proxies only once.
            if (gameTime == lastClientTick) {
                return;
            }

            lastClientTick = gameTime;
            for (int occupied = 0; occupied < occupiedCount; occupied++) {
                int i = occupiedIndices[occupied];
                BlockEntity proxy = blockEntities[i];
                // Only Create smart block entities are ticked, and errored proxies are skipped.
                if (!(proxy instanceof SmartBlockEntity smart) || renderErrored[i]) {
                    continue;
                }

                try {
                    // Advance client-side visual state once per game tick.
                    smart.tick();
                } catch (Throwable throwable) {
                    // A tick failure is logged at trace level and does not set the error flag, so
                    // the proxy keeps rendering and is tried again next tick.
                    GaltaRia.LOGGER.trace(
                            "Virtual render tick skipped for {}",
                            proxy.getType(), throwable);
                }
            }
        }

        private int occupiedCount() {
            return occupiedCount;
        }

        /**
         * Valid only for index below occupiedCount(). Entries beyond that are stale leftovers.
         */
        private int occupiedIndex(int index) {
            return occupiedIndices[index];
        }

        /**
         * Returns true when this cell's block entity was drawn, either by the belt renderer or by
         * a registered renderer. Any false result lets the caller fall back to kinetic models.
         */
        private boolean renderBlockEntity(
                int index,
                float partialTick,
                PoseStack poseStack,
                MultiBufferSource buffers,
                int packedLight,
                int packedOverlay,
                BlockPos hostWorldPos) {
            if (level == null || renderErrored[index]) {
                return false;
            }

            BlockEntity proxy = blockEntities[index];
            if (proxy == null) {
                return false;
            }

            try {
                // Belts bypass the registry. The belt renderer draws the belt and then its
                // transported items, scaled by SCALE and placed relative to the host block's world
                // position.
                if (proxy instanceof BeltBlockEntity belt) {
                    precisionBeltRenderer.render(
                            belt,
                            partialTick,
                            poseStack,
                            buffers,
                            packedLight,
                            packedOverlay);
                    precisionBeltRenderer.renderTransportedItems(
                            belt, partialTick, poseStack, buffers, packedLight,
                            packedOverlay, hostWorldPos, SCALE);
                    return true;
                }

                // No registered renderer for the proxy type counts as not drawn.
                BlockEntityRenderer renderer = blockEntityRenderer.getRenderer(proxy);
                if (renderer == null) {
                    return false;
                }
                MultiBufferSource effectiveBuffers = buffers;
                BlockState state = states[index];
                // Only chests whose state carries a chest type other than SINGLE get the
                // fixed-light buffers. Single chests use the buffers unchanged.
                if (state.getBlock() instanceof ChestBlock && state.hasProperty(BlockStateProperties.CHEST_TYPE)
                        && state.getValue(BlockStateProperties.CHEST_TYPE) != ChestType.SINGLE) {
                    // Double chests are drawn with the host block's light.
                    effectiveBuffers = fixedLightBuffers(buffers, packedLight);
                }
                renderer.render(
                        proxy,
                        partialTick,
                        poseStack,
                        effectiveBuffers,
                        packedLight,
                        packedOverlay);
                return true;
            } catch (Throwable throwable) {
                // After a failure the cell is flagged, so later frames skip this path and the
                // warning is not repeated until the proxy is rebuilt.
                renderErrored[index] = true;
                GaltaRia.LOGGER.warn(
                        "Tiny BlockEntity renderer failed for {} at micro cell {}. Falling back where possible.",
                        proxy.getType(),
                        index,
                        throwable);
                return false;
            }
        }
    }

    /**
     * Each buffer requested through the returned source is wrapped, so every vertex written to it
     * gets the given light.
     */
    private static MultiBufferSource fixedLightBuffers(MultiBufferSource delegate, int packedLight) {
        return renderType -> new FixedLightVertexConsumer(delegate.getBuffer(renderType), packedLight);
    }

    /** Replaces the lightmap coordinates of every vertex with a fixed value. */
    private static final class FixedLightVertexConsumer extends VertexConsumerWrapper {
        /**
         * The packed light is split into its low and high 16 bits. Example: 0x00A00030 gives
         * lightU 0x30 (48) and lightV 0xA0 (160).
         */
        private final int lightU;
        private final int lightV;

        private FixedLightVertexConsumer(VertexConsumer parent, int packedLight) {
            super(parent);
            this.lightU = packedLight & 0xffff;
            this.lightV = (packedLight >>> 16) & 0xffff;
        }

        /**
         * Each override returns the wrapper instead of the parent. A chained call on the returned
         * value therefore keeps going through setUv2's replacement.
         */
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            parent.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            parent.setColor(r, g, b, a);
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
            // The caller's light coordinates are ignored, and the fixed pair is written to every
            // vertex.
            parent.setUv2(lightU, lightV);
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

    /**
     * Never drawn when the host block itself is outside the view.
     */
    @Override
    public boolean shouldRenderOffScreen(PrecisionSpaceBlockEntity blockEntity) {
        return false;
    }
}
