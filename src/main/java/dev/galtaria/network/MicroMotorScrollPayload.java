/*
 * Carries a scroll of some number of steps on one micro-cell of a host block as a custom payload.
 * The composite codec writes the position and then two VarInts in the listed order, and it
 * rebuilds the record through its canonical constructor.
 */
package dev.galtaria.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MicroMotorScrollPayload(BlockPos hostPos, int microCell, int steps) implements CustomPacketPayload {
    public static final Type<MicroMotorScrollPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galtaria", "micro_motor_scroll"));

    /**
     * Neither microCell nor steps is range-checked by this codec.
     */
    public static final StreamCodec<ByteBuf, MicroMotorScrollPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, MicroMotorScrollPayload::hostPos,
            ByteBufCodecs.VAR_INT, MicroMotorScrollPayload::microCell,
            ByteBufCodecs.VAR_INT, MicroMotorScrollPayload::steps,
            MicroMotorScrollPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
