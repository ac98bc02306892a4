// Stand-in for Create's rotation propagation: a flood fill from the generators through blocks joined by shafts.
package com.simibubi.create.content.kinetics;

import com.simibubi.create.Create;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.gearbox.GearboxBlock;
import com.simibubi.create.content.kinetics.transmission.ClutchBlock;
import com.simibubi.create.content.kinetics.transmission.GearshiftBlock;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Rules: two kinetic blocks are joined when each has a shaft end towards the other. A block's
 * speed is signed along its own axis; going through a face, the speed is multiplied by the face
 * modifier of both blocks (1 for plain shafts, so a shaft line keeps its sign). Each connected
 * group is driven by its fastest generator (ties: lowest position); the group forms one network
 * whose id is that generator's position. A group without a running generator stands still.
 */
public final class RotationPropagator {
    private RotationPropagator() {
    }

    /** A kinetic block joined (or changed): recompute its group. */
    public static void handleAdded(Level level, BlockPos pos, KineticBlockEntity be) {
        if (level == null || level.isClientSide) {
            return;
        }
        be.setDetached(false);
        recompute(level, pos);
    }

    /** A kinetic block leaves: its former neighbours' groups are recomputed without it. */
    public static void handleRemoved(Level level, BlockPos pos, KineticBlockEntity be) {
        if (level == null || level.isClientSide) {
            return;
        }
        List<BlockPos> neighbours = new ArrayList<>();
        for (Direction d : Direction.values()) {
            BlockPos other = pos.relative(d);
            KineticBlockEntity n = kineticAt(level, other);
            // The block may already be gone from the level, so every kinetic neighbour is redone.
            if (n != null && n != be) {
                neighbours.add(other);
            }
        }
        be.setDetached(true);
        if (be.network != null) {
            KineticNetwork old = Create.TORQUE_PROPAGATOR.get(level, be.network);
            if (old != null && (old.members.containsKey(be) || old.sources.containsKey(be))) {
                old.remove(be);
            }
            be.network = null;
        }
        be.source = null;
        Set<BlockPos> done = new LinkedHashSet<>();
        for (BlockPos other : neighbours) {
            if (!done.contains(other)) {
                done.addAll(recompute(level, other));
            }
        }
    }

    /** The kinetic block entity at pos that takes part in propagation, or null. */
    public static KineticBlockEntity kineticAt(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof KineticBlockEntity kinetic) || kinetic.isRemoved() || kinetic.isDetached()) {
            return null;
        }
        return level.getBlockState(pos).getBlock() instanceof IRotate ? kinetic : null;
    }

    /** True when a (through face d) and b (through the opposite face) both have a shaft end. */
    public static boolean joined(Level level, KineticBlockEntity a, Direction d, KineticBlockEntity b) {
        BlockState as = level.getBlockState(a.getBlockPos());
        BlockState bs = level.getBlockState(b.getBlockPos());
        if (!(as.getBlock() instanceof IRotate ar) || !(bs.getBlock() instanceof IRotate br)) {
            return false;
        }
        return ar.hasShaftTowards(level, a.getBlockPos(), as, d)
                && br.hasShaftTowards(level, b.getBlockPos(), bs, d.getOpposite())
                && faceModifier(as, d) != 0 && faceModifier(bs, d.getOpposite()) != 0;
    }

    /**
     * How a block's speed appears on one of its shaft ends: a gearbox turns straight-through
     * rotation round and sends it on at right angles; a powered gearshift reverses its positive
     * side; a powered clutch cuts its positive side.
     */
    public static float faceModifier(BlockState state, Direction face) {
        if (state.getBlock() instanceof GearboxBlock) {
            float sign = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : -1;
            return face.getAxis() == Direction.Axis.Z ? -sign : sign;
        }
        boolean powered = state.hasProperty(BlockStateProperties.POWERED) && state.getValue(BlockStateProperties.POWERED);
        boolean positive = face.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        if (state.getBlock() instanceof ClutchBlock) {
            return powered && positive ? 0 : 1;
        }
        if (state.getBlock() instanceof GearshiftBlock) {
            return powered && positive ? -1 : 1;
        }
        return 1;
    }

    /** Recomputes speed, source and network of the group holding pos; returns the group's positions. */
    public static Set<BlockPos> recompute(Level level, BlockPos start) {
        KineticBlockEntity first = kineticAt(level, start);
        if (first == null) {
            return Set.of();
        }
        // The connected group.
        Map<BlockPos, KineticBlockEntity> group = new LinkedHashMap<>();
        ArrayDeque<KineticBlockEntity> queue = new ArrayDeque<>();
        group.put(first.getBlockPos(), first);
        queue.add(first);
        while (!queue.isEmpty()) {
            KineticBlockEntity cur = queue.poll();
            for (Direction d : Direction.values()) {
                BlockPos otherPos = cur.getBlockPos().relative(d);
                if (group.containsKey(otherPos)) {
                    continue;
                }
                KineticBlockEntity other = kineticAt(level, otherPos);
                if (other != null && joined(level, cur, d, other)) {
                    group.put(otherPos, other);
                    queue.add(other);
                }
            }
        }

        // The driving generator.
        KineticBlockEntity leader = null;
        for (KineticBlockEntity be : group.values()) {
            if (!(be instanceof GeneratingKineticBlockEntity) || be.getGeneratedSpeed() == 0) {
                continue;
            }
            if (leader == null || Math.abs(be.getGeneratedSpeed()) > Math.abs(leader.getGeneratedSpeed())
                    || (Math.abs(be.getGeneratedSpeed()) == Math.abs(leader.getGeneratedSpeed())
                    && be.getBlockPos().compareTo(leader.getBlockPos()) < 0)) {
                leader = be;
            }
        }

        // Speeds and sources, spreading out from the generator.
        Map<KineticBlockEntity, Float> speeds = new HashMap<>();
        Map<KineticBlockEntity, BlockPos> sources = new HashMap<>();
        if (leader != null) {
            speeds.put(leader, leader.getGeneratedSpeed());
            queue.add(leader);
            while (!queue.isEmpty()) {
                KineticBlockEntity cur = queue.poll();
                BlockState curState = level.getBlockState(cur.getBlockPos());
                for (Direction d : Direction.values()) {
                    KineticBlockEntity other = group.get(cur.getBlockPos().relative(d));
                    if (other == null || speeds.containsKey(other) || !joined(level, cur, d, other)) {
                        continue;
                    }
                    BlockState otherState = level.getBlockState(other.getBlockPos());
                    float speed = speeds.get(cur) * faceModifier(curState, d) * faceModifier(otherState, d.getOpposite());
                    speeds.put(other, speed);
                    sources.put(other, cur.getBlockPos().immutable());
                    queue.add(other);
                }
            }
        }
        Long networkId = leader == null ? null : leader.getBlockPos().asLong();

        // Apply.
        Set<KineticNetwork> touched = new LinkedHashSet<>();
        Map<KineticBlockEntity, Float> previous = new HashMap<>();
        for (KineticBlockEntity be : group.values()) {
            if (be.network != null && !be.network.equals(networkId)) {
                KineticNetwork old = Create.TORQUE_PROPAGATOR.get(level, be.network);
                if (old != null) {
                    old.removeSilently(be);
                    touched.add(old);
                }
            }
            previous.put(be, be.getTheoreticalSpeed());
            be.network = networkId;
            be.setSource(sources.get(be));
            be.setSpeed(speeds.getOrDefault(be, 0f));
            be.setDetached(false);
        }
        if (networkId != null) {
            KineticNetwork network = Create.TORQUE_PROPAGATOR.getOrCreate(level, networkId);
            network.clear();
            for (KineticBlockEntity be : group.values()) {
                network.add(be);
            }
            touched.remove(network);
            network.updateNetwork();
        } else {
            for (KineticBlockEntity be : group.values()) {
                be.updateFromNetwork(0, 0, 0);
            }
        }
        for (KineticNetwork old : touched) {
            if (old.isEmpty()) {
                Create.TORQUE_PROPAGATOR.removeNetwork(level, old.id);
            } else {
                old.updateNetwork();
            }
        }
        for (KineticBlockEntity be : group.values()) {
            float before = previous.get(be);
            if (Float.compare(before, be.getTheoreticalSpeed()) != 0) {
                be.onSpeedChanged(before);
                be.setChanged();
                be.sendData();
            }
        }
        return group.keySet();
    }
}
