// Stand-in for Create's LinkBehaviour: the two frequency slots of a redstone link and its part in the link network.
package com.simibubi.create.content.redstone.link;

import com.simibubi.create.Create;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

public class LinkBehaviour extends BlockEntityBehaviour implements IRedstoneLinkable {
    public static final BehaviourType<LinkBehaviour> TYPE = new BehaviourType<>("redstone_link");

    private RedstoneLinkNetworkHandler.Frequency frequencyFirst = RedstoneLinkNetworkHandler.Frequency.EMPTY;
    private RedstoneLinkNetworkHandler.Frequency frequencyLast = RedstoneLinkNetworkHandler.Frequency.EMPTY;
    private final BooleanSupplier listening;
    private final IntSupplier transmission;
    private final IntConsumer signalCallback;
    private boolean registered;

    public LinkBehaviour(SmartBlockEntity be, BooleanSupplier listening, IntSupplier transmission, IntConsumer signalCallback) {
        super(be);
        this.listening = listening;
        this.transmission = transmission;
        this.signalCallback = signalCallback;
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    private Level level() {
        return blockEntity.getLevel();
    }

    @Override
    public void initialize() {
        if (level() != null && !level().isClientSide && !registered) {
            registered = true;
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level(), this);
        }
    }

    @Override
    public void unload() {
        leaveNetwork();
    }

    @Override
    public void destroy() {
        leaveNetwork();
    }

    private void leaveNetwork() {
        if (registered && level() != null) {
            registered = false;
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level(), this);
        }
    }

    /** The transmitted signal changed: the network hands it on. */
    public void notifySignalChange() {
        if (registered && level() != null) {
            Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level(), this);
        }
    }

    public void setFrequency(boolean first, ItemStack stack) {
        boolean wasRegistered = registered;
        leaveNetwork();
        RedstoneLinkNetworkHandler.Frequency frequency = RedstoneLinkNetworkHandler.Frequency.of(stack);
        if (first) {
            frequencyFirst = frequency;
        } else {
            frequencyLast = frequency;
        }
        if (wasRegistered || (level() != null && !level().isClientSide)) {
            registered = true;
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level(), this);
        }
        blockEntity.setChanged();
        blockEntity.sendData();
    }

    /**
     * True when the hit lands on the slot: on the link's front face, the first slot is the upper
     * half (for a link on a floor or ceiling: the north half), the second slot the other half;
     * both within the middle band across the face.
     */
    public boolean testHit(boolean first, Vec3 hit) {
        BlockPos pos = getPos();
        BlockState state = blockEntity.getBlockState();
        Direction facing = state.hasProperty(BlockStateProperties.FACING) ? state.getValue(BlockStateProperties.FACING) : Direction.UP;
        double x = hit.x - pos.getX();
        double y = hit.y - pos.getY();
        double z = hit.z - pos.getZ();
        double across;
        double along;
        switch (facing.getAxis()) {
            case Y -> { across = x; along = 1 - z; }
            case X -> { across = z; along = y; }
            default -> { across = x; along = y; }
        }
        if (across < 0.1875 || across > 0.8125 || along < 0 || along > 1) {
            return false;
        }
        return first ? along >= 0.5 : along < 0.5;
    }

    @Override
    public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
        return Couple.create(frequencyFirst, frequencyLast);
    }

    @Override
    public boolean isListening() {
        return listening.getAsBoolean();
    }

    @Override
    public int getTransmittedStrength() {
        return isListening() ? 0 : transmission.getAsInt();
    }

    @Override
    public void setReceivedStrength(int power) {
        if (isListening()) {
            signalCallback.accept(power);
        }
    }

    @Override
    public boolean isAlive() {
        Level level = level();
        return level != null && !blockEntity.isRemoved() && level.getBlockEntity(getPos()) == blockEntity;
    }

    @Override
    public BlockPos getLocation() {
        return getPos();
    }

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        writeFrequency(tag, "FrequencyFirst", frequencyFirst);
        writeFrequency(tag, "FrequencyLast", frequencyLast);
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        frequencyFirst = readFrequency(tag, "FrequencyFirst");
        frequencyLast = readFrequency(tag, "FrequencyLast");
    }

    /** A frequency is saved as its item's id. */
    private static void writeFrequency(CompoundTag tag, String key, RedstoneLinkNetworkHandler.Frequency frequency) {
        // Only the item id is saved, so data components on the frequency item are lost; Create
        // saves the whole stack.
        ItemStack stack = frequency.getStack();
        if (!stack.isEmpty()) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (id != null) {
                tag.putString(key, id.toString());
            }
        }
    }

    private static RedstoneLinkNetworkHandler.Frequency readFrequency(CompoundTag tag, String key) {
        if (!tag.contains(key)) {
            return RedstoneLinkNetworkHandler.Frequency.EMPTY;
        }
        ResourceLocation id = ResourceLocation.tryParse(tag.getString(key));
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        return item == null ? RedstoneLinkNetworkHandler.Frequency.EMPTY : RedstoneLinkNetworkHandler.Frequency.of(new ItemStack(item));
    }
}
