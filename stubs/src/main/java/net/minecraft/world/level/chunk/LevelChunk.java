// Stand-in for Minecraft's LevelChunk (no registry serves Minecraft): a view of one loaded chunk.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {
    private final ChunkPos pos;
    private final Map<BlockPos, BlockEntity> blockEntities;

    public LevelChunk(ChunkPos pos, Map<BlockPos, BlockEntity> blockEntities) {
        this.pos = pos;
        this.blockEntities = blockEntities;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }
}
