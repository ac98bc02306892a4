// Stand-in for Minecraft's Screen: a menu that covers the game while open.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected Screen(Component title) {
    }
}
