// Stand-in for Minecraft's ClientLevel: the client's copy of the level, filled from the server's updates.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(RegistryAccess registryAccess) {
        super(true, registryAccess);
    }

    public ClientLevel() {
        super(true);
    }

    /** One client tick: game time advances and the client-side block-entity tickers run. */
    public void tick() {
        gameTime++;
        tickBlockEntities();
    }
}
