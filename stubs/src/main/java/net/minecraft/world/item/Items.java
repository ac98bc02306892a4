// Stand-in for Minecraft's Items: the item constants the host needs (AIR backs the empty stack).
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item(new Item.Properties());

    private Items() {
    }
}
