/*
 * Integration tests that build a precision space in a test world, link outside kinetic, redstone
 * and item blocks to its boundary cells, and check both the goggle tooltip text and how a Sable
 * sub-level move carries the space and its neighbours. Goggle lines are turned into English by
 * looking up each translatable key in the mod's en_us.json map, recursing into component arguments
 * and siblings. That way the assertions compare the exact strings a player reads, and any key
 * without an entry fails the test. The sub-level container is static shared state, so it is
 * cleared after every test.
 */
package dev.galtaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;

import dev.galtaria.block.PrecisionPortMode;
import dev.galtaria.block.PrecisionRedstonePortBlock;
import dev.galtaria.block.UniversalPrecisionPortBlock;
import dev.galtaria.blockentity.PrecisionKineticCouplerBlockEntity;
import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;
import dev.galtaria.blockentity.UniversalPrecisionPortBlockEntity;
import dev.galtaria.compat.create.PrecisionGoggleText;
import dev.galtaria.interaction.MicroPos;
import dev.galtaria.interaction.SableRayTransform;
import dev.galtaria.microspace.MicrospaceManager;
import dev.galtaria.microspace.SableMoveRotation;
import dev.galtaria.registry.ModBlocks;
import dev.galtaria.registry.ModItems;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevelContainer;

import host.ClientHost;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GogglesAndSableTest {
    @TempDir
    Path folder;

    /**
     * Sub-levels registered by one test would otherwise stay in the static container and change
     * the rotation and ray lookups of the next test.
     */
    @AfterEach
    void forgetSubLevels() {
        SubLevelContainer.clear();
    }

    /**
     * Loaded once, when the class initialises, so a missing or unparsable lang file fails every
     * test in the class rather than a single one.
     */
    private static final Map<String, String> LANG = loadLang();

    /** English text of a component from the mod's lang file; fails on a key (or an argument's key) without an entry. */
    private static String english(Component component) {
        StringBuilder out = new StringBuilder();
        if (component.getContents() instanceof TranslatableContents t) {
            String text = LANG.get(t.getKey());
            assertNotNull(text, "no English text for " + t.getKey());
            // Component arguments are rendered to English first, so their keys are checked too;
            // other arguments, such as numbers, go to String.format unchanged.
            Object[] args = new Object[t.getArgs().length];
            for (int i = 0; i < args.length; i++) {
                args[i] = t.getArgs()[i] instanceof Component c ? english(c) : t.getArgs()[i];
            }
            out.append(String.format(text, args));
        } else {
            out.append(component.getContents().asPlainText());
        }
        // Siblings follow the component's own text in order, and each is rendered recursively in
        // the same way.
        component.getSiblings().forEach(s -> out.append(english(s)));
        return out.toString();
    }

    private static Map<String, String> loadLang() {
        // A missing resource makes the reader constructor throw on the null stream; that is
        // wrapped the same way as a JSON parse failure.
        try (InputStreamReader reader = new InputStreamReader(
                GogglesAndSableTest.class.getResourceAsStream("/assets/galtaria/lang/en_us.json"), StandardCharsets.UTF_8)) {
            // The anonymous TypeToken subclass keeps the generic Map<String, String> type, so Gson
            // builds a string-to-string map.
            return new Gson().fromJson(reader, new TypeToken<Map<String, String>>() { }.getType());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The assertion requires the target to report that it added tooltip lines; the sneaking flag
     * is passed through unchanged.
     */
    private static List<String> goggles(IHaveGoggleInformation target, boolean sneaking) {
        List<Component> lines = new ArrayList<>();
        assertTrue(target.addToGoggleTooltip(lines, sneaking));
        List<String> text = new ArrayList<>();
        lines.forEach(line -> text.add(english(line)));
        return text;
    }

    @Test
    void goggleLinesOfASpaceWithALinkedCouplerAndPort() {
        try (TestWorld world = new TestWorld(folder)) {
            BlockPos host = new BlockPos(0, 5, 0);
            PrecisionSpaceBlockEntity space = world.placeSpace(host);
            // The shaft sits on the east edge at x = 6 and the wire on the north edge at z = 0,
            // which are the cells facing the coupler and the port placed next.
            MicrospaceManager.setState(space, new MicroPos(6, 3, 3),
                    AllBlocks.SHAFT.getDefaultState().setValue(RotatedPillarKineticBlock.AXIS, Direction.Axis.X));
            MicrospaceManager.setState(space, new MicroPos(3, 3, 0), Blocks.REDSTONE_WIRE.defaultBlockState());
            // Outside: creative motor -> kinetic coupler on the east face; a lever -> universal port (redstone) on the north face.
            world.level.setBlock(host.east().east(), AllBlocks.CREATIVE_MOTOR.getDefaultState()
                    .setValue(DirectionalKineticBlock.FACING, Direction.WEST), 3);
            world.level.setBlock(host.east(), ModBlocks.PRECISION_KINETIC_COUPLER.get().defaultBlockState()
                    .setValue(RotatedPillarKineticBlock.AXIS, Direction.Axis.X), 3);
            world.level.setBlock(host.north(), ModBlocks.UNIVERSAL_PRECISION_PORT.get().defaultBlockState()
                    .setValue(UniversalPrecisionPortBlock.FACING, Direction.NORTH).setValue(RotatedPillarKineticBlock.AXIS, Direction.Axis.Z)
                    .setValue(UniversalPrecisionPortBlock.MODE, PrecisionPortMode.REDSTONE), 3);
            world.level.setBlock(host.north().north(), Blocks.LEVER.defaultBlockState()
                    .setValue(LeverBlock.FACING, Direction.NORTH).setValue(LeverBlock.POWERED, true), 3);
            // Ten ticks let the coupler and the port find their cells and let the lever's power
            // and the motor's rotation reach them before the text is read.
            world.tick(10);

            List<String> spaceLines = goggles(space, false);
            List<String> couplerLines = goggles((PrecisionKineticCouplerBlockEntity) world.level.getBlockEntity(host.east()), true);
            List<String> portLines = goggles((UniversalPrecisionPortBlockEntity) world.level.getBlockEntity(host.north()), false);
            // 343 is the cell count of the 7 × 7 × 7 grid, with two of them filled. Only the
            // space's lines are compared whole; the coupler and the port are checked with
            // containsAll, because they may show further lines.
            assertEquals(List.of("Precision Engineering Space:", "  Occupied cells: 2 / 343", "  Backend: Ready"), spaceLines);
            assertTrue(couplerLines.containsAll(List.of("  Mode: Forward (outside drives micro)", "  Micro cell: [6, 3, 3]",
                    "  Speed: -16 RPM", "  Micro capacity: 1024 SU", "  Outside network: 0 / 1024 SU")), couplerLines.toString());
            assertTrue(portLines.containsAll(List.of("  Mode: Redstone", "  Connection: Connected", "  Micro cell: [3, 3, 0]",
                    "  Direction: Outside to micro", "  Signal: 15")), portLines.toString());
        }
    }

    @Test
    void theClientsGoggleLinesFollowAForwardCouplerAndAPortThatLosesItsCell() {
        try (TestWorld world = new TestWorld(folder)) {
            BlockPos host = new BlockPos(0, 5, 0);
            PrecisionSpaceBlockEntity space = world.placeSpace(host);
            MicrospaceManager.setState(space, new MicroPos(6, 3, 3),
                    AllBlocks.SHAFT.getDefaultState().setValue(RotatedPillarKineticBlock.AXIS, Direction.Axis.X));
            MicrospaceManager.setState(space, new MicroPos(3, 3, 0), Blocks.STONE.defaultBlockState());
            world.level.setBlock(host.north(), ModBlocks.PRECISION_REDSTONE_PORT.get().defaultBlockState()
                    .setValue(PrecisionRedstonePortBlock.FACING, Direction.NORTH), 3);
            world.tick(10);
            // The client joins after the space is built, so the coupler and the motor placed below
            // reach it as updates rather than as the initial state.
            ClientHost client = ClientHost.start(world.server, world.player);
            try {
                // The outside motor starts once the client is there, then turns faster.
                world.level.setBlock(host.east(), ModBlocks.PRECISION_KINETIC_COUPLER.get().defaultBlockState()
                        .setValue(RotatedPillarKineticBlock.AXIS, Direction.Axis.X), 3);
                world.level.setBlock(host.east().east(), AllBlocks.CREATIVE_MOTOR.getDefaultState()
                        .setValue(DirectionalKineticBlock.FACING, Direction.WEST), 3);
                world.tick(20);
                assertTrue(goggles(world, client, host.east()).contains("  Mode: Forward (outside drives micro)"));
                ((CreativeMotorBlockEntity) world.level.getBlockEntity(host.east().east())).generatedSpeed.setValue(32);
                world.tick(20);
                assertTrue(goggles(world, client, host.east()).contains("  Micro capacity: 2048 SU"));
                // The port's boundary cell emptied with the caliper.
                assertTrue(goggles(world, client, host.north()).contains("  Connection: Connected"));
                // The caliper used on cell [3, 3, 0] from the north takes out the stone the port
                // was linked to. The next check expects the port to report no cell on both the
                // server and the client.
                world.hold(ModItems.ENGINEERS_CALIPER.get(), 1);
                world.useOnCell(host, 3, 3, 0, Direction.NORTH);
                world.tick(20);
                assertTrue(goggles(world, client, host.north()).contains("  Micro cell: Not linked"));
            } finally {
                client.disconnect();
            }
        }
    }

    /** The sneaking goggle lines of the block entity at {@code pos}, asserted equal on the server and the client. */
    private static List<String> goggles(TestWorld world, ClientHost client, BlockPos pos) {
        List<String> server = goggles((IHaveGoggleInformation) world.level.getBlockEntity(pos), true);
        assertEquals(server, goggles((IHaveGoggleInformation) client.minecraft.level.getBlockEntity(pos), true));
        return server;
    }

    @Test
    void sableSubLevelTurnedAQuarterMovesSpaceCouplerAndPortBackIntoTheWorld() {
        try (TestWorld world = new TestWorld(folder)) {
            BlockPos host = new BlockPos(0, 5, 0);
            PrecisionSpaceBlockEntity space = world.placeSpace(host);
            MicrospaceManager.setState(space, new MicroPos(5, 0, 1), Blocks.STONE.defaultBlockState());
            MicrospaceManager.setState(space, new MicroPos(6, 3, 3),
                    AllBlocks.SHAFT.getDefaultState().setValue(RotatedPillarKineticBlock.AXIS, Direction.Axis.X));
            MicrospaceManager.setState(space, new MicroPos(0, 3, 3), Blocks.BARREL.defaultBlockState());
            // The coupler on the east faces the shaft at [6, 3, 3], and the item port on the west
            // faces the barrel at [0, 3, 3]. These links must survive the move.
            world.level.setBlock(host.east(), ModBlocks.PRECISION_KINETIC_COUPLER.get().defaultBlockState()
                    .setValue(RotatedPillarKineticBlock.AXIS, Direction.Axis.X), 3);
            world.level.setBlock(host.west(), ModBlocks.UNIVERSAL_PRECISION_PORT.get().defaultBlockState()
                    .setValue(UniversalPrecisionPortBlock.FACING, Direction.WEST).setValue(RotatedPillarKineticBlock.AXIS, Direction.Axis.X)
                    .setValue(UniversalPrecisionPortBlock.MODE, PrecisionPortMode.ITEM), 3);
            world.tick(2);
            // Five stone go into the barrel through the port's item handler on its outer face, so
            // the count can be checked again after the move.
            world.level.getCapability(Capabilities.ItemHandler.BLOCK, host.west(), Direction.WEST)
                    .insertItem(0, new ItemStack(Blocks.STONE.asItem(), 5), false);

            // Into a sub-level, which then turns a quarter about Y (east goes north).
            ServerSubLevel subLevel = SubLevelAssemblyHelper.assemble(world.level, List.of(host, host.east(), host.west()), host);
            subLevel.logicalPose().orientation().rotationY(Math.PI / 2);
            // The host's block position inside the sub-level's plot is found by taking the centre
            // of its world position back through the inverse pose.
            BlockPos plotHost = BlockPos.containing(subLevel.logicalPose().transformPositionInverse(Vec3.atCenterOf(host)));
            // A player outside looks at the top of cell [5, 0, 1] where the turned sub-level shows it, and places stone on it.
            Vec3 plotTop = TestWorld.cellFace(plotHost, 5, 0, 1, Direction.UP);
            Vec3 seen = subLevel.logicalPose().transformPosition(plotTop);
            world.hold(Blocks.STONE.asItem(), 1);
            // The player aims straight down from 0.8 above the point where the top of cell [5, 0,
            // 1] appears in the world. The click itself is given in plot coordinates, so the stone
            // lands in cell [5, 1, 1].
            world.aim(seen.add(0, 0.8, 0), seen);
            world.click(plotHost, Direction.UP, plotTop);

            SubLevelAssemblyHelper.disassemble(subLevel);
            PrecisionSpaceBlockEntity moved = (PrecisionSpaceBlockEntity) world.level.getBlockEntity(host);
            // The rotation turns the west port to the south and the east coupler to the north of
            // the host.
            UniversalPrecisionPortBlockEntity port = (UniversalPrecisionPortBlockEntity) world.level.getBlockEntity(host.south());
            // COUNTERCLOCKWISE_90 sends cell (x, y, z) to (z, y, 6 - x).
            assertEquals(Blocks.STONE.defaultBlockState(), moved.getState(new MicroPos(1, 0, 1).index()));
            assertEquals(Blocks.STONE.defaultBlockState(), moved.getState(new MicroPos(1, 1, 1).index()));
            // The shaft at [6, 3, 3] goes to [3, 3, 0], and its X axis becomes Z.
            assertEquals(Direction.Axis.Z, moved.getState(new MicroPos(3, 3, 0).index()).getValue(RotatedPillarKineticBlock.AXIS));
            // The barrel at [0, 3, 3] goes to [3, 3, 6], and the port's item link follows it
            // there.
            assertEquals(new MicroPos(3, 3, 6).index(), port.getItemLinkedCell());
            // The extraction is simulated, so it only confirms that all five stone are still
            // reachable through the moved port.
            assertEquals(5, world.level.getCapability(Capabilities.ItemHandler.BLOCK, host.south(), Direction.SOUTH)
                    .extractItem(0, 64, true).getCount());
            // The coupler's link is checked only after a tick, which gives it one tick to relink
            // to the shaft's new cell.
            world.tick(1);
            PrecisionKineticCouplerBlockEntity coupler = (PrecisionKineticCouplerBlockEntity) world.level.getBlockEntity(host.north());
            assertEquals(new MicroPos(3, 3, 0).index(), coupler.getLinkedMicroCell());
        }
    }

    @Test
    void aSubLevelLeftForTheWorldSnapsToTheNearestQuarterTurnAndOnlyOutsidersGetATransformedRay() {
        try (TestWorld world = new TestWorld(folder)) {
            BlockPos plot = new BlockPos(1000, 5, 1000);
            Pose3d pose = new Pose3d(new Vector3d(0.5, 5.5, 0.5), new Quaterniond(), new Vector3d(1000.5, 5.5, 1000.5));
            // The sub-level spans plot to plot + (2, 2, 2), so the block above plot lies inside
            // it, while BlockPos.ZERO lies outside.
            SubLevelContainer.add(new ServerSubLevel(UUID.randomUUID(), world.level, plot, plot.offset(2, 2, 2), pose));
            BlockPos inside = plot.above();
            double[] degrees = {0, 44, 100, 180, -90};
            Rotation[] expected = {Rotation.NONE, Rotation.NONE, Rotation.COUNTERCLOCKWISE_90, Rotation.CLOCKWISE_180, Rotation.CLOCKWISE_90};
            for (int i = 0; i < degrees.length; i++) {
                // The pose's orientation is changed in place, so the same registered sub-level is
                // read at each yaw.
                pose.orientation().rotationY(Math.toRadians(degrees[i]));
                // Yaw snaps to the nearest quarter turn: 44° rounds to NONE, 100° rounds to 90°
                // and gives COUNTERCLOCKWISE_90, and −90° gives CLOCKWISE_90. The positive quarter
                // turn matches the counterclockwise move in the previous test.
                assertEquals(expected[i], SableMoveRotation.disassemblyRotation(world.level, world.level, inside, BlockPos.ZERO), "yaw " + degrees[i]);
            }
            // Moves into a sub-level or within one keep their orientation.
            assertEquals(Rotation.NONE, SableMoveRotation.disassemblyRotation(world.level, world.level, BlockPos.ZERO, inside));
            assertEquals(Rotation.NONE, SableMoveRotation.disassemblyRotation(world.level, world.level, inside, inside.above()));
            // A player standing in the host's own sub-level already looks in its frame.
            world.player.setPos(1001.5, 6, 1001.5);
            assertEquals(world.player.getEyePosition(), SableRayTransform.toOwningSpace(world.level, inside, world.player, 4).start());
        }
    }

    @Test
    void goggleValuesFormatAndFallBack() {
        // Cell indices −1 and 343 fall outside the 7 × 7 × 7 grid and read as not linked, while
        // 342 is its last cell, [6, 6, 6].
        List<Component> values = List.of(PrecisionGoggleText.cell(-1), PrecisionGoggleText.cell(343), PrecisionGoggleText.cell(342),
                PrecisionGoggleText.decimal(2.96F), PrecisionGoggleText.decimal(2.94F), PrecisionGoggleText.decimal(Float.NaN),
                PrecisionGoggleText.ratio(0.125), PrecisionGoggleText.ratio(2.0), PrecisionGoggleText.ratio(Double.POSITIVE_INFINITY),
                PrecisionGoggleText.direction(null), PrecisionGoggleText.direction(Direction.EAST), PrecisionGoggleText.status(false),
                PrecisionGoggleText.connected(false), PrecisionGoggleText.fluidName(FluidStack.EMPTY));
        List<String> text = new ArrayList<>();
        values.forEach(value -> text.add(english(value)));
        // Decimals round to one place and drop a trailing zero: 2.96 becomes "3" and 2.94 becomes
        // "2.9". Ratios keep up to three places, as in 0.125 and "2". NaN and infinity both fall
        // back to a dash.
        assertEquals(List.of("Not linked", "Not linked", "[6, 6, 6]", "3", "2.9", "\u2014", "0.125", "2", "\u2014",
                "None", "East", "Pending", "Not connected", "Empty"), text);
    }
}
