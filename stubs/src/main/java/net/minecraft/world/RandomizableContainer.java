// Stand-in for Minecraft's RandomizableContainer: a container that may be filled from a loot table.
package net.minecraft.world;

import net.minecraft.resources.ResourceKey;
import org.jetbrains.annotations.Nullable;

public interface RandomizableContainer extends Container {
    void setLootTable(@Nullable ResourceKey<?> lootTable);
}
