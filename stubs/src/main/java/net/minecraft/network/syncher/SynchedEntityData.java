// Stand-in for Minecraft's SynchedEntityData: an entity's synced values (the stand-in entities define none).
package net.minecraft.network.syncher;

public class SynchedEntityData {
    /** Collects the synced values an entity defines. */
    public static class Builder {
    }
}
