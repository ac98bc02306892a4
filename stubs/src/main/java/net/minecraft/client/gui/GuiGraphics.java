// Stand-in for Minecraft's GuiGraphics: records the rectangles it fills and the strings it draws, in order.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    private final List<Fill> fills = new ArrayList<>();
    private final List<DrawnString> strings = new ArrayList<>();

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        fills.add(new Fill(Math.min(minX, maxX), Math.min(minY, maxY), Math.max(minX, maxX), Math.max(minY, maxY), color));
    }

    /** Returns the x just past the drawn text. */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        strings.add(new DrawnString(text, x, y, color, dropShadow));
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    /** Just the texts drawn, in order. */
    public List<String> getTexts() {
        List<String> texts = new ArrayList<>();
        for (DrawnString s : strings) {
            texts.add(s.text());
        }
        return texts;
    }

    public record Fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public record DrawnString(String text, int x, int y, int color, boolean dropShadow) {
    }
}
