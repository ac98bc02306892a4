// Stand-in for Create's redstone link block entity: sends the redstone power around it, or (as receiver) outputs what the network hands it.
package com.simibubi.create.content.redstone.link;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class RedstoneLinkBlockEntity extends SmartBlockEntity {
    private LinkBehaviour link;
    private int transmittedSignal;
    private int receivedSignal;

    public RedstoneLinkBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        link = new LinkBehaviour(this, this::isReceiver, () -> transmittedSignal, this::setReceivedSignal);
        behaviours.add(link);
    }

    public boolean isReceiver() {
        BlockState state = getBlockState();
        return state.hasProperty(RedstoneLinkBlock.RECEIVER) && state.getValue(RedstoneLinkBlock.RECEIVER);
    }

    public LinkBehaviour getLink() {
        return link;
    }

    public int getReceivedSignal() {
        return receivedSignal;
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide) {
            return;
        }
        if (isReceiver()) {
            return;
        }
        int power = level.getBestNeighborSignal(worldPosition);
        if (power != transmittedSignal) {
            transmittedSignal = power;
            setChanged();
            link.notifySignalChange();
        }
    }

    /** The network hands the receiver a new strength: output it to the neighbours. */
    public void setReceivedSignal(int power) {
        if (power == receivedSignal) {
            return;
        }
        receivedSignal = power;
        setChanged();
        if (level == null || level.isClientSide) {
            return;
        }
        BlockState state = getBlockState();
        if (state.getBlock() instanceof RedstoneLinkBlock block) {
            boolean powered = power > 0;
            if (state.getValue(RedstoneLinkBlock.POWERED) != powered) {
                level.setBlock(worldPosition, state.setValue(RedstoneLinkBlock.POWERED, powered), Block.UPDATE_CLIENTS);
            }
            block.updateAttached(level, worldPosition);
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putInt("Transmit", transmittedSignal);
        tag.putInt("Receive", receivedSignal);
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        transmittedSignal = tag.getInt("Transmit");
        receivedSignal = tag.getInt("Receive");
        super.read(tag, registries, clientPacket);
    }
}
