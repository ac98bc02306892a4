// Stand-in for Minecraft's Abilities: what a player may do (creative building, flight...).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean instabuild;
    public boolean mayBuild = true;
}
