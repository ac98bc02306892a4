package dev.galtaria.kinetics;

import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.galtaria.GaltaRia;
import dev.galtaria.blockentity.MicroKineticBridgeBlockEntity;
import dev.galtaria.config.GaltaRiaServerConfig;
import dev.galtaria.microspace.MicrospaceManager;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Scales the actual capacity of kinetic sources inside active microspace
 * backends by the server-configured native multiplier.
 *
 * <p>RPM is not changed. Imported sources (forward-mode bridges) and sources
 * outside microspace keep their ordinary capacity.
 */
public final class NativeMicroSourceScaling {
    private NativeMicroSourceScaling() {}

    /**
     * Convert one source's ordinary Create actual capacity into its effective
     * capacity. RPM is untouched.
     */
    public static float scaleActualCapacity(KineticBlockEntity source, float ordinaryCapacity) {
        float multiplier = GaltaRiaServerConfig.nativeMicroSourceMultiplier();
        // Outside and imported sources get their sanitized ordinary capacity back; only native
        // sources are multiplied.
        return NativeMicroSourceScalingMath.effectiveCapacity(
                ordinaryCapacity,
                classify(source),
                multiplier
        );
    }

    public static NativeMicroSourceScalingMath.SourceKind classify(KineticBlockEntity source) {
        if (source == null) {
            return NativeMicroSourceScalingMath.SourceKind.OUTSIDE;
        }
        // Forward-mode bridges are checked before the level test, so they count as imported even
        // when they sit inside a backend interior.
        if (source instanceof MicroKineticBridgeBlockEntity bridge && bridge.isForwardSourceMode()) {
            return NativeMicroSourceScalingMath.SourceKind.IMPORTED;
        }
        // A null or non-server level is treated as outside, because backend membership is only
        // queried against a server level.
        if (!(source.getLevel() instanceof ServerLevel level)) {
            return NativeMicroSourceScalingMath.SourceKind.OUTSIDE;
        }
        return MicrospaceManager.isActiveManagedBackendInteriorPosition(level, source.getBlockPos())
                ? NativeMicroSourceScalingMath.SourceKind.NATIVE
                : NativeMicroSourceScalingMath.SourceKind.OUTSIDE;
    }

    /**
     * Sums the native and imported source capacity of a network, alongside the
     * network's total calculated capacity, without modifying the network.
     */
    public static NativeMicroSourceScalingMath.CapacityBreakdown inspectNetwork(KineticNetwork network) {
        if (network == null) {
            return NativeMicroSourceScalingMath.CapacityBreakdown.EMPTY;
        }
        float rawNative = 0.0F;
        float effectiveNative = 0.0F;
        float imported = 0.0F;
        float multiplier = GaltaRiaServerConfig.nativeMicroSourceMultiplier();
        for (Map.Entry<KineticBlockEntity, Float> entry : network.sources.entrySet()) {
            KineticBlockEntity source = entry.getKey();
            // Null keys or values are skipped so that one bad entry does not abort the whole
            // breakdown.
            if (source == null || entry.getValue() == null) {
                continue;
            }
            // Unsigned ordinary actual capacity: stored capacity times absolute generated speed.
            float ordinaryActual = entry.getValue() * Math.abs(source.getGeneratedSpeed());
            // Stopped sources and NaN or infinite products are skipped, which keeps the sums
            // finite and non-negative.
            if (!Float.isFinite(ordinaryActual) || ordinaryActual <= 0.0F) {
                continue;
            }
            switch (classify(source)) {
                case NATIVE -> {
                    rawNative += ordinaryActual;
                    // Example: 256 ordinary capacity with multiplier 0.25 adds 256 raw and 64
                    // effective.
                    effectiveNative += ordinaryActual * multiplier;
                }
                case IMPORTED -> imported += ordinaryActual;
                default -> { /* Outside sources are not broken down. */ }
            }
        }
        // The total comes from Create's own calculation, not from these sums. It is clamped so
        // that a negative result reads as zero.
        float total = Math.max(0.0F, network.calculateCapacity());
        return new NativeMicroSourceScalingMath.CapacityBreakdown(rawNative, effectiveNative, imported, total);
    }

    public static void onServerStarted(ServerStartedEvent event) {
        float multiplier = GaltaRiaServerConfig.nativeMicroSourceMultiplier();
        // This only warns. With stress disabled the multiplier has nothing to balance, but startup
        // continues.
        if (!IRotate.StressImpact.isEnabled()) {
            GaltaRia.LOGGER.warn(
                    "Create stress is disabled; Precision Engineering nativeMicroSourceMultiplier={} cannot "
                            + "enforce kinetic capacity balance. RPM and transmission remain unaffected.",
                    multiplier
            );
        }
    }
}
