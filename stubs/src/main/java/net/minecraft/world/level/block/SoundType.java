// Stand-in for Minecraft's SoundType: the sounds a block makes when broken, placed or stepped on.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType STONE = named("stone");
    public static final SoundType WOOD = named("wood");
    public static final SoundType METAL = named("metal");

    private final SoundEvent breakSound;
    private final SoundEvent placeSound;

    /**
     * Volume, pitch and the step, hit and fall sounds are dropped; Minecraft's SoundType keeps
     * them all with getters.
     */
    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound,
                     SoundEvent placeSound, SoundEvent hitSound, SoundEvent fallSound) {
        this.breakSound = breakSound;
        this.placeSound = placeSound;
    }

    private static SoundType named(String material) {
        return new SoundType(1.0F, 1.0F, event(material, "break"), event(material, "step"),
                event(material, "place"), event(material, "hit"), event(material, "fall"));
    }

    private static SoundEvent event(String material, String action) {
        return SoundEvent.createVariableRangeEvent(
                ResourceLocation.withDefaultNamespace("block." + material + "." + action));
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }
}
