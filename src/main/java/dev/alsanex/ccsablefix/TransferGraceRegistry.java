/*
 * Holds time-limited protection for positions in each level. Once a protected modem has stayed
 * attached and supported for three tick calls in a row, it is refreshed without its state being
 * rewritten. protect adds an entry or extends one, and isProtected checks it and expires it
 * lazily. tick drops expired entries and resets the counter whenever the position is not an
 * attached modem or lacks support; on the third good call in a row it removes the entry and runs
 * refreshOnly. Every public method synchronizes on the class, and WeakHashMap keys let discarded
 * levels be collected.
 */
package dev.alsanex.ccsablefix;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class TransferGraceRegistry {
    /**
     * Example: protected at game time 1000, an entry expires at 1100. It is still valid at 1100,
     * because the checks use <, and is dropped at 1101.
     */
    private static final long GRACE_TICKS = 100L;
    private static final int REQUIRED_STABLE_TICKS = 3;
    private static final Map<Level, Map<BlockPos, Entry>> PROTECTED = new WeakHashMap<>();

    private TransferGraceRegistry() {
    }

    public static synchronized void protect(Level level, BlockPos pos) {
        protect(level, pos, null);
    }

    public static synchronized void protect(Level level, BlockPos pos, BlockState ignoredState) {
        // Client-side levels are never tracked.
        if (level.isClientSide()) return;
        long expires = level.getGameTime() + GRACE_TICKS;
        PROTECTED.computeIfAbsent(level, ignored -> new HashMap<>())
            .compute(pos.immutable(), (ignored, old) -> {
                if (old == null) return new Entry(expires);
                old.expires = Math.max(old.expires, expires);
                old.stableTicks = 0;
                return old;
            });
    }

    public static synchronized boolean isProtected(Level level, BlockPos pos) {
        Map<BlockPos, Entry> positions = PROTECTED.get(level);
        if (positions == null) return false;
        Entry entry = positions.get(pos);
        if (entry == null) return false;
        if (entry.expires < level.getGameTime()) {
            positions.remove(pos);
            // Empty per-level maps are dropped so levels with no entries leave the outer map.
            if (positions.isEmpty()) PROTECTED.remove(level);
            return false;
        }
        return true;
    }

    public static synchronized void clear(Level level) {
        PROTECTED.remove(level);
    }

    public static synchronized void tick() {
        Iterator<Map.Entry<Level, Map<BlockPos, Entry>>> levels = PROTECTED.entrySet().iterator();
        while (levels.hasNext()) {
            Map.Entry<Level, Map<BlockPos, Entry>> levelEntry = levels.next();
            Level level = levelEntry.getKey();
            long now = level.getGameTime();

            Iterator<Map.Entry<BlockPos, Entry>> positions = levelEntry.getValue().entrySet().iterator();
            while (positions.hasNext()) {
                Map.Entry<BlockPos, Entry> positionEntry = positions.next();
                BlockPos pos = positionEntry.getKey();
                Entry entry = positionEntry.getValue();

                if (entry.expires < now) {
                    positions.remove();
                    continue;
                }

                // Unloaded positions keep their counter unchanged but still expire.
                if (!level.isLoaded(pos)) continue;
                BlockState current = level.getBlockState(pos);
                if (!ModemAttachmentSettler.isAttachedModemState(current)) {
                    entry.stableTicks = 0;
                    continue;
                }

                if (!ModemAttachmentSettler.hasIntendedSupport(level, pos, current)) {
                    entry.stableTicks = 0;
                    continue;
                }

                entry.stableTicks++;
                if (entry.stableTicks >= REQUIRED_STABLE_TICKS) {
                    // The entry is removed through the iterator, the only way to remove it while
                    // iterating without a ConcurrentModificationException.
                    positions.remove();
                    refreshOnly(level, pos, current);
                }
            }

            // Removing empty level maps here matches the cleanup in isProtected.
            if (levelEntry.getValue().isEmpty()) levels.remove();
        }
    }

    /**
     * Unlike settleExact, this never calls setBlock or notifies neighbours. It passes the same
     * state as old and new, which only resends it to clients.
     */
    private static void refreshOnly(Level level, BlockPos pos, BlockState state) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null) {
            blockEntity.clearRemoved();
            blockEntity.setChanged();
            CCWiredNetworkRefresher.refresh(blockEntity);
            CCWirelessModemRefresher.refresh(blockEntity);
        }
        level.scheduleTick(pos, state.getBlock(), 1);
        level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        WiredRepairQueue.scheduleSettledRepair(level, pos);
    }

    /**
     * stableTicks counts consecutive tick calls that found the position attached and supported.
     */
    private static final class Entry {
        private long expires;
        private int stableTicks;

        private Entry(long expires) {
            this.expires = expires;
        }
    }
}
