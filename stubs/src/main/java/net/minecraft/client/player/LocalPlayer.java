// Stand-in for Minecraft's LocalPlayer: the player the client controls, with its movement input.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public Input input;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, BlockPos pos, float yRot) {
        super(level, pos, yRot);
        this.input = new KeyboardInput(minecraft.options);
    }
}
