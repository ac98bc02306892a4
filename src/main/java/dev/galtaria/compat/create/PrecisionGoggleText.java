/*
 * Builds the styled chat components that make up Goggle tooltip rows. title, line and warning
 * append a finished row to a list the caller owns. The value helpers return colored components
 * that are passed into line as translation arguments. Rows under a title are indented by two
 * literal spaces. Values that are non-finite, out of range, null or empty come back in red or dark
 * gray instead of aqua.
 */
package dev.galtaria.compat.create;

import dev.galtaria.interaction.MicroPos;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Shared formatting helpers for Precision Engineering's Goggle tooltip lines.
 */
public final class PrecisionGoggleText {
	private PrecisionGoggleText() {
	}

	public static void title(List<Component> tooltip, String translationKey) {
		tooltip.add(Component.translatable(translationKey).withStyle(ChatFormatting.GOLD));
	}

	/**
	 * value is passed as a translation argument, so the language file decides where it sits inside
	 * the gray label text.
	 */
	public static void line(List<Component> tooltip, String translationKey, Component value) {
		tooltip.add(
				Component.literal("  ")
						.append(Component.translatable(translationKey, value).withStyle(ChatFormatting.GRAY))
		);
	}

	public static void line(List<Component> tooltip, String translationKey, Component first, Component second) {
		tooltip.add(
				Component.literal("  ")
						.append(Component.translatable(translationKey, first, second).withStyle(ChatFormatting.GRAY))
		);
	}

	public static void warning(List<Component> tooltip, String translationKey) {
		tooltip.add(Component.literal("  ").append(Component.translatable(translationKey).withStyle(ChatFormatting.RED)));
	}

	public static MutableComponent text(String value) {
		return Component.literal(value).withStyle(ChatFormatting.AQUA);
	}

	public static MutableComponent number(long value) {
		return Component.literal(Long.toString(value)).withStyle(ChatFormatting.AQUA);
	}

	/**
	 * Infinite and NaN inputs return before any rounding. Values within 0.05 of a whole number
	 * print as that integer, others with one decimal: 2.96 gives "3", 2.94 gives "2.9" and 2.5
	 * gives "2.5".
	 */
	public static MutableComponent decimal(float value) {
		if (!Float.isFinite(value)) {
			return Component.literal("—").withStyle(ChatFormatting.RED);
		}
		float rounded = Math.round(value);
		String formatted = Math.abs(value - rounded) < 0.05F
				? Long.toString(Math.round(value))
				: String.format(Locale.ROOT, "%.1f", value);
		return Component.literal(formatted).withStyle(ChatFormatting.AQUA);
	}

	/**
	 * Formats a ratio with up to six decimals, trimming trailing zeros and a trailing decimal point.
	 */
	public static MutableComponent ratio(double value) {
		if (!Double.isFinite(value)) {
			return Component.literal("—").withStyle(ChatFormatting.RED);
		}
		// "%.6f" always emits a decimal point, so stripping trailing zeros only touches the
		// fraction. For example, 0.25 becomes "0.250000" and then "0.25", while 2.0 becomes "2."
		// and then "2".
		String formatted = String.format(Locale.ROOT, "%.6f", value)
				.replaceFirst("0+$", "")
				.replaceFirst("\\.$", "");
		return Component.literal(formatted).withStyle(ChatFormatting.AQUA);
	}

	public static MutableComponent cell(int index) {
		// 343 cells = 7 x 7 x 7 micro-grid
		if (index < 0 || index >= MicroPos.CELL_COUNT) {
			return Component.translatable("goggles.galtaria.value.not_linked").withStyle(ChatFormatting.RED);
		}
		MicroPos pos = MicroPos.fromIndex(index);
		return Component.literal("[" + pos.x() + ", " + pos.y() + ", " + pos.z() + "]").withStyle(ChatFormatting.AQUA);
	}

	public static MutableComponent direction(Direction direction) {
		if (direction == null) {
			return Component.translatable("goggles.galtaria.value.none").withStyle(ChatFormatting.DARK_GRAY);
		}
		// The key is built from the direction's lowercase name, so each Direction needs a matching
		// goggles.galtaria.direction entry in the language file.
		return Component.translatable("goggles.galtaria.direction." + direction.getName())
				.withStyle(ChatFormatting.AQUA);
	}

	public static MutableComponent status(boolean healthy) {
		return Component.translatable(
						healthy ? "goggles.galtaria.value.ready" : "goggles.galtaria.value.pending"
				)
				.withStyle(healthy ? ChatFormatting.GREEN : ChatFormatting.YELLOW);
	}

	public static MutableComponent connected(boolean connected) {
		return Component.translatable(
						connected
								? "goggles.galtaria.value.connected"
								: "goggles.galtaria.value.not_connected"
				)
				.withStyle(connected ? ChatFormatting.GREEN : ChatFormatting.RED);
	}

	public static MutableComponent fluidName(FluidStack fluid) {
		if (fluid == null || fluid.isEmpty()) {
			return Component.translatable("goggles.galtaria.value.empty").withStyle(ChatFormatting.DARK_GRAY);
		}
		// copy() returns a new mutable component, so styling it aqua leaves the fluid's own hover
		// name unchanged.
		return fluid.getHoverName().copy().withStyle(ChatFormatting.AQUA);
	}

	public static MutableComponent translatedValue(String translationKey) {
		return Component.translatable(translationKey).withStyle(ChatFormatting.AQUA);
	}
}
