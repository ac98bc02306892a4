package dev.galtaria.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Client-only view entity for engineering mode. It is never added to the level; the game only
 * draws the view from it while it is the camera entity, and EngineeringModeClient moves it.
 */
final class EngineeringCameraEntity extends Entity {
    EngineeringCameraEntity(ClientLevel level) {
        super(EntityType.MARKER, level);
    }

    // It is never synced or saved, so there is nothing to define, read or write.
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
