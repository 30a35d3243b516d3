// Stand-in for Minecraft's ChunkPos (no registry serves Minecraft): a chunk's x and z packed in a long.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
    public ChunkPos(BlockPos pos) {
        this(pos.x() >> 4, pos.z() >> 4);
    }

    public long toLong() {
        return (x & 0xffffffffL) | (z & 0xffffffffL) << 32;
    }

    public static int getX(long packed) {
        return (int) packed;
    }

    public static int getZ(long packed) {
        return (int) (packed >>> 32);
    }
}
