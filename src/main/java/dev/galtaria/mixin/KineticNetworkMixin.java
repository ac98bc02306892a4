/*
 * Adjusts the stress capacity Create's KineticNetwork counts for sources, using
 * NativeMicroSourceScaling and a configured multiplier. The RETURN hook replaces the capacity
 * reported for a source with the scaled value. The addSilently hook runs before the source's added
 * capacity is calculated and adds a compensation term to the shadowed unloadedCapacity. That term
 * is computed from the source's unscaled capacity, its classification and the multiplier.
 */
package dev.galtaria.mixin;

import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.galtaria.config.GaltaRiaServerConfig;
import dev.galtaria.kinetics.NativeMicroSourceScaling;
import dev.galtaria.kinetics.NativeMicroSourceScalingMath;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(KineticNetwork.class)
public abstract class KineticNetworkMixin {
    @Shadow private float unloadedCapacity;

    @Inject(method = "getActualCapacityOf", at = @At("RETURN"), cancellable = true, require = 1)
    private void galtaria$scaleNativeMicroSource(KineticBlockEntity source, CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue(NativeMicroSourceScaling.scaleActualCapacity(source, cir.getReturnValue()));
    }

    @Inject(
            method = "addSilently",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;calculateAddedStressCapacity()F",
                    shift = At.Shift.BEFORE
            ),
            require = 1
    )
    private void galtaria$preserveEffectiveUnloadedCapacity(
            KineticBlockEntity source,
            float lastCapacity,
            float lastStress,
            CallbackInfo ci
    ) {
        // Rebuilds the unscaled capacity as stored capacity times absolute generated speed,
        // floored at zero; e.g. lastCapacity 16 at speed -32 gives 512.
        float ordinaryActual = Math.max(0f, lastCapacity * Math.abs(source.getGeneratedSpeed()));
        unloadedCapacity += NativeMicroSourceScalingMath.unloadedCapacityCompensation(
                ordinaryActual,
                NativeMicroSourceScaling.classify(source),
                GaltaRiaServerConfig.nativeMicroSourceMultiplier()
        );
    }
}
