package dev.galtaria.compat.create;

import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Boundary between the Precision Engineering block entity and the client-only Engineer's Goggles integration.
 * The block entity may call the accessors below at any time; while no provider is installed they fall back to
 * no-op return values.
 */
public final class EngineeringGoggleBridge {
	private static volatile Provider provider;

	private EngineeringGoggleBridge() {
	}

	/**
	 * Replaces any earlier provider. Passing null brings back the no-op fallbacks.
	 */
	public static void installClientProvider(Provider clientProvider) {
		provider = clientProvider;
	}

	public static boolean isActiveFor(PrecisionSpaceBlockEntity host) {
		// Copy the volatile field to a local so the null check and the call use the same provider,
		// even if another thread installs a new one in between.
		Provider current = provider;
		return current != null && current.isActiveFor(host);
	}

	public static boolean addTargetTooltip(
			PrecisionSpaceBlockEntity host,
			List<Component> tooltip,
			boolean isPlayerSneaking
	) {
		Provider current = provider;
		return current != null && current.addTargetTooltip(host, tooltip, isPlayerSneaking);
	}

	public static ItemStack getTargetIcon(PrecisionSpaceBlockEntity host, boolean isPlayerSneaking) {
		Provider current = provider;
		if (current == null) {
			return ItemStack.EMPTY;
		}
		ItemStack icon = current.getTargetIcon(host, isPlayerSneaking);
		// A provider may return null, but callers always get ItemStack.EMPTY instead.
		return icon == null ? ItemStack.EMPTY : icon;
	}

	public interface Provider {
		boolean isActiveFor(PrecisionSpaceBlockEntity host);

		boolean addTargetTooltip(PrecisionSpaceBlockEntity host, List<Component> tooltip, boolean isPlayerSneaking);

		ItemStack getTargetIcon(PrecisionSpaceBlockEntity host, boolean isPlayerSneaking);
	}
}
