// Stand-in for NeoForge's ChunkEvent (no registry serves NeoForge).
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class ChunkEvent extends LevelEvent {
    private final LevelChunk chunk;

    protected ChunkEvent(LevelAccessor level, LevelChunk chunk) {
        super(level);
        this.chunk = chunk;
    }

    public LevelChunk getChunk() {
        return chunk;
    }

    public static class Load extends ChunkEvent {
        /**
         * No isNewChunk here, unlike NeoForge's Load event.
         */
        public Load(LevelAccessor level, LevelChunk chunk) {
            super(level, chunk);
        }
    }
}
