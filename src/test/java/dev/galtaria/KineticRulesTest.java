/*
 * Tests of the rules that kinetic bridging rests on: conflicts between reverse couplers, the grace
 * ticks after a forward source is lost, leader and standby switching, scaling of native micro
 * source capacity, the bounded server config, and the mixin configuration. The arithmetic tests
 * call static helpers directly. The world tests build on KineticsTest's setups and its shared HOST
 * and cell constants. The last test reads the compiled mixin class with ASM, so a shadowed field
 * or injected method missing from Create's KineticNetwork fails here.
 */
package dev.galtaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.base.IRotate;

import dev.galtaria.blockentity.PrecisionKineticCouplerBlockEntity;
import dev.galtaria.blockentity.PrecisionKineticCouplerBlockEntity.BridgeMode;
import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;
import dev.galtaria.config.GaltaRiaServerConfig;
import dev.galtaria.kinetics.KineticBridgeArbitration;
import dev.galtaria.kinetics.NativeMicroSourceScalingMath;
import dev.galtaria.kinetics.NativeMicroSourceScalingMath.SourceKind;
import dev.galtaria.registry.ModItems;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/** The rules the kinetic jobs rest on. */
class KineticRulesTest {
    @TempDir
    Path folder;

    @Test
    void reverseCandidatesConflictWhenTheyShareEitherNetwork() {
        // A conflict is reported when the first two ids match, as in (1, 1, …), or when the last
        // two match, as in (…, 2, 2). With four distinct ids, (1, 4, 2, 3), there is none.
        assertTrue(KineticBridgeArbitration.reverseCandidateConflicts(1, 1, 2, 3));
        assertTrue(KineticBridgeArbitration.reverseCandidateConflicts(1, 4, 2, 2));
        assertFalse(KineticBridgeArbitration.reverseCandidateConflicts(1, 4, 2, 3));
    }

    @Test
    void aLostOutsideSourceIsHeldForFourTicksThenTheMicroSideStops() {
        try (TestWorld world = new TestWorld(folder)) {
            PrecisionSpaceBlockEntity space = world.placeSpace(KineticsTest.HOST);
            PrecisionKineticCouplerBlockEntity coupler = KineticsTest.forwardSetup(world, space);
            world.tick(20);
            // This removes the block three east of the host, which is the outside source in the
            // forward setup.
            world.level.removeBlock(KineticsTest.HOST.relative(Direction.EAST, 3), false);
            // Over four ticks the grace counts 3, 2, 1, 0. Throughout, the coupler stays FORWARD
            // and the micro backend keeps its −16 speed.
            for (int grace = 3; grace >= 0; grace--) {
                world.tick(1);
                assertEquals(grace, coupler.getNormalSourceTransitionGrace());
                assertEquals(BridgeMode.FORWARD, coupler.getBridgeMode());
                assertEquals(-16, KineticsTest.backend(space, world, KineticsTest.EAST_CELL).getSpeed());
            }
            // Once the grace is spent, both the backend and the speed the space stores for the
            // cell must drop to zero.
            world.tick(10);
            assertEquals(BridgeMode.IDLE, coupler.getBridgeMode());
            assertEquals(0, KineticsTest.backend(space, world, KineticsTest.EAST_CELL).getSpeed());
            assertEquals(0, space.getKineticSpeed(KineticsTest.EAST_CELL.index()));
        }
    }

    @Test
    void aReverseCouplerThatStepsDownStopsDrivingItsOutsideLine() {
        try (TestWorld world = new TestWorld(folder)) {
            KineticsTest.reverseSetup(world);
            PrecisionKineticCouplerBlockEntity east = KineticsTest.coupler(world, Direction.EAST);
            BlockPos southCoupler = KineticsTest.HOST.relative(Direction.SOUTH);
            world.tick(20);
            // Without the south leader the east coupler drives its line; once south is back, east stands by.
            world.level.removeBlock(southCoupler, false);
            world.tick(20);
            assertEquals(BridgeMode.REVERSE, east.getBridgeMode());
            assertEquals(16, Math.abs(KineticsTest.kinetic(world, KineticsTest.HOST.relative(Direction.EAST, 2)).getSpeed()));
            PrecisionKineticCouplerBlockEntity south = KineticsTest.coupler(world, Direction.SOUTH);
            world.tick(20);
            assertEquals(BridgeMode.STANDBY, east.getBridgeMode());
            assertEquals(0, KineticsTest.kinetic(world, KineticsTest.HOST.relative(Direction.EAST, 2)).getSpeed());
            // The micro motor taken out with the caliper, the leader goes idle and its line stops.
            assertEquals(BridgeMode.REVERSE, south.getBridgeMode());
            world.hold(ModItems.ENGINEERS_CALIPER.get(), 1);
            // The use on cell [3, 3, 3] must return SUCCESS, so a caliper that did nothing fails
            // here rather than later at the IDLE check.
            assertEquals(InteractionResult.SUCCESS, world.useOnCell(KineticsTest.HOST, 3, 3, 3, Direction.UP));
            world.tick(20);
            assertEquals(BridgeMode.IDLE, south.getBridgeMode());
            assertEquals(0, KineticsTest.kinetic(world, KineticsTest.HOST.relative(Direction.SOUTH, 2)).getSpeed());
        }
    }

    @Test
    void scalingReducesOnlyNativeCapacityWithinTheMultiplierBounds() {
        // Native capacity is multiplied: 100 × 0.125 = 12.5. Imported capacity is left as it is.
        assertEquals(12.5F, NativeMicroSourceScalingMath.effectiveCapacity(100, SourceKind.NATIVE, 0.125F));
        assertEquals(100, NativeMicroSourceScalingMath.effectiveCapacity(100, SourceKind.IMPORTED, 0.125F));
        // The multiplier is clamped to [0.01, 1]; NaN means no scaling; bad capacities read as 0.
        assertEquals(100, NativeMicroSourceScalingMath.effectiveCapacity(100, SourceKind.NATIVE, 5));
        assertEquals(1, NativeMicroSourceScalingMath.effectiveCapacity(100, SourceKind.NATIVE, 0));
        assertEquals(100, NativeMicroSourceScalingMath.effectiveCapacity(100, SourceKind.NATIVE, Float.NaN));
        assertEquals(0, NativeMicroSourceScalingMath.effectiveCapacity(-5, SourceKind.NATIVE, 0.5F));
        // Worked out: native 200 × 0.5 = 100, plus imported 50, gives a total of 150.
        assertEquals(new NativeMicroSourceScalingMath.CapacityBreakdown(200, 100, 50, 150),
                NativeMicroSourceScalingMath.aggregate(200, 50, 0.5F));
        // The compensation is the part removed by scaling: 100 − 100 × 0.25 = 75.
        assertEquals(75, NativeMicroSourceScalingMath.unloadedCapacityCompensation(100, SourceKind.NATIVE, 0.25F));
        // When the second value exceeds the first, the result is clamped to 0 rather than −50.
        assertEquals(0, NativeMicroSourceScalingMath.exportableCapacity(100, 150));
    }

    @Test
    void configIsBoundedAndDisabledStressIsWarnedAtStart() throws Exception {
        assertFalse(GaltaRiaServerConfig.isValidNativeMicroSourceMultiplier(Double.NaN));
        assertFalse(GaltaRiaServerConfig.isValidNativeMicroSourceMultiplier(0.005));
        assertTrue(GaltaRiaServerConfig.isValidNativeMicroSourceMultiplier(0.125));
        Files.createDirectories(folder.resolve("serverconfig"));
        // 0.001 lies below the 0.01 bound, so loading this file must clamp the multiplier rather
        // than keep it.
        Files.writeString(folder.resolve("serverconfig/galtaria-server.toml"), "[kinetics]\nnativeMicroSourceMultiplier = 0.001\n");
        // Both System.err and the stress switch are JVM-wide, so each is restored in the finally
        // block even if the world fails to start.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        IRotate.StressImpact.setEnabled(false);
        System.setErr(new PrintStream(log, true));
        try (TestWorld world = new TestWorld(folder)) {
            assertEquals(0.01F, GaltaRiaServerConfig.nativeMicroSourceMultiplier());
        } finally {
            System.setErr(err);
            IRotate.StressImpact.setEnabled(true);
        }
        assertTrue(log.toString().contains("Create stress is disabled; Precision Engineering nativeMicroSourceMultiplier=0.01"), log::toString);
        // A world without a config file is back to the 1.0 default.
        new TestWorld(folder.resolve("other")).close();
        assertEquals(1.0F, GaltaRiaServerConfig.nativeMicroSourceMultiplier());
    }

    @Test
    void theMixinConfigNamesKineticNetworkMixinAndItsTargetsExist() throws Exception {
        var json = JsonParser.parseReader(new InputStreamReader(getClass().getResourceAsStream("/galtaria.mixins.json"))).getAsJsonObject();
        assertEquals("dev.galtaria.mixin", json.get("package").getAsString());
        assertEquals("KineticNetworkMixin", json.getAsJsonArray("mixins").get(0).getAsString());
        // The mixin's annotations stay in its class file: read the shadowed fields and injected methods it names.
        List<String> shadows = new ArrayList<>();
        List<String> injected = new ArrayList<>();
        // A one-element array serves as a mutable holder, because the lambdas below may only
        // capture effectively final locals.
        String[] target = new String[1];
        new ClassReader(getClass().getResourceAsStream("/dev/galtaria/mixin/KineticNetworkMixin.class")).accept(new ClassVisitor(Opcodes.ASM9) {
            // Any class-level annotation is read here; a class value arrives from ASM as a Type
            // and is turned into its class name.
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                return values(value -> target[0] = ((Type) value).getClassName());
            }

            @Override
            public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                return new FieldVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                        shadows.add(name);
                        return null;
                    }
                };
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                        // Only @Inject is read, and its "method" entries arrive as bare name
                        // strings.
                        return annotation.endsWith("/Inject;") ? values(value -> injected.add((String) value)) : null;
                    }
                };
            }
        }, 0);
        // The target class is loaded by name, and the shadowed fields and injected methods are
        // then looked up on it. getDeclaredField throws for a missing field, and each method name
        // must match at least one declared method.
        Class<?> network = Class.forName(target[0]);
        assertEquals(KineticNetwork.class, network);
        assertEquals(List.of("unloadedCapacity"), shadows);
        assertEquals(List.of("getActualCapacityOf", "addSilently"), injected);
        for (String field : shadows) {
            network.getDeclaredField(field);
        }
        for (String method : injected) {
            assertTrue(Arrays.stream(network.getDeclaredMethods()).anyMatch(m -> m.getName().equals(method)), method);
        }
    }

    /** Hands each entry of the annotation's "value" or "method" array to the consumer. */
    private static AnnotationVisitor values(Consumer<Object> consumer) {
        return new AnnotationVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitArray(String name) {
                return ("value".equals(name) || "method".equals(name)) ? this : null;
            }

            @Override
            public void visit(String name, Object value) {
                // ASM passes array elements with a null name, so named scalar attributes, such as
                // a priority, never reach the consumer.
                if (name == null) {
                    consumer.accept(value);
                }
            }
        };
    }
}
