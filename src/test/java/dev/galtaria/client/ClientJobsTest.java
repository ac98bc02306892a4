/*
 * Runs the mod's client side against an in-process server. Each test builds a world with a
 * precision space at HOST and lets an optional setup write cells on the server. It then joins a
 * client through the loopback and drives it with key presses, ticks and renders. The assertions
 * compare the server's grid with the client's copy, inspect rendered vertices in host-local units
 * where one cell spans 1/7, and read HUD text, chat keys and goggle tooltips. Inventory changes
 * are mirrored by hand into both players, and each test leaves engineering mode and disconnects
 * before the world closes.
 */
package dev.galtaria.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;

import dev.galtaria.TestWorld;
import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;
import dev.galtaria.interaction.MicroPos;
import dev.galtaria.microspace.MicrospaceManager;
import dev.galtaria.registry.ModItems;

import host.ClientHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C1-C7: the client joined to the in-process server through the loopback. */
class ClientJobsTest {
    /**
     * Block position of the space in every test; cell faces, hit results and vertex checks are all
     * taken relative to this block.
     */
    static final BlockPos HOST = new BlockPos(0, 5, 0);
    /**
     * Edge length of one cell in block units. The grid has 7 cells per side, indexed 0 to 6, so
     * cell 3 spans 3/7 to 4/7, about 0.4286 to 0.5714.
     */
    static final float CELL = 1.0F / 7.0F;

    @TempDir
    Path folder;

    /** A world with a space at HOST, a connected client, and the job's body; the client leaves afterwards. */
    void withClient(Consumer<PrecisionSpaceBlockEntity> setup, Job job) throws Exception {
        // Closing the world stops the server only after the finally block below has left
        // engineering mode and disconnected the client.
        try (TestWorld world = new TestWorld(folder)) {
            PrecisionSpaceBlockEntity space = world.placeSpace(HOST);
            setup.accept(space);
            // Two server ticks pass after setup before the client joins, so the client connects to
            // a world that has already run with the setup's cells.
            world.tick(2);
            ClientHost client = ClientHost.start(world.server, world.player);
            try {
                job.run(world, client, space);
            } finally {
                // Engineering mode is reached through static calls, so it is left here explicitly.
                // Otherwise a test that ends inside the mode would pass it on to the next test.
                EngineeringModeClient.exit();
                client.disconnect();
            }
        }
    }

    /**
     * Body of a test, given the world, the joined client and the server-side space. It may throw,
     * so failed assertions and checked exceptions pass straight through withClient.
     */
    interface Job {
        void run(TestWorld world, ClientHost client, PrecisionSpaceBlockEntity space) throws Exception;
    }

    /** The same stack in a slot of both the server's and the client's player (the game syncs inventories). */
    static void give(TestWorld world, ClientHost client, int slot, ItemStack stack) {
        // Each side gets its own copy, so changing one player's stack never changes the other's.
        world.player.getInventory().setItem(slot, stack.copy());
        client.minecraft.player.getInventory().setItem(slot, stack.copy());
    }

    static PrecisionSpaceBlockEntity clientSpace(ClientHost client) {
        // The client level's block entity at HOST, which is the client's copy of the grid, apart
        // from the server-side space each job receives.
        return (PrecisionSpaceBlockEntity) client.minecraft.level.getBlockEntity(HOST);
    }

    /** The crosshair on the host's north face at its centre. */
    static BlockHitResult northFace() {
        // The point (0.5, 5.5, 0.0) is the middle of the host's north face at z = 0. It is also
        // the centre of cell (3, 3, 0)'s north face, so the click lands on that cell.
        return new BlockHitResult(new Vec3(0.5, 5.5, 0.0), Direction.NORTH, HOST, false);
    }

    /** Engineering tool in slot 1, the given stack selected in slot 0; the use key on the north face enters. */
    static void enter(TestWorld world, ClientHost client, ItemStack held) {
        // The tool also sits in slot 1 because slot 0 is swapped for the held stack below; c7
        // shows that removing the tool from slot 1 ends the mode.
        give(world, client, 1, new ItemStack(ModItems.ENGINEERING_TOOL.get()));
        give(world, client, 0, new ItemStack(ModItems.ENGINEERING_TOOL.get()));
        client.minecraft.hitResult = northFace();
        // Pressing the use key with the tool selected and the crosshair on the north face is what
        // enters the mode.
        assertTrue(client.press(client.minecraft.options.keyUse, InteractionHand.MAIN_HAND));
        give(world, client, 0, held);
        // A client tick runs after the swap, so each job starts from a ticked client with the new
        // stack already in hand.
        client.tick();
    }

    static String lastMessageKey(ClientHost client) {
        List<?> messages = client.minecraft.player.getDisplayedMessages();
        // Takes the newest displayed message and expects a translatable component. A message of
        // another kind fails the cast, and an empty list throws.
        Component message = ((net.minecraft.world.entity.player.Player.DisplayedMessage) messages.get(messages.size() - 1)).message();
        return ((TranslatableContents) message.getContents()).getKey();
    }

    static List<BufferBuilder.Vertex> inCell(List<BufferBuilder.Vertex> vertices, int x, int y, int z) {
        List<BufferBuilder.Vertex> found = new ArrayList<>();
        // Tolerance that keeps vertices lying on a cell boundary, where float rounding can put
        // them just outside the exact bounds.
        float e = 0.002F;
        for (BufferBuilder.Vertex v : vertices) {
            // For cell (3, 0, 0), x must lie within about 0.4266 to 0.5734, and y and z within
            // about -0.002 to 0.1449. A vertex on a face shared with a neighbour counts for both
            // cells.
            if (v.x >= x * CELL - e && v.x <= (x + 1) * CELL + e && v.y >= y * CELL - e && v.y <= (y + 1) * CELL + e
                    && v.z >= z * CELL - e && v.z <= (z + 1) * CELL + e) {
                found.add(v);
            }
        }
        return found;
    }

    @Test
    void c1DeltasAndSnapshotKeepTheClientGridEqual() throws Exception {
        // With an empty setup the grid starts empty, so the click below makes the only occupied
        // cell.
        withClient(space -> { }, (world, client, space) -> {
            world.hold(Items.STONE, 2);
            // Aims at cell (3, 0, 0)'s north face, the world point (0.5, about 5.0714, 0.0), from
            // 1.5 blocks north and uses the stone there. The stone lands in that cell itself.
            world.useOnCell(HOST, 3, 0, 0, Direction.NORTH);
            // One server tick is enough for the change to reach the client's copy, which must also
            // count exactly one occupied cell.
            world.tick(1);
            MicroPos cell = new MicroPos(3, 0, 0);
            assertTrue(space.getState(cell.index()).is(Blocks.STONE));
            assertTrue(clientSpace(client).getState(cell.index()).is(Blocks.STONE));
            assertEquals(1, clientSpace(client).occupiedCellCount());
            // With no client connected, the cell written next can reach a later client only
            // through the snapshot it gets on joining.
            client.disconnect();
            MicrospaceManager.setState(space, new MicroPos(6, 6, 6), AllBlocks.SHAFT.getDefaultState());
            world.tick(1);
            ClientHost late = ClientHost.start(world.server, world.player);
            try {
                assertTrue(clientSpace(late).getState(cell.index()).is(Blocks.STONE));
                assertTrue(clientSpace(late).getState(new MicroPos(6, 6, 6).index()).is(AllBlocks.SHAFT.get()));
                // The late client's space must carry the server's microspace id as well as equal
                // cells.
                assertEquals(space.getMicrospaceId(), clientSpace(late).getMicrospaceId());
            } finally {
                late.disconnect();
            }
        });
    }

    @Test
    void c2CellsRenderAtOneSeventhAndShaftsTurnWithTheirSpeed() throws Exception {
        MicroPos shaft = new MicroPos(1, 3, 3);
        withClient(space -> {
            MicrospaceManager.setState(space, new MicroPos(3, 0, 0), Blocks.STONE.defaultBlockState());
            // The motor at (0, 3, 3) faces east, toward the x-axis shaft at (1, 3, 3) that the
            // test later expects to turn.
            MicrospaceManager.setState(space, new MicroPos(0, 3, 3),
                    AllBlocks.CREATIVE_MOTOR.getDefaultState().setValue(CreativeMotorBlock.FACING, Direction.EAST));
            MicrospaceManager.setState(space, shaft, AllBlocks.SHAFT.getDefaultState().setValue(BlockStateProperties.AXIS, Direction.Axis.X));
            MicrospaceManager.setState(space, new MicroPos(5, 0, 5),
                    AllBlocks.BELT.getDefaultState().setValue(BeltBlock.HORIZONTAL_FACING, Direction.EAST));
        }, (world, client, space) -> {
            // After twenty server ticks, the client's shaft speed must equal the server's and must
            // be nonzero.
            world.tick(20);
            PrecisionSpaceBlockEntity seen = clientSpace(client);
            float speed = seen.getKineticSpeed(shaft.index());
            assertEquals(space.getKineticSpeed(shaft.index()), speed);
            assertTrue(speed != 0.0F, "shaft speed " + speed);

            // Renders the host at partial tick 0. The vertices come back per render type, in the
            // host-local units that inCell compares against.
            MultiBufferSource.BufferSource first = client.render(HOST, 0.0F);
            List<BufferBuilder.Vertex> solid = first.getVertices(RenderType.solid());
            // Stone in cell (3,0,0): a cube from 3/7 to 4/7 in x, 0 to 1/7 in y and z.
            List<BufferBuilder.Vertex> stone = inCell(solid, 3, 0, 0);
            // A plain cube has 6 faces of 4 vertices each, which gives 24.
            assertEquals(24, stone.size());
            assertEquals(3 * CELL, (float) stone.stream().mapToDouble(v -> v.x).min().orElseThrow(), 1e-5);
            assertEquals(4 * CELL, (float) stone.stream().mapToDouble(v -> v.x).max().orElseThrow(), 1e-5);
            // The belt cell through PrecisionBeltRenderer: its middle part tops out at 11/16 of the cell.
            List<BufferBuilder.Vertex> belt = inCell(solid, 5, 0, 5);
            assertEquals(11.0F / 16.0F * CELL, (float) belt.stream().mapToDouble(v -> v.y).max().orElseThrow(), 1e-5);

            // One client tick later the shaft's far end (x = 2/7) has turned speed * 0.3 degrees about x.
            client.tick();
            List<BufferBuilder.Vertex> second = client.render(HOST, 0.0F).getVertices(RenderType.solid());
            // Vertices are paired by index between the two renders, so both must have the same
            // count, and the comparison relies on the same order.
            assertEquals(solid.size(), second.size());
            int turned = 0;
            for (int i = 0; i < solid.size(); i++) {
                BufferBuilder.Vertex a = solid.get(i);
                BufferBuilder.Vertex b = second.get(i);
                // Keeps only vertices that sit at x = 2/7 in both renders and moved in y or z;
                // every other vertex is skipped.
                if (Math.abs(a.x - 2 * CELL) > 1e-5 || Math.abs(b.x - 2 * CELL) > 1e-5 || (a.y == b.y && a.z == b.z)) {
                    continue;
                }
                // Angle about the x axis, measured around the shaft's centre line, which runs
                // through y = z = 3.5/7 = 0.5 in the middle of row 3.
                double before = Math.atan2(a.z - 3.5 * CELL, a.y - 3.5 * CELL);
                double after = Math.atan2(b.z - 3.5 * CELL, b.y - 3.5 * CELL);
                double degrees = Math.toDegrees(after - before);
                // IEEEremainder folds the difference into -180 to 180 degrees, so a turn that
                // wraps past ±180 still compares. At a speed of 32, each vertex must move 9.6
                // degrees, within 0.01.
                assertEquals(speed * 0.3, Math.IEEEremainder(degrees, 360.0), 1e-2);
                turned++;
            }
            // At least four turned vertices are required, as many as the corners of one face.
            assertTrue(turned >= 4, "turned vertices: " + turned);
        });
    }

    @Test
    void c3EngineeringModeEntersMovesBreaksPlacesAndExits() throws Exception {
        MicroPos stone = new MicroPos(3, 3, 3);
        withClient(space -> MicrospaceManager.setState(space, stone, Blocks.STONE.defaultBlockState()), (world, client, space) -> {
            Minecraft mc = client.minecraft;
            // Enters holding four stone, so each place and each break shows up as one stone
            // leaving or returning to the hand.
            enter(world, client, new ItemStack(Items.STONE, 4));
            assertInstanceOf(EngineeringCameraEntity.class, mc.getCameraEntity());
            assertEquals("message.galtaria.engineering_mode.enter", lastMessageKey(client));
            // Camera just outside the north face, looking south into the grid.
            assertEquals(new Vec3(0.5, 5.5, -0.19285714285714287), mc.getCameraEntity().position());
            mc.options.keyUp.setDown(true);
            // One tick with forward held moves the camera 0.035 blocks toward +z, into the grid.
            // The player's own forward input stays zero, so the body does not walk.
            client.tick();
            mc.options.keyUp.setDown(false);
            assertEquals(-0.19285714285714287 + 0.035, mc.getCameraEntity().position().z, 1e-9);
            assertEquals(0.0F, mc.player.input.forwardImpulse);

            List<String> hud = client.hud().getTexts();
            // The target is the stone at (3, 3, 3), hit on its north face, so the placement cell
            // is its neighbour one step north at z - 1, which is (3, 3, 2).
            assertEquals(List.of("ENGINEERING MODE  1:7", "Target: [3, 3, 3]  north", "Place:  [3, 3, 2]",
                    "WASD / Space / Shift    Esc: exit"), hud);

            // Use places the held stone on the targeted face; the server's grid changes and the client follows.
            assertTrue(client.press(mc.options.keyUse, InteractionHand.MAIN_HAND));
            // The server grid is checked with no server tick in between, so the press must reach
            // it at once; the server hand drops from 4 to 3.
            assertTrue(space.getState(new MicroPos(3, 3, 2).index()).is(Blocks.STONE));
            assertEquals(3, world.player.getMainHandItem().getCount());
            client.tick();
            // After a client tick, the target moves to the newly placed stone, the first filled
            // cell along the view from the north.
            assertEquals(new MicroPos(3, 3, 2), EngineeringModeClient.getCurrentHit().pos());
            // Attack breaks the targeted cell.
            assertTrue(client.press(mc.options.keyAttack, InteractionHand.MAIN_HAND));
            assertTrue(space.getState(new MicroPos(3, 3, 2).index()).isAir());
            // Breaking the cell gives the stone back, so the count returns to 4.
            assertEquals(4, world.player.getMainHandItem().getCount());

            // Mouse look turns the player; each frame moves that onto the camera and turns the player back.
            float anchor = mc.player.getYRot();
            mc.player.setYRot(anchor + 10.0F);
            // The 10-degree yaw given to the player comes out as the camera's first angle, with
            // the second still zero, and the player's yaw is restored.
            assertArrayEquals(new float[]{10.0F, 0.0F}, client.cameraAngles(0.0F));
            assertEquals(anchor, mc.player.getYRot());

            // Esc: the pause screen does not open, the mode ends and the view is the player's again.
            mc.setScreen(new PauseScreen(true));
            assertNull(mc.screen);
            assertFalse(EngineeringModeClient.isActive());
            assertSame(mc.player, mc.getCameraEntity());
            // Leaving the mode is announced in chat with its own translation key, just as entering
            // is.
            assertEquals("message.galtaria.engineering_mode.exit", lastMessageKey(client));
        });
    }

    @Test
    void c4PreviewDrawsTheTargetOutlineAndTheGhostBlock() throws Exception {
        withClient(space -> MicrospaceManager.setState(space, new MicroPos(3, 3, 3), Blocks.STONE.defaultBlockState()),
                (world, client, space) -> {
                    enter(world, client, new ItemStack(Items.STONE, 4));
                    // The frame is drawn right after entering, so the outline and the ghost come
                    // from the first target: stone (3, 3, 3) hit on its north face.
                    MultiBufferSource.BufferSource buffers = client.render(HOST, 0.0F);
                    List<BufferBuilder.Vertex> lines = buffers.getVertices(RenderType.lines());
                    // Target outline (3,3,3) inflated by 0.0015, then the placement cell's outline.
                    assertEquals(48, lines.size());
                    // The first vertex is the outline's low corner: 3/7 - 0.0015, about 0.42707.
                    assertEquals(3 * CELL - 0.0015F, lines.get(0).x, 1e-5);
                    assertEquals(3 * CELL - 0.0015F, lines.get(0).z, 1e-5);
                    // The second outline's low z is 2/7 - 0.0015, about 0.28421, which puts it on
                    // the placement cell (3, 3, 2).
                    assertEquals(2 * CELL - 0.0015F, lines.get(24).z, 1e-5);
                    List<BufferBuilder.Vertex> ghost = buffers.getVertices(RenderType.translucent());
                    // The ghost is the held stone drawn as one cube, 24 vertices, all within cell
                    // (3, 3, 2).
                    assertEquals(24, ghost.size());
                    assertEquals(24, inCell(ghost, 3, 3, 2).size());
                    // Every ghost vertex must have alpha no higher than 105, so the preview is
                    // drawn partly transparent; on failure the first vertex is printed.
                    assertTrue(ghost.stream().allMatch(v -> v.a <= 105), ghost.get(0).toString());
                });
    }

    @Test
    void c5ScrollOverAMicroCreativeMotorStepsTheServerMotor() throws Exception {
        MicroPos cell = new MicroPos(3, 3, 0);
        withClient(space -> MicrospaceManager.setState(space, cell,
                AllBlocks.CREATIVE_MOTOR.getDefaultState().setValue(CreativeMotorBlock.FACING, Direction.NORTH)), (world, client, space) -> {
            // The micro motor is a real block entity at the backend position given by
            // ensure(space).position(cell), so its speed is read there.
            CreativeMotorBlockEntity motor = (CreativeMotorBlockEntity) world.level.getBlockEntity(MicrospaceManager.ensure(space).position(cell));
            int before = motor.generatedSpeed.getValue();
            give(world, client, 0, new ItemStack(ModItems.ENGINEERING_TOOL.get()));
            Vec3 face = TestWorld.cellFace(HOST, 3, 3, 0, Direction.NORTH);
            // The player's view and the hit result both point at cell (3, 3, 0)'s north face,
            // (0.5, 5.5, 0.0), with the eye 1.5 blocks north of it.
            TestWorld.aim(client.minecraft.player, face.add(0, 0, -1.5), face);
            client.minecraft.hitResult = new BlockHitResult(face, Direction.NORTH, HOST, false);
            InputEvent.MouseScrollingEvent scroll = NeoForge.EVENT_BUS.post(
                    new InputEvent.MouseScrollingEvent(0, 1, 100, 100, false, false, false));
            // The scroll event must come back cancelled, so the mod consumes it and the game's own
            // scroll handling does not act on it.
            assertTrue(scroll.isCanceled());
            // With no tick run in between, the server motor's generated speed must have risen by
            // exactly 16.
            assertEquals(before + 16, motor.generatedSpeed.getValue());
        });
    }

    @Test
    void c6CaliperDrawsTheDebugOverlay() throws Exception {
        MicroPos cell = new MicroPos(3, 3, 0);
        withClient(space -> MicrospaceManager.setState(space, cell,
                AllBlocks.SHAFT.getDefaultState().setValue(BlockStateProperties.AXIS, Direction.Axis.Z)), (world, client, space) -> {
            give(world, client, 0, new ItemStack(ModItems.ENGINEERS_CALIPER.get()));
            Vec3 face = TestWorld.cellFace(HOST, 3, 3, 0, Direction.NORTH);
            TestWorld.aim(client.minecraft.player, face.add(0, 0, -1.5), face);
            client.minecraft.hitResult = new BlockHitResult(face, Direction.NORTH, HOST, false);
            // The backend coordinates come from the server's space, so the HUD line must name the
            // same world position the manager uses.
            BlockPos backend = MicrospaceManager.ensure(space).position(cell);
            List<String> lines = client.hud().getTexts();
            assertEquals(List.of("Precision Engineering Space 1:7  [3, 3, 0]", "Sable: stationary world", "create:shaft",
                    "State: [axis=z]", "Hit face: north", "Backend: " + backend.getX() + ", " + backend.getY() + ", " + backend.getZ()),
                    lines.subList(0, 6));
            // Only the prefix of the seventh line is checked; with no source in the grid, the
            // shaft's speed reads 0.00.
            assertTrue(lines.get(6).startsWith("RPM: 0.00"), lines.toString());
        });
    }

    @Test
    void c7GogglesInEngineeringModeShowTheTargetedCell() throws Exception {
        withClient(space -> MicrospaceManager.setState(space, new MicroPos(3, 3, 3),
                AllBlocks.CREATIVE_MOTOR.getDefaultState().setValue(CreativeMotorBlock.FACING, Direction.NORTH)),
                (world, client, space) -> {
                    // Enters with an empty hand, so no held block affects what is shown.
                    enter(world, client, ItemStack.EMPTY);
                    // A frame is drawn before the tooltip is read.
                    client.render(HOST, 0.0F);
                    List<Component> tooltip = new ArrayList<>();
                    assertTrue(clientSpace(client).addToGoggleTooltip(tooltip, false));
                    // While the mode is active, the goggle lines describe the targeted motor at
                    // (3, 3, 3). getString shows each key with its arguments in brackets.
                    assertEquals(List.of("  goggles.galtaria.kinetic.source_classification[goggles.galtaria.kinetic.source.native]",
                            "  goggles.galtaria.kinetic.native_multiplier[1]", "  goggles.galtaria.kinetic.raw_source_capacity[1024]",
                            "  goggles.galtaria.kinetic.effective_source_capacity[1024]"), tooltip.stream().map(Component::getString).toList());
                    assertTrue(clientSpace(client).getIcon(false).is(AllBlocks.CREATIVE_MOTOR.get().asItem()));
                    // Losing the tool ends the mode; the space's own lines come back.
                    client.minecraft.player.getInventory().setItem(1, ItemStack.EMPTY);
                    // One client tick is enough for the missing tool to end the mode.
                    client.tick();
                    assertFalse(EngineeringModeClient.isActive());
                    tooltip.clear();
                    clientSpace(client).addToGoggleTooltip(tooltip, false);
                    // Out of the mode, the first tooltip line is the space's own title key again.
                    assertEquals("goggles.galtaria.space.title", ((TranslatableContents) tooltip.get(0).getContents()).getKey());
                });
    }
}
