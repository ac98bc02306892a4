// Stand-in for Sable's assembly helper: moves blocks (state + block entity) into and out of sub-levels and replays block updates.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevelContainer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SubLevelAssemblyHelper {
    /** Plots are allocated far away from the playable world, one slot per assembled sub-level. */
    private static final int PLOT_ORIGIN = 20_000_000;
    private static final int PLOT_SPACING = 4096;
    private static int nextPlot;

    private SubLevelAssemblyHelper() {
    }

    /**
     * Sends the updates a block change normally sends: client update (flag 2) and neighbour
     * updates (flag 1).
     */
    public static void markAndNotifyBlock(Level level, BlockPos pos, LevelChunk chunk, BlockState oldState, BlockState newState,
                                          int flags, int recursionLeft) {
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            level.sendBlockUpdated(pos, oldState, newState, flags);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            level.updateNeighborsAt(pos, newState.getBlock());
        }
    }

    /**
     * Moves blocks from originLevel to resultingLevel (old position -> new position), turning each
     * state by {@code rotation}. Listeners get beforeMove before anything is copied and afterMove
     * after the copy and the removal of the old blocks.
     */
    public static void moveBlocks(ServerLevel originLevel, ServerLevel resultingLevel, Map<BlockPos, BlockPos> moves, Rotation rotation) {
        List<BlockPos> olds = new ArrayList<>();
        List<BlockState> newStates = new ArrayList<>();
        List<CompoundTag> tags = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockPos> move : moves.entrySet()) {
            BlockState state = originLevel.getBlockState(move.getKey());
            if (state.isAir()) {
                continue;
            }
            BlockState newState = state.rotate(rotation);
            if (state.getBlock() instanceof BlockSubLevelAssemblyListener listener) {
                listener.beforeMove(originLevel, resultingLevel, newState, move.getKey(), move.getValue());
            }
            olds.add(move.getKey());
            newStates.add(newState);
        }
        // Copy states and block entities.
        for (int i = 0; i < olds.size(); i++) {
            BlockPos oldPos = olds.get(i);
            BlockEntity be = originLevel.getBlockEntity(oldPos);
            tags.add(be == null ? null : be.saveWithFullMetadata(originLevel.registryAccess()));
        }
        for (int i = 0; i < olds.size(); i++) {
            BlockPos newPos = moves.get(olds.get(i));
            resultingLevel.setBlock(newPos, newStates.get(i), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            CompoundTag tag = tags.get(i);
            BlockEntity moved = resultingLevel.getBlockEntity(newPos);
            if (tag != null && moved != null) {
                moved.loadWithComponents(tag, resultingLevel.registryAccess());
                moved.setChanged();
            }
        }
        // Clear the old positions (as a move: onRemove sees isMoving = true).
        for (BlockPos oldPos : olds) {
            if (originLevel == resultingLevel && moves.containsValue(oldPos)) {
                continue;
            }
            originLevel.setBlock(oldPos, Blocks.AIR.defaultBlockState(),
                    Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_MOVE_BY_PISTON);
        }
        for (int i = 0; i < olds.size(); i++) {
            BlockPos oldPos = olds.get(i);
            BlockState newState = newStates.get(i);
            if (newState.getBlock() instanceof BlockSubLevelAssemblyListener listener) {
                listener.afterMove(originLevel, resultingLevel, newState, oldPos, moves.get(oldPos));
            }
        }
        for (int i = 0; i < olds.size(); i++) {
            BlockPos newPos = moves.get(olds.get(i));
            markAndNotifyBlock(resultingLevel, newPos, resultingLevel.getChunkAt(newPos), Blocks.AIR.defaultBlockState(),
                    resultingLevel.getBlockState(newPos), Block.UPDATE_ALL, 512);
        }
    }

    /**
     * Assembles the given world blocks into a new sub-level: they move into a fresh plot of the
     * same level and the sub-level's pose places the plot where the blocks were.
     */
    public static ServerSubLevel assemble(ServerLevel level, Collection<BlockPos> blocks, BlockPos anchor) {
        int slot = nextPlot++;
        BlockPos plotAnchor = new BlockPos(PLOT_ORIGIN + slot * PLOT_SPACING, anchor.getY(), PLOT_ORIGIN);
        Map<BlockPos, BlockPos> moves = new LinkedHashMap<>();
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos pos : blocks) {
            BlockPos target = new BlockPos(plotAnchor.getX() + pos.getX() - anchor.getX(),
                    plotAnchor.getY() + pos.getY() - anchor.getY(), plotAnchor.getZ() + pos.getZ() - anchor.getZ());
            moves.put(pos.immutable(), target);
            minX = Math.min(minX, target.getX());
            minY = Math.min(minY, target.getY());
            minZ = Math.min(minZ, target.getZ());
            maxX = Math.max(maxX, target.getX());
            maxY = Math.max(maxY, target.getY());
            maxZ = Math.max(maxZ, target.getZ());
        }
        if (moves.isEmpty()) {
            minX = maxX = plotAnchor.getX();
            minY = maxY = plotAnchor.getY();
            minZ = maxZ = plotAnchor.getZ();
        }
        Pose3d pose = new Pose3d(
                new Vector3d(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5),
                new Quaterniond(),
                new Vector3d(plotAnchor.getX() + 0.5, plotAnchor.getY() + 0.5, plotAnchor.getZ() + 0.5));
        ServerSubLevel subLevel = new ServerSubLevel(UUID.randomUUID(), level,
                new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ), pose);
        SubLevelContainer.add(subLevel);
        moveBlocks(level, level, moves, Rotation.NONE);
        return subLevel;
    }

    /**
     * Moves every block of the sub-level's plot back into the world where its pose places it,
     * turned by the pose's yaw snapped to a quarter turn, and removes the sub-level.
     */
    public static void disassemble(ServerSubLevel subLevel) {
        ServerLevel level = subLevel.getLevel();
        Pose3d pose = subLevel.logicalPose();
        Rotation rotation = snappedRotation(pose.orientation());
        Map<BlockPos, BlockPos> moves = new LinkedHashMap<>();
        BlockPos min = subLevel.getPlotMin();
        BlockPos max = subLevel.getPlotMax();
        for (int x = min.getX(); x <= max.getX(); x++) {
            for (int y = min.getY(); y <= max.getY(); y++) {
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (level.getBlockState(pos).isAir()) {
                        continue;
                    }
                    moves.put(pos, BlockPos.containing(pose.transformPosition(Vec3.atCenterOf(pos))));
                }
            }
        }
        // While the blocks move, the plot still belongs to the sub-level (the listeners ask for it).
        moveBlocks(level, level, moves, rotation);
        SubLevelContainer.remove(subLevel);
    }

    /** The quarter turn about Y closest to where the orientation sends the +X axis. */
    public static Rotation snappedRotation(Quaterniond orientation) {
        Vector3d x = orientation.transform(new Vector3d(1, 0, 0));
        if (Math.abs(x.x) >= Math.abs(x.z)) {
            return x.x >= 0 ? Rotation.NONE : Rotation.CLOCKWISE_180;
        }
        // Rotation.CLOCKWISE_90 sends +X to +Z (east to south).
        return x.z > 0 ? Rotation.CLOCKWISE_90 : Rotation.COUNTERCLOCKWISE_90;
    }
}
