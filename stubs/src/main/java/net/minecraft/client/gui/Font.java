// Stand-in for Minecraft's Font: a fixed-width font, 6 pixels per character and 9 pixels per line.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.length() * 6;
    }
}
