/*
 * Draws a client-side debug panel for whatever precision block the player is looking at while
 * holding an Engineers Caliper in either hand. After the GUI renders each frame, onRenderGui looks
 * up the block entity under the crosshair and walks a fixed chain of instanceof checks; only the
 * first type that matches is described. Each branch builds its own list of text lines from that
 * block entity's getters, and every branch calls sableMountLine for the mount status. drawPanel
 * then renders the list in the top-left corner. No state is kept between frames; every line is
 * rebuilt from live getters on each render.
 */
package dev.galtaria.client;

import dev.galtaria.block.PrecisionFluidCouplerBlock;
import dev.galtaria.block.PrecisionItemCouplerBlock;
import dev.galtaria.block.PrecisionPortMode;
import dev.galtaria.block.PrecisionRedstonePortBlock;
import dev.galtaria.block.UniversalPrecisionPortBlock;
import dev.galtaria.blockentity.PrecisionFluidCouplerBlockEntity;
import dev.galtaria.blockentity.PrecisionItemCouplerBlockEntity;
import dev.galtaria.blockentity.PrecisionKineticCouplerBlockEntity;
import dev.galtaria.blockentity.PrecisionRedstonePortBlockEntity;
import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;
import dev.galtaria.blockentity.UniversalPrecisionPortBlockEntity;
import dev.galtaria.config.GaltaRiaServerConfig;
import dev.galtaria.interaction.MicroHit;
import dev.galtaria.interaction.MicroPos;
import dev.galtaria.interaction.MicroRaycaster;
import dev.galtaria.microspace.MicrospaceManager;
import dev.galtaria.registry.ModItems;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Registered on the client distribution only, so the handler is attached automatically and never
 * loaded on a dedicated server.
 */
@EventBusSubscriber(modid = "galtaria", value = Dist.CLIENT)
public final class PrecisionDebugOverlay {
    /**
     * All members are static; the private constructor stops anyone creating instances.
     */
    private PrecisionDebugOverlay() {}

    /**
     * Listens to the Post phase, so the panel is drawn after the vanilla GUI and sits on top of
     * it.
     */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Both are null before a world is joined, and every later step dereferences them.
        if (minecraft.player == null || minecraft.level == null) return;
        ItemStack main = minecraft.player.getMainHandItem();
        ItemStack off = minecraft.player.getOffhandItem();
        // The caliper in either hand enables the overlay; with neither hand holding it, nothing is
        // drawn.
        if (!main.is(ModItems.ENGINEERS_CALIPER.get()) && !off.is(ModItems.ENGINEERS_CALIPER.get())) return;

        // Entity hits and misses fail the pattern match and end the frame with no panel.
        if (!(minecraft.hitResult instanceof BlockHitResult blockHit)) return;
        BlockPos hostPos = blockHit.getBlockPos();
        // The universal port is checked first; the lines after its header depend on its current
        // port mode.
        if (minecraft.level.getBlockEntity(hostPos) instanceof UniversalPrecisionPortBlockEntity port) {
            List<String> lines = new ArrayList<>();
            PrecisionPortMode mode = port.getPortMode();
            lines.add("Universal Precision Port");
            lines.add(sableMountLine(minecraft.level, hostPos));
            lines.add("Port mode: " + mode.name());
            lines.add("Normal face: " + port.getBlockState().getValue(UniversalPrecisionPortBlock.FACING).getName());
            lines.add("Sneak + empty-hand right-click: next mode");
            // The final else covers any mode other than KINETIC, ITEM and FLUID, and shows the
            // redstone readout.
            if (mode == PrecisionPortMode.KINETIC) {
                lines.add("Bridge: " + port.getBridgeMode().name());
                lines.add(String.format("RPM: %.2f  theoretical: %.2f", port.getSpeed(), port.getTheoreticalSpeed()));
                lines.add("Network: " + (port.network == null ? "none" : port.network.toString()));
                // A negative value means no linked micro cell; otherwise MicroPos.fromIndex turns
                // the packed index back into x, y, z for display.
                int linked = port.getLinkedMicroCell();
                if (linked >= 0) {
                    MicroPos linkedPos = MicroPos.fromIndex(linked);
                    lines.add("Micro kinetic port: [" + linkedPos.x() + ", " + linkedPos.y() + ", " + linkedPos.z() + "]");
                } else lines.add("Micro kinetic port: none");
                // REVERSE shows what the micro side exports; any other bridge mode shows the
                // mirrored micro load against its capacity.
                if (port.getBridgeMode() == PrecisionKineticCouplerBlockEntity.BridgeMode.REVERSE) {
                    lines.add(String.format("Micro export: %.2f SU @ %.2f RPM", port.getReverseCapacityActual(), port.getReverseGeneratedSpeed()));
                } else {
                    lines.add(String.format("Micro load: %.2f / %.2f SU%s", port.getMirroredMicroStressActual(), port.getMirroredCapacityActual(), port.isMirroredMicroOverstressed() ? "  OVERSTRESSED" : ""));
                }
            } else if (mode == PrecisionPortMode.ITEM) {
                int linked = port.getItemLinkedCell();
                if (linked >= 0) {
                    MicroPos linkedPos = MicroPos.fromIndex(linked);
                    lines.add("Micro inventory: [" + linkedPos.x() + ", " + linkedPos.y() + ", " + linkedPos.z() + "]");
                    lines.add("Slots: " + port.getItemLinkedSlots());
                    lines.add("Bridge: direct IItemHandler proxy");
                } else lines.add("Micro inventory: none");
            } else if (mode == PrecisionPortMode.FLUID) {
                int linked = port.getFluidLinkedCell();
                if (linked >= 0) {
                    MicroPos linkedPos = MicroPos.fromIndex(linked);
                    lines.add("Micro fluid port: [" + linkedPos.x() + ", " + linkedPos.y() + ", " + linkedPos.z() + "]");
                    lines.add("Tanks: " + port.getFluidLinkedTanks());
                    lines.add("Capacity: " + port.getFluidLinkedCapacity() + " mB");
                    lines.add("Scale boundary: direct fluid handler");
                    lines.add("Internal transport: normal Create pumps/pipes");
                } else {
                    lines.add("Micro fluid port: none");
                    // With no linked fluid cell, these two lines stand in for the tank details as
                    // placement hints.
                    lines.add("Boundary tank/basin/fluid handler required");
                    lines.add("Create pipes alone do not bridge scale");
                }
            } else {
                int linked = port.getRedstoneLinkedCell();
                if (linked >= 0) {
                    MicroPos linkedPos = MicroPos.fromIndex(linked);
                    lines.add("Micro redstone port: [" + linkedPos.x() + ", " + linkedPos.y() + ", " + linkedPos.z() + "]");
                } else lines.add("Micro redstone port: none");
                lines.add("Bridge: " + port.getRedstoneBridgeMode().name());
                lines.add("Normal input: " + port.getNormalInputSignal() + "  output: " + port.getNormalOutputSignal());
                lines.add("Micro input: " + port.getMicroInputSignal() + "  output: " + port.getMicroOutputSignal());
                // The loop-guard line appears only while handoff ticks remain above zero.
                if (port.getHandoffTicks() > 0) lines.add("Loop guard: " + port.getHandoffTicks() + "t");
            }
            drawPanel(event.getGuiGraphics(), minecraft, lines);
        } else if (minecraft.level.getBlockEntity(hostPos) instanceof PrecisionRedstonePortBlockEntity redstonePort) {
            List<String> lines = new ArrayList<>();
            lines.add("Precision Redstone Port");
            lines.add(sableMountLine(minecraft.level, hostPos));
            lines.add("Normal face: " + redstonePort.getBlockState().getValue(PrecisionRedstonePortBlock.FACING).getName());
            lines.add("Mode: " + redstonePort.getBridgeMode().name());
            int linked = redstonePort.getLinkedMicroCell();
            if (linked >= 0) {
                MicroPos linkedPos = MicroPos.fromIndex(linked);
                lines.add("Micro redstone port: [" + linkedPos.x() + ", " + linkedPos.y() + ", " + linkedPos.z() + "]");
            } else {
                lines.add("Micro redstone port: none");
                lines.add("Place redstone/consumer on this 7x7 face");
            }
            lines.add("Normal input: " + redstonePort.getNormalInputSignal() + "  output: " + redstonePort.getNormalOutputSignal());
            lines.add("Micro input: " + redstonePort.getMicroInputSignal() + "  output: " + redstonePort.getMicroOutputSignal());
            // Shown only while the handoff counter is still running.
            if (redstonePort.getHandoffTicks() > 0) lines.add("Loop guard: " + redstonePort.getHandoffTicks() + "t");
            drawPanel(event.getGuiGraphics(), minecraft, lines);
            return;
        } else if (minecraft.level.getBlockEntity(hostPos) instanceof PrecisionFluidCouplerBlockEntity fluidCoupler) {
            List<String> lines = new ArrayList<>();
            lines.add("Precision Fluid Coupler");
            lines.add(sableMountLine(minecraft.level, hostPos));
            lines.add("Normal face: " + fluidCoupler.getBlockState().getValue(PrecisionFluidCouplerBlock.FACING).getName());
            int linked = fluidCoupler.getLinkedMicroCell();
            if (linked >= 0) {
                MicroPos linkedPos = MicroPos.fromIndex(linked);
                lines.add("Micro fluid port: [" + linkedPos.x() + ", " + linkedPos.y() + ", " + linkedPos.z() + "]");
                lines.add("Tanks: " + fluidCoupler.getLinkedTanks());
                lines.add("Capacity: " + fluidCoupler.getLinkedCapacity() + " mB");
                lines.add("Scale boundary: direct fluid handler");
                lines.add("Internal transport: normal Create pumps/pipes");
            } else {
                lines.add("Micro fluid port: none");
                lines.add("Place a tank/basin/fluid handler on this 7x7 face");
                lines.add("Create pipes alone do not bridge scale");
            }
            drawPanel(event.getGuiGraphics(), minecraft, lines);
            return;
        } else if (minecraft.level.getBlockEntity(hostPos) instanceof PrecisionItemCouplerBlockEntity itemCoupler) {
            List<String> lines = new ArrayList<>();
            lines.add("Precision Item Coupler");
            lines.add(sableMountLine(minecraft.level, hostPos));
            lines.add("Normal face: " + itemCoupler.getBlockState().getValue(PrecisionItemCouplerBlock.FACING).getName());
            int linked = itemCoupler.getLinkedMicroCell();
            if (linked >= 0) {
                MicroPos linkedPos = MicroPos.fromIndex(linked);
                lines.add("Micro inventory: [" + linkedPos.x() + ", " + linkedPos.y() + ", " + linkedPos.z() + "]");
                lines.add("Slots: " + itemCoupler.getLinkedSlots());
                lines.add("Mode: direct IItemHandler proxy");
            } else {
                lines.add("Micro inventory: none");
                lines.add("Place an inventory on this 7x7 face");
            }
            drawPanel(event.getGuiGraphics(), minecraft, lines);
            return;
        } else if (minecraft.level.getBlockEntity(hostPos) instanceof PrecisionKineticCouplerBlockEntity coupler) {
            List<String> lines = new ArrayList<>();
            lines.add("Precision Kinetic Coupler");
            lines.add(sableMountLine(minecraft.level, hostPos));
            lines.add("Mode: " + coupler.getBridgeMode().name());
            // The handoff line needs all three conditions: grace ticks above zero, FORWARD mode,
            // and a theoretical speed within 1e-4 of zero. For example, grace 5 with theoretical
            // speed 0 in FORWARD shows "holding 5t"; the same grace at 32 RPM shows nothing.
            if (coupler.getNormalSourceTransitionGrace() > 0 && coupler.getBridgeMode() == PrecisionKineticCouplerBlockEntity.BridgeMode.FORWARD && Math.abs(coupler.getTheoreticalSpeed()) < 1.0e-4f) {
                lines.add("Kinetic handoff: holding " + coupler.getNormalSourceTransitionGrace() + "t");
            }
            // The leader face is printed only in STANDBY and only when a leader has been chosen,
            // since getName would fail on null.
            if (coupler.getBridgeMode() == PrecisionKineticCouplerBlockEntity.BridgeMode.STANDBY && coupler.getArbitrationLeaderFace() != null) {
                lines.add("Leader port: " + coupler.getArbitrationLeaderFace().getName());
            }
            lines.add(String.format("RPM: %.2f  theoretical: %.2f", coupler.getSpeed(), coupler.getTheoreticalSpeed()));
            lines.add("Network: " + (coupler.network == null ? "none" : coupler.network.toString()));
            int linked = coupler.getLinkedMicroCell();
            if (linked >= 0) {
                MicroPos linkedPos = MicroPos.fromIndex(linked);
                lines.add("Micro port: [" + linkedPos.x() + ", " + linkedPos.y() + ", " + linkedPos.z() + "]");
            } else lines.add("Micro port: none");
            // REVERSE adds two load lines, normal-side load mirrored into the micro side and the
            // micro side's own load, instead of the single load-over-capacity line.
            if (coupler.getBridgeMode() == PrecisionKineticCouplerBlockEntity.BridgeMode.REVERSE) {
                lines.add(String.format("Micro export: %.2f SU @ %.2f RPM", coupler.getReverseCapacityActual(), coupler.getReverseGeneratedSpeed()));
                lines.add(String.format("Normal load -> micro: %.2f SU", coupler.getMirroredNormalLoadActual()));
                lines.add(String.format("Micro local load: %.2f SU%s", coupler.getMicroLocalLoadActual(), coupler.isMirroredMicroOverstressed() ? "  OVERSTRESSED" : ""));
            } else {
                lines.add(String.format("Micro load: %.2f / %.2f SU%s", coupler.getMirroredMicroStressActual(), coupler.getMirroredCapacityActual(), coupler.isMirroredMicroOverstressed() ? "  OVERSTRESSED" : ""));
            }
            drawPanel(event.getGuiGraphics(), minecraft, lines);
            return;
        } else if (minecraft.level.getBlockEntity(hostPos) instanceof PrecisionSpaceBlockEntity space) {
            // The space branch casts a ray into the micro grid; a null result means no micro cell
            // was hit, so no panel is shown.
            MicroHit hit = MicroRaycaster.raycast(minecraft.level, hostPos, minecraft.player, space);
            if (hit == null) return;
            MicroPos microPos = hit.pos();
            // The flat cell index is the key for every per-cell accessor on the space below.
            int index = microPos.index();
            BlockState state = space.getState(index);
            // Empty (air) cells produce no panel even when the ray reports a hit.
            if (state.isAir()) return;

            List<String> lines = new ArrayList<>();
            lines.add("Precision Engineering Space 1:7  [" + microPos.x() + ", " + microPos.y() + ", " + microPos.z() + "]");
            lines.add(sableMountLine(minecraft.level, hostPos));
            lines.add(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());

            // BlockState.toString appends the properties as "[name=value,...]" after the block
            // name, so keeping the text from the first '[' shows just the properties; a state
            // without properties has no '[' and the line is skipped.
            String stateText = state.toString();
            int propertyStart = stateText.indexOf('[');
            if (propertyStart >= 0) lines.add("State: " + stateText.substring(propertyStart));
            lines.add("Hit face: " + hit.face().getName());
            long allocationIndex = space.getBackendAllocationIndex();
            // A positive layout version with a negative allocation index means the server has not
            // assigned backend storage yet. Any other combination, including version 0, asks
            // MicrospaceManager for the backend position of this cell.
            if (space.getBackendLayoutVersion() > 0 && allocationIndex < 0L) {
                lines.add("Backend: awaiting server allocation");
            } else {
                BlockPos backend = MicrospaceManager.debugBackendPosition(minecraft.level, space.getMicrospaceId(), space.getBackendLayoutVersion(), allocationIndex, microPos);
                lines.add("Backend: " + backend.getX() + ", " + backend.getY() + ", " + backend.getZ());
            }

            if (!space.isKinetic(index)) {
                lines.add("Create kinetic: no");
            } else {
                lines.add(String.format("RPM: %.2f  theoretical: %.2f", space.getKineticSpeed(index), space.getKineticTheoreticalSpeed(index)));
                long network = space.getKineticNetwork(index);
                // Long.MIN_VALUE marks a cell with no kinetic network.
                String networkText = network == Long.MIN_VALUE ? "none" : Long.toString(network);
                lines.add("Network: " + networkText + "  size: " + space.getKineticNetworkSize(index));
                // A non-negative source is the packed index of another cell in this space.
                // Otherwise the cell is either its own generator or has no source inside the
                // space.
                int source = space.getKineticSource(index);
                if (source >= 0) {
                    MicroPos sourcePos = MicroPos.fromIndex(source);
                    lines.add("Source: [" + sourcePos.x() + ", " + sourcePos.y() + ", " + sourcePos.z() + "]");
                } else if (space.isKineticGenerator(index)) lines.add("Source: self (generator)");
                else lines.add("Source: none/outside space");
                lines.add(String.format("Stress: %.2f / %.2f SU%s", space.getKineticStress(index), space.getKineticCapacity(index), space.isKineticOverstressed(index) ? "  OVERSTRESSED" : ""));
                lines.add(String.format("Native multiplier: %.6f", GaltaRiaServerConfig.nativeMicroSourceMultiplier()));
                lines.add(String.format("Capacity native raw/scaled: %.2f / %.2f SU", space.getKineticRawNativeCapacity(index), space.getKineticEffectiveNativeCapacity(index)));
                lines.add(String.format("Capacity imported/effective total: %.2f / %.2f SU", space.getKineticImportedCapacity(index), space.getKineticCapacity(index)));
                // Each capacity counts as present above 1e-4 SU. Both present gives "mixed", only
                // native gives "native", only imported gives "imported", neither gives "none"; for
                // example raw native 256 and imported 0 gives "native".
                String sourceClass = space.getKineticRawNativeCapacity(index) > 1.0e-4f ? (space.getKineticImportedCapacity(index) > 1.0e-4f ? "mixed" : "native") : (space.getKineticImportedCapacity(index) > 1.0e-4f ? "imported" : "none");
                lines.add("Capacity source class: " + sourceClass);
            }
            drawPanel(event.getGuiGraphics(), minecraft, lines);
        }
    }

    /**
     * Panel width is the widest line's pixel width in the client font, and height is 10 pixels per
     * line plus 6.
     */
    private static void drawPanel(GuiGraphics graphics, Minecraft minecraft, List<String> lines) {
        int x = 8;
        int y = 8;
        int width = 0;
        for (String line : lines) width = Math.max(width, minecraft.font.width(line));
        int height = lines.size() * 10 + 6;
        // The background reaches 4 pixels past the text on each side. With 3 lines, height is 36,
        // so the fill runs from (4, 4) to (width + 12, 42). The alpha byte 0xA0 keeps the black
        // background translucent.
        graphics.fill(x - 4, y - 4, x + width + 4, y + height - 2, 0xA0000000);
        int lineY = y;
        for (String line : lines) {
            // Lines are drawn in white with a drop shadow, stepping down 10 pixels each; this step
            // must match the 10 used for the height.
            graphics.drawString(minecraft.font, line, x, lineY, 0xFFFFFF, true);
            lineY += 10;
        }
    }

    /**
     * Asks Sable which sub-level contains the position: null means the block is in the stationary
     * world, otherwise the sub-level's unique id is shown. Any exception or error from Sable is
     * caught and reported as "unavailable", so a Sable failure does not break GUI rendering.
     */
    private static String sableMountLine(Level level, BlockPos pos) {
        try {
            SubLevel subLevel = Sable.HELPER.getContaining(level, pos);
            if (subLevel == null) return "Sable: stationary world";
            String id = subLevel.getUniqueId().toString();
            // The length check avoids an out-of-range substring when an id is shorter than 8
            // characters; longer ids are cut to their first 8.
            String shortId = id.length() > 8 ? id.substring(0, 8) : id;
            return "Sable: mounted " + shortId;
        } catch (Throwable ignored) {
            return "Sable: unavailable";
        }
    }
}
