// Stand-in for Minecraft's Level (no registry serves Minecraft): block states and block entities by
// position, a set of loaded chunks and a game time. Neighbour notifies are posted as NeoForge does.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

public class Level implements LevelAccessor {
    /** Block ticks asked for, by position, with the game time they are due. */
    public final Map<BlockPos, Long> scheduledTicks = new HashMap<>();
    protected final Set<Long> loadedChunks = new HashSet<>();
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    /** Block entities by chunk; each chunk's map is the live one its LevelChunk hands out. */
    private final Map<Long, Map<BlockPos, BlockEntity>> blockEntities = new HashMap<>();
    private long gameTime;

    public Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void advanceTime() {
        gameTime++;
    }

    /** Marks the chunk loaded and posts ChunkEvent.Load, as the server's chunk map does. */
    public void loadChunk(ChunkPos pos) {
        loadedChunks.add(pos.toLong());
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(this, getChunk(pos.x(), pos.z())));
    }

    public boolean hasChunk(int x, int z) {
        return loadedChunks.contains(new ChunkPos(x, z).toLong());
    }

    public boolean isLoaded(BlockPos pos) {
        return loadedChunks.contains(new ChunkPos(pos).toLong());
    }

    public LevelChunk getChunk(int x, int z) {
        final ChunkPos chunk = new ChunkPos(x, z);
        return new LevelChunk(chunk, blockEntitiesIn(chunk));
    }

    private Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        return blockEntities.computeIfAbsent(chunk.toLong(), key -> new HashMap<>());
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntitiesIn(new ChunkPos(pos)).get(pos);
    }

    /**
     * Stores the state, replaces the block entity when the block changes, notifies neighbours with
     * flag 1 and, unless flag 16 is set, stores each neighbour's updateShape answer.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        final BlockState old = getBlockState(pos);
        if (state.equals(old)) return false;
        if (state.isAir()) states.remove(pos); else states.put(pos, state);
        if (old.getBlock() != state.getBlock()) {
            final Map<BlockPos, BlockEntity> chunkBlockEntities = blockEntitiesIn(new ChunkPos(pos));
            final BlockEntity removed = chunkBlockEntities.remove(pos);
            if (removed != null) removed.setRemoved();
            final BlockEntity created = state.getBlock().newBlockEntity(pos, state);
            if (created != null) {
                created.setLevel(this);
                chunkBlockEntities.put(pos, created);
            }
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, state.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) {
            for (final Direction direction : Direction.values()) {
                final BlockPos neighbour = pos.relative(direction);
                final BlockState shaped = getBlockState(neighbour).updateShape(direction.getOpposite(), state, this, neighbour, pos);
                setBlock(neighbour, shaped, flags & ~Block.UPDATE_NEIGHBORS);
            }
        }
        return true;
    }

    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduledTicks.put(pos, gameTime + delay);
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // The stand-in has no clients to send to.
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        NeoForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(this, pos, getBlockState(pos)));
    }
}
