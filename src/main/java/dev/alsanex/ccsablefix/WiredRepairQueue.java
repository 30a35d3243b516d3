/*
 * Queues delayed repairs of ComputerCraft cable and modem blocks and runs them from the server
 * tick. Chunk loads in Sable sub-levels queue whole-chunk scans. Block placements, breaks and
 * neighbour notifications during a block move only record positions with AssemblyTransferTracker,
 * while area repairs arrive through scheduleAssemblyRepair and scheduleSettledRepair. Each queued
 * entry counts down once per server tick and, at zero, calls repairAt on every matching block in
 * its chunk or in the 5×5×5 cube around its centre. Every public entry point is synchronized on
 * the class because they all share the static queues.
 */
package dev.alsanex.ccsablefix;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Repairs ComputerCraft cables and modems after Sable moves blocks or loads sub-level chunks.
 *
 * <p>Every scan and area repair is queued once for each delay in {@link #REPAIR_DELAYS} (in ticks),
 * so the same blocks are revisited a few times while the surrounding blocks settle.
 */
@EventBusSubscriber(modid = CCSableWiredFix.MOD_ID, bus = EventBusSubscriber.Bus.GAME)
public final class WiredRepairQueue {

    /**
     * Delays in server ticks. Each scheduled scan or area repair becomes one entry per delay, so a
     * chunk load queues four scans that fire 1, 2, 10 and 40 ticks later.
     */
    private static final int[] REPAIR_DELAYS = new int[]{1, 2, 10, 40};

    /**
     * Pending chunk scans, with no deduplication: loading the same chunk twice queues eight scans.
     */
    private static final List<ChunkScan> CHUNK_SCANS = new ArrayList<>();

    /**
     * Pending area repairs. Each one has a matching key in QUEUED_REPAIRS until it fires or its
     * level unloads.
     */
    private static final List<AreaRepair> AREA_REPAIRS = new ArrayList<>();

    /**
     * Keys of the area repairs now in AREA_REPAIRS. scheduleArea skips any key already here, so
     * each level, centre and delay is queued at most once at a time.
     */
    private static final Set<RepairKey> QUEUED_REPAIRS = new HashSet<>();

    private WiredRepairQueue() {
    }

    @SubscribeEvent
    public static synchronized void onChunkLoad(ChunkEvent.Load event) {
        // Only server-side levels that SableLevelDetector reports as sub-levels get scans. Other
        // chunk loads are ignored.
        if (!(event.getLevel() instanceof Level level)
            || level.isClientSide() || !SableLevelDetector.isSableSubLevel(level)) {
            return;
        }
        // The chunk position is packed into a long so the scan keeps no reference to the chunk. It
        // is unpacked with ChunkPos.getX and getZ when the scan fires.
        final long chunkPos = event.getChunk().getPos().toLong();
        for (final int ticks : REPAIR_DELAYS) {
            // The level is held through a WeakReference, so a queued scan does not keep an
            // unloaded level alive. processChunkScans drops the scan if the level is gone.
            CHUNK_SCANS.add(new ChunkScan(new WeakReference<>(level), chunkPos, ticks));
        }
    }

    @SubscribeEvent
    public static synchronized void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof Level level) || level.isClientSide()) {
            return;
        }
        // Placements outside a Sable block move are left to normal game logic.
        if (!AssemblyTransferTracker.isMovingBlocks()) {
            return;
        }

        final BlockState placed = event.getPlacedBlock();
        // An attached modem state gets transfer grace here, so repairAt leaves it alone while it
        // still cannot survive at its new position.
        if (ModemAttachmentSettler.isAttachedModemState(placed)) {
            TransferGraceRegistry.protect(level, event.getPos());
        }
        // Placing a non-CC block next to a cable or modem also counts, since that neighbour's
        // connections may change.
        if (isCcNetworkState(placed) || touchesCcNetwork(level, event.getPos())) {
            // Only records positions with the tracker while the move is still in progress. No
            // repair runs from this handler.
            touchArea(level, event.getPos());
        }
    }

    @SubscribeEvent
    public static synchronized void onBlockBroken(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof Level level) || level.isClientSide()) {
            return;
        }
        if (!AssemblyTransferTracker.isMovingBlocks()) {
            return;
        }
        // Uses the state being broken, because the world still holds it when this event fires.
        if (isCcNetworkState(event.getState()) || touchesCcNetwork(level, event.getPos())) {
            touchArea(level, event.getPos());
        }
    }

    @SubscribeEvent
    public static synchronized void onNeighbourNotify(BlockEvent.NeighborNotifyEvent event) {
        if (!(event.getLevel() instanceof Level level) || level.isClientSide()) {
            return;
        }
        if (!AssemblyTransferTracker.isMovingBlocks()) {
            return;
        }
        if (isCcNetworkState(event.getState()) || touchesCcNetwork(level, event.getPos())) {
            touchArea(level, event.getPos());
        }
    }

    /**
     * Records the position and its six face neighbours, seven positions in all.
     */
    private static void touchArea(Level level, BlockPos pos) {
        AssemblyTransferTracker.touch(level, pos);
        for (final Direction side : Direction.values()) {
            AssemblyTransferTracker.touch(level, pos.relative(side));
        }
    }

    @SubscribeEvent
    public static synchronized void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof Level unloaded)) return;
        // Entries whose level was already collected return null here and are not removed. They are
        // discarded when their countdown ends.
        CHUNK_SCANS.removeIf(s -> s.level.get() == unloaded);
        AREA_REPAIRS.removeIf(r -> r.level.get() == unloaded);
        // RepairKey holds its level directly and compares it by identity, so == matches the keys
        // of the unloading level.
        QUEUED_REPAIRS.removeIf(k -> k.level == unloaded);
        TransferGraceRegistry.clear(unloaded);
    }

    /**
     * Advances the transfer grace registry and the pending chunk scans and area repairs once per
     * server tick.
     */
    @SubscribeEvent
    public static synchronized void onServerTick(ServerTickEvent.Post event) {
        TransferGraceRegistry.tick();
        processChunkScans();
        processAreaRepairs();
    }

    /**
     * Queues an area repair around each touched position. Each is deduplicated per centre and
     * delay by scheduleArea.
     */
    public static synchronized void scheduleAssemblyRepair(Set<AssemblyTransferTracker.LevelPos> touched) {
        for (final AssemblyTransferTracker.LevelPos entry : touched) {
            scheduleArea(entry.level(), entry.pos());
        }
    }

    public static synchronized void scheduleSettledRepair(Level level, BlockPos pos) {
        scheduleArea(level, pos);
    }

    private static void scheduleArea(Level level, BlockPos center) {
        // Takes an immutable copy, so a mutable BlockPos passed in cannot shift the queued centre
        // afterwards.
        final BlockPos anchor = center.immutable();
        for (final int ticks : REPAIR_DELAYS) {
            final RepairKey key = new RepairKey(level, anchor, ticks);
            // add returns false for a duplicate. Scheduling the same centre twice before its
            // 10-tick repair runs therefore leaves one 10-tick entry.
            if (QUEUED_REPAIRS.add(key)) {
                AREA_REPAIRS.add(new AreaRepair(new WeakReference<>(level), anchor, ticks, key));
            }
        }
    }

    private static void processChunkScans() {
        final Iterator<ChunkScan> iter = CHUNK_SCANS.iterator();
        while (iter.hasNext()) {
            final ChunkScan scan = iter.next();
            // Counts down before testing, so a delay of 1 fires on the next server tick and a
            // delay of 40 on the fortieth.
            if (--scan.ticks > 0) {
                continue;
            }
            // The scan is removed before the checks below. A scan whose level is gone or whose
            // chunk is not loaded is dropped, not retried.
            iter.remove();
            final Level level = scan.level.get();
            if (level == null || level.isClientSide()) {
                continue;
            }
            final int cx = ChunkPos.getX(scan.chunkPos);
            final int cz = ChunkPos.getZ(scan.chunkPos);
            // hasChunk skips chunks that are not loaded, so a scan never loads a chunk itself.
            if (!level.hasChunk(cx, cz)) {
                continue;
            }
            final LevelChunk chunk = level.getChunk(cx, cz);
            // Iterates a copy, since a repair's block and shape updates can remove block entities
            // from the chunk's live map.
            for (final BlockEntity blockEntity : new ArrayList<>(chunk.getBlockEntities().values())) {
                // Matches on the block entity's class name. repairAt then checks the block state's
                // registry id as well.
                if (isCcNetworkBlockEntity(blockEntity)) {
                    repairAt(level, blockEntity.getBlockPos());
                }
            }
        }
    }

    private static void processAreaRepairs() {
        final Iterator<AreaRepair> iter = AREA_REPAIRS.iterator();
        while (iter.hasNext()) {
            final AreaRepair repair = iter.next();
            if (--repair.ticks > 0) {
                continue;
            }
            iter.remove();
            // The key is freed as soon as the repair fires, so the same centre and delay can be
            // queued again afterwards.
            QUEUED_REPAIRS.remove(repair.key);
            final Level level = repair.level.get();
            // Only the centre must be loaded. Each cube position is checked on its own below.
            if (level == null || level.isClientSide() || !level.isLoaded(repair.centre)) {
                continue;
            }
            // Covers a 5×5×5 cube, 125 positions, two blocks each way. For example, centre (0, 64,
            // 0) covers x and z from -2 to 2 and y from 62 to 66.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        final BlockPos candidate = repair.centre.offset(dx, dy, dz);
                        if (level.isLoaded(candidate) && isCcNetworkState(level.getBlockState(candidate))) {
                            repairAt(level, candidate);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true if the block at pos, or any loaded face neighbour, is a CC network block.
     * Unloaded neighbours count as not matching.
     */
    private static boolean touchesCcNetwork(Level level, BlockPos pos) {
        if (isCcNetworkState(level.getBlockState(pos))) {
            return true;
        }
        for (final Direction side : Direction.values()) {
            final BlockPos adjacent = pos.relative(side);
            if (level.isLoaded(adjacent) && isCcNetworkState(level.getBlockState(adjacent))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by registry id. The namespace must be computercraft and the path must contain
     * "cable", "wired_modem" or "wireless_modem" anywhere, since this is a substring test.
     */
    private static boolean isCcNetworkState(BlockState state) {
        final ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (!"computercraft".equals(id.getNamespace())) {
            return false;
        }
        final String path = id.getPath();
        return path.contains("cable") || path.contains("wired_modem") || path.contains("wireless_modem");
    }

    /**
     * Matches by class name: it must start with "dan200.computercraft." and contain WiredModem,
     * WirelessModem or Cable.
     */
    private static boolean isCcNetworkBlockEntity(BlockEntity blockEntity) {
        final String className = blockEntity.getClass().getName();
        return className.startsWith("dan200.computercraft.")
            && (className.contains("WiredModem") || className.contains("WirelessModem") || className.contains("Cable"));
    }

    /**
     * Recomputes the block's connection state, makes its block entity rejoin its networks and then
     * sends block and neighbour updates around it.
     */
    private static void repairAt(Level level, BlockPos pos) {
        // Callers may pass positions from a scan or cube, so loading and block type are both
        // checked again here.
        if (!level.isLoaded(pos)) {
            return;
        }
        final BlockState oldState = level.getBlockState(pos);
        if (!isCcNetworkState(oldState)) {
            return;
        }

        // A protected block that cannot survive yet is still being moved; leave it alone.
        if (!oldState.canSurvive(level, pos) && TransferGraceRegistry.isProtected(level, pos)) {
            return;
        }
        if (!ModemAttachmentSettler.isAttachedModemState(oldState)) {
            // Recompute the state from the current neighbours; attached modem states are kept as they are.
            final BlockState correctedState = Block.updateFromNeighbourShapes(oldState, level, pos);
            // setBlock runs only on a real change, avoiding an update when the neighbours already
            // agree with the state.
            if (!correctedState.equals(oldState)) {
                // Notifies neighbours and sends the change to clients.
                level.setBlock(pos, correctedState, Block.UPDATE_ALL);
            }
        }

        // Looked up after the possible setBlock, so this is the block entity at pos as it is now.
        final BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null) {
            // Marks the block entity as changed so the chunk saves it.
            blockEntity.setChanged();
            // Make the block entity rejoin its wired and wireless networks.
            CCWiredNetworkRefresher.refresh(blockEntity);
            CCWirelessModemRefresher.refresh(blockEntity);
        }

        // Read again, since setBlock or the refreshers may have changed the state at pos.
        final BlockState updatedState = level.getBlockState(pos);
        // Only sends the state to clients. The old and new state passed are the same.
        level.sendBlockUpdated(pos, updatedState, updatedState, Block.UPDATE_CLIENTS);
        // Notifies pos's six neighbours. The loop then notifies the neighbours of each loaded
        // neighbour, reaching blocks up to two steps away.
        level.updateNeighborsAt(pos, updatedState.getBlock());
        for (final Direction side : Direction.values()) {
            final BlockPos adjacent = pos.relative(side);
            if (level.isLoaded(adjacent)) {
                level.updateNeighborsAt(adjacent, updatedState.getBlock());
            }
        }
    }

    /**
     * A pending whole-chunk scan. ticks is its countdown and is decremented in place each server
     * tick.
     */
    private static final class ChunkScan {
        private final WeakReference<Level> level;
        private final long chunkPos;
        private int ticks;

        private ChunkScan(WeakReference<Level> level, long chunkPos, int ticks) {
            this.level = level;
            this.chunkPos = chunkPos;
            this.ticks = ticks;
        }
    }

    /**
     * A pending cube repair. It keeps its key so processAreaRepairs can free the key in
     * QUEUED_REPAIRS when it fires.
     */
    private static final class AreaRepair {
        private final WeakReference<Level> level;
        private final BlockPos centre;
        private int ticks;
        private final RepairKey key;

        private AreaRepair(WeakReference<Level> level, BlockPos centre, int ticks, RepairKey key) {
            this.level = level;
            this.centre = centre;
            this.ticks = ticks;
            this.key = key;
        }
    }

    /**
     * Deduplication key: the level is compared by identity, the position by equals, and the delay
     * as an int.
     */
    private static final class RepairKey {
        private final Level level;
        private final BlockPos pos;
        private final int delay;

        private RepairKey(Level level, BlockPos pos, int delay) {
            this.level = level;
            this.pos = pos;
            this.delay = delay;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof RepairKey other
                && level == other.level && delay == other.delay && pos.equals(other.pos);
        }

        @Override
        public int hashCode() {
            // Uses identityHashCode for the level so the hash agrees with the identity comparison
            // in equals.
            return 31 * (31 * System.identityHashCode(level) + pos.hashCode()) + delay;
        }
    }

}
