// Stand-in for Create's ScrollValueBehaviour: an integer setting (e.g. a motor's speed) kept within bounds and saved.
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.function.IntConsumer;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/**
 * Keeps an integer clamped to min..max: between(0, 10) turns a stored 15 into 10, and setValue(-3)
 * then stores 0. A real change marks the block entity, calls the callback and sends data only once
 * a level is set.
 */
public class ScrollValueBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<ScrollValueBehaviour> TYPE = new BehaviourType<>("scroll_value");

    protected int value;
    protected int min = Integer.MIN_VALUE;
    protected int max = Integer.MAX_VALUE;
    private IntConsumer callback = v -> { };

    public ScrollValueBehaviour(SmartBlockEntity be) {
        super(be);
    }

    public ScrollValueBehaviour between(int min, int max) {
        this.min = min;
        this.max = max;
        value = Math.max(min, Math.min(max, value));
        return this;
    }

    public ScrollValueBehaviour withCallback(IntConsumer callback) {
        this.callback = callback;
        return this;
    }

    public int getValue() {
        return value;
    }

    /** Clamps, stores and (when it changed) reports the new value. */
    public void setValue(int newValue) {
        newValue = Math.max(min, Math.min(max, newValue));
        if (newValue == value) {
            return;
        }
        value = newValue;
        if (blockEntity.getLevel() == null) {
            return;
        }
        blockEntity.setChanged();
        callback.accept(newValue);
        blockEntity.sendData();
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putInt("ScrollValue", value);
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        if (tag.contains("ScrollValue")) {
            value = tag.getInt("ScrollValue");
        }
    }
}
