/*
 * Supplies client-side goggle overlay content for the micro cell targeted inside a precision
 * space. Both methods act only when engineering mode is active at the host's position and a
 * current hit exists. They take the hit's cell index, look up the virtual block entity at that
 * index, and ask it for content. The tooltip method gathers goggle text, kinetic source figures
 * for generator cells and hovering text, with a fallback line. The icon method prefers the
 * entity's custom icon over the block's item.
 */
package dev.galtaria.client;

import com.simibubi.create.api.equipment.goggles.IHaveCustomOverlayIcon;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.api.equipment.goggles.IHaveHoveringInformation;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;
import dev.galtaria.compat.create.EngineeringGoggleBridge;
import dev.galtaria.compat.create.PrecisionGoggleText;
import dev.galtaria.config.GaltaRiaServerConfig;
import dev.galtaria.interaction.MicroHit;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

final class EngineeringGoggleClientBridge implements EngineeringGoggleBridge.Provider {
    /**
     * Shared stateless instance; all its data comes from EngineeringModeClient and the host on
     * each call.
     */
    static final EngineeringGoggleClientBridge INSTANCE = new EngineeringGoggleClientBridge();

    private EngineeringGoggleClientBridge() {
    }

    @Override
    public boolean isActiveFor(PrecisionSpaceBlockEntity host) {
        return EngineeringModeClient.isActiveFor(host.getBlockPos());
    }

    @Override
    public boolean addTargetTooltip(PrecisionSpaceBlockEntity host, List<Component> tooltip, boolean isPlayerSneaking) {
        MicroHit hit = EngineeringModeClient.getCurrentHit();
        // Returning false tells the caller this provider contributed nothing.
        if (!EngineeringModeClient.isActiveFor(host.getBlockPos()) || hit == null) {
            return false;
        }

        // The same index selects both the virtual entity and the stored block state.
        int index = hit.pos().index();
        BlockEntity target = PrecisionSpaceRenderer.getVirtualBlockEntity(host, index);
        boolean added = false;

        if (target instanceof IHaveGoggleInformation goggleInformation) {
            added = goggleInformation.addToGoggleTooltip(tooltip, isPlayerSneaking);
        }

        // Raw capacity is the added stress capacity times the absolute generated speed, floored at
        // zero. The effective value scales it by the server multiplier; for example, 8 × 16 gives
        // 128 raw, and a multiplier of 0.5 gives 64.
        if (host.isKineticGenerator(index) && target instanceof KineticBlockEntity kinetic) {
            float rawSourceCapacity = Math.max(0.0F, kinetic.calculateAddedStressCapacity() * Math.abs(kinetic.getGeneratedSpeed()));
            float effectiveSourceCapacity = rawSourceCapacity * GaltaRiaServerConfig.nativeMicroSourceMultiplier();

            PrecisionGoggleText.line(tooltip, "goggles.galtaria.kinetic.source_classification", PrecisionGoggleText.translatedValue("goggles.galtaria.kinetic.source.native"));
            PrecisionGoggleText.line(tooltip, "goggles.galtaria.kinetic.native_multiplier", PrecisionGoggleText.ratio(GaltaRiaServerConfig.nativeMicroSourceMultiplier()));
            PrecisionGoggleText.line(tooltip, "goggles.galtaria.kinetic.raw_source_capacity", PrecisionGoggleText.decimal(rawSourceCapacity));
            PrecisionGoggleText.line(tooltip, "goggles.galtaria.kinetic.effective_source_capacity", PrecisionGoggleText.decimal(effectiveSourceCapacity));
            added = true;
        }

        if (target instanceof IHaveHoveringInformation hoveringInformation) {
            // The size is recorded before the blank separator so that an empty hovering section
            // can be rolled back together with it.
            int separatorIndex = tooltip.size();
            if (!tooltip.isEmpty()) {
                tooltip.add(CommonComponents.EMPTY);
            }

            boolean hoverAdded = hoveringInformation.addToTooltip(tooltip, isPlayerSneaking);
            // Example: with 3 lines, separatorIndex is 3 and the blank line lands at index 3. If
            // the hovering call returns false, everything from index 3 onward is removed,
            // including any lines it did add.
            if (!hoverAdded && tooltip.size() > separatorIndex) {
                tooltip.subList(separatorIndex, tooltip.size()).clear();
            }
            added |= hoverAdded;
        }

        // The fallback names the block in gold and adds its cell line, so once a hit is active
        // this method always reports content.
        if (!added) {
            BlockState state = host.getState(index);
            tooltip.add(Component.translatable(state.getBlock().getDescriptionId()).withStyle(ChatFormatting.GOLD));
            PrecisionGoggleText.line(tooltip, "goggles.galtaria.generic.micro_cell", PrecisionGoggleText.cell(index));
            return true;
        }

        return true;
    }

    @Override
    public ItemStack getTargetIcon(PrecisionSpaceBlockEntity host, boolean isPlayerSneaking) {
        MicroHit hit = EngineeringModeClient.getCurrentHit();
        if (!EngineeringModeClient.isActiveFor(host.getBlockPos()) || hit == null) {
            return ItemStack.EMPTY;
        }

        int index = hit.pos().index();
        BlockEntity target = PrecisionSpaceRenderer.getVirtualBlockEntity(host, index);
        // A custom icon is used only if it is non-null and non-empty; otherwise the block's item
        // is used.
        if (target instanceof IHaveCustomOverlayIcon customOverlayIcon) {
            ItemStack icon = customOverlayIcon.getIcon(isPlayerSneaking);
            if (icon != null && !icon.isEmpty()) {
                return icon;
            }
        }

        ItemStack blockIcon = host.getState(index).getBlock().asItem().getDefaultInstance();
        // A block with no item form yields ItemStack.EMPTY.
        return blockIcon.isEmpty() ? ItemStack.EMPTY : blockIcon;
    }
}
