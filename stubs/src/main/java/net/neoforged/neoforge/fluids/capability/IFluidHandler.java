// Stand-in for NeoForge's IFluidHandler: tank-based fluid storage with simulated or real fill/drain.
package net.neoforged.neoforge.fluids.capability;

import net.neoforged.neoforge.fluids.FluidStack;

public interface IFluidHandler {
    enum FluidAction {
        EXECUTE,
        SIMULATE;

        public boolean execute() {
            return this == EXECUTE;
        }
    }

    int getTanks();

    /** The fluid in the tank; callers must not modify it. */
    FluidStack getFluidInTank(int tank);

    int getTankCapacity(int tank);

    boolean isFluidValid(int tank, FluidStack stack);

    /** Fills from {@code resource} and returns the amount that was (or would be) filled. */
    int fill(FluidStack resource, FluidAction action);

    /** Drains fluid matching {@code resource}, up to its amount. */
    FluidStack drain(FluidStack resource, FluidAction action);

    /** Drains up to {@code maxDrain} of whatever fluid is held. */
    FluidStack drain(int maxDrain, FluidAction action);
}
