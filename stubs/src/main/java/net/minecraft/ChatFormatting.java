// Stand-in for Minecraft's ChatFormatting: the legacy text colours and styles.
package net.minecraft;

public enum ChatFormatting {
    // The ones the mod uses: colours, then styles, each with its legacy code character.
    GOLD('6', true), GRAY('7', true), DARK_GRAY('8', true), GREEN('a', true), AQUA('b', true), RED('c', true), YELLOW('e', true),
    OBFUSCATED('k', false), BOLD('l', false), STRIKETHROUGH('m', false), UNDERLINE('n', false), ITALIC('o', false), RESET('r', false);

    private final char code;
    private final boolean color;

    ChatFormatting(char code, boolean color) {
        this.code = code;
        this.color = color;
    }

    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }

    public boolean isColor() { return color; }

    @Override
    public String toString() { return "\u00a7" + code; }
}
