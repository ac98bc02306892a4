/*
 * Carries one engineering action aimed at a host block position as a custom payload, together with
 * a hand ordinal, a camera position and a virtual yaw and pitch. The hand-written codec writes the
 * fields in declaration order and reads them back in that same order, so encode and decode must
 * always be changed together.
 */
package dev.galtaria.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record EngineeringActionPayload(
        BlockPos hostPos,
        int action,
        int handOrdinal,
        double cameraX,
        double cameraY,
        double cameraZ,
        float virtualYaw,
        float virtualPitch
) implements CustomPacketPayload {
    /**
     * Values for the action field; the codec does not check them and carries any int as a VarInt.
     */
    public static final int ACTION_USE = 0;
    public static final int ACTION_PLACE = 1;
    public static final int ACTION_BREAK = 2;

    public static final Type<EngineeringActionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galtaria", "engineering_action"));

    public static final StreamCodec<ByteBuf, EngineeringActionPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public EngineeringActionPayload decode(ByteBuf buffer) {
                    // Argument order must match the write order in encode (position, two VarInts,
                    // three doubles, two floats), since Java evaluates the decode calls left to
                    // right.
                    return new EngineeringActionPayload(
                            BlockPos.STREAM_CODEC.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.VAR_INT.decode(buffer),
                            ByteBufCodecs.DOUBLE.decode(buffer),
                            ByteBufCodecs.DOUBLE.decode(buffer),
                            ByteBufCodecs.DOUBLE.decode(buffer),
                            ByteBufCodecs.FLOAT.decode(buffer),
                            ByteBufCodecs.FLOAT.decode(buffer)
                    );
                }

                @Override
                public void encode(ByteBuf buffer, EngineeringActionPayload payload) {
                    BlockPos.STREAM_CODEC.encode(buffer, payload.hostPos());
                    ByteBufCodecs.VAR_INT.encode(buffer, payload.action());
                    // The hand travels as a plain ordinal int, and nothing here range-checks it
                    // against the hands that exist.
                    ByteBufCodecs.VAR_INT.encode(buffer, payload.handOrdinal());
                    ByteBufCodecs.DOUBLE.encode(buffer, payload.cameraX());
                    ByteBufCodecs.DOUBLE.encode(buffer, payload.cameraY());
                    ByteBufCodecs.DOUBLE.encode(buffer, payload.cameraZ());
                    ByteBufCodecs.FLOAT.encode(buffer, payload.virtualYaw());
                    ByteBufCodecs.FLOAT.encode(buffer, payload.virtualPitch());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
