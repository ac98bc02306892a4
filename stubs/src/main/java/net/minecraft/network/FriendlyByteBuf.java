// Stand-in for Minecraft's FriendlyByteBuf: a ByteBuf over the wrapped buffer's bytes (netty's duplicate view)
// with helpers for var-ints, block positions, UUIDs, strings and NBT.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

import java.io.IOException;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends io.netty.buffer.DuplicatedByteBuf {
    /**
     * Reads and writes here move this view's own indices, not the source's; Minecraft's
     * FriendlyByteBuf delegates every call, index moves included, to the source.
     */
    public FriendlyByteBuf(ByteBuf source) { super(source); }

    public int readVarInt() { return VarInt.read(this); }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(this, value);
        return this;
    }

    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeLong(pos.asLong());
        return this;
    }

    public UUID readUUID() { return new UUID(readLong(), readLong()); }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    /** A compound tag, or null (written as a single zero byte). */
    public CompoundTag readNbt() {
        int start = readerIndex();
        if (readByte() == Tag.TAG_END) return null;
        readerIndex(start);
        try {
            // No size quota here, unlike Minecraft's readNbt, which caps the tag's size.
            return NbtIo.read(new ByteBufInputStream(this));
        } catch (IOException e) {
            throw new DecoderException(e);
        }
    }

    public FriendlyByteBuf writeNbt(Tag tag) {
        if (tag == null) {
            writeByte(Tag.TAG_END);
            return this;
        }
        if (!(tag instanceof CompoundTag compound)) throw new EncoderException("Not a compound tag: " + tag);
        try {
            NbtIo.write(compound, new ByteBufOutputStream(this));
        } catch (IOException e) {
            throw new EncoderException(e);
        }
        return this;
    }
}
