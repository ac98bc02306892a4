// Stand-in for NeoForge's FluidStack: an amount (in millibuckets) of one fluid.
package net.neoforged.neoforge.fluids;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidStack {
    private static final String TAG_ID = "id";
    private static final String TAG_AMOUNT = "amount";

    /**
     * The registries argument of saveOptional and parseOptional is ignored in this stub; ids are
     * looked up directly in BuiltInRegistries.FLUID, whereas NeoForge encodes and decodes the
     * stack through that provider.
     */
    public static final FluidStack EMPTY = new FluidStack(null, 0, true);

    private final Fluid fluid;
    private int amount;
    private final boolean emptyInstance;

    public FluidStack(Fluid fluid, int amount) {
        this(fluid, amount, false);
    }

    private FluidStack(Fluid fluid, int amount, boolean emptyInstance) {
        this.fluid = fluid;
        this.amount = amount;
        this.emptyInstance = emptyInstance;
    }

    /** The fluid; {@code Fluids.EMPTY} for the empty stack. */
    public Fluid getFluid() {
        return emptyInstance || fluid == null ? Fluids.EMPTY : fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public boolean isEmpty() {
        return emptyInstance || fluid == null || fluid == Fluids.EMPTY || amount <= 0;
    }

    public void setAmount(int amount) {
        if (emptyInstance) {
            throw new UnsupportedOperationException("FluidStack.EMPTY is immutable");
        }
        this.amount = amount;
    }

    public void grow(int by) {
        setAmount(amount + by);
    }

    public void shrink(int by) {
        setAmount(amount - by);
    }

    public boolean is(Fluid other) {
        return getFluid() == other;
    }

    public FluidStack copyWithAmount(int newAmount) {
        return isEmpty() || newAmount <= 0 ? EMPTY : new FluidStack(fluid, newAmount);
    }

    public static boolean isSameFluid(FluidStack a, FluidStack b) {
        return a.getFluid() == b.getFluid();
    }

    /** This stand-in keeps no data components, so this is the same as {@link #isSameFluid}. */
    public static boolean isSameFluidSameComponents(FluidStack a, FluidStack b) {
        return isSameFluid(a, b);
    }

    /** The fluid's display name, translatable as {@code fluid_type.<namespace>.<path>}. */
    public Component getHoverName() {
        if (isEmpty()) {
            return Component.translatable("fluid_type.minecraft.empty");
        }
        // The translation key here comes from the fluid's own registry id. NeoForge uses the
        // description of the fluid's FluidType instead, so flowing water shares the name of water
        // there but gets its own key here.
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(fluid);
        return id == null
                ? Component.translatable("fluid_type.unknown")
                : Component.translatable("fluid_type." + id.getNamespace() + "." + id.getPath());
    }

    /** Saves id and amount; an empty stack gives an empty tag. */
    public CompoundTag saveOptional(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (!isEmpty()) {
            ResourceLocation id = BuiltInRegistries.FLUID.getKey(fluid);
            if (id == null) {
                throw new IllegalStateException("Cannot save a FluidStack of an unregistered fluid " + fluid);
            }
            tag.putString(TAG_ID, id.toString());
            tag.putInt(TAG_AMOUNT, amount);
        }
        return tag;
    }

    /** Reads what {@link #saveOptional} wrote; unknown or missing fluids give EMPTY. */
    public static FluidStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag == null || !tag.contains(TAG_ID)) {
            return EMPTY;
        }
        ResourceLocation id = ResourceLocation.tryParse(tag.getString(TAG_ID));
        if (id == null) {
            return EMPTY;
        }
        Fluid fluid = BuiltInRegistries.FLUID.get(id);
        int amount = tag.getInt(TAG_AMOUNT);
        return fluid == null || fluid == Fluids.EMPTY || amount <= 0 ? EMPTY : new FluidStack(fluid, amount);
    }

    @Override
    public String toString() {
        return isEmpty() ? "FluidStack.EMPTY" : amount + " mB of " + BuiltInRegistries.FLUID.getKey(fluid);
    }
}
