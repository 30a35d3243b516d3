/*
 * Collects, per thread, the server-side positions touched while nested begin/finish brackets are
 * open, and hands them to WiredRepairQueue.scheduleAssemblyRepair once the outermost bracket
 * closes. Calls must be balanced: two begins need two finishes before the hand-off, and a finish
 * with no open bracket is ignored.
 */
package dev.alsanex.ccsablefix;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class AssemblyTransferTracker {
    /**
     * Each thread gets its own depth and set, so brackets on different threads never mix.
     */
    private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);

    private AssemblyTransferTracker() {
    }

    public static void begin() {
        STATE.get().depth++;
    }

    public static boolean isMovingBlocks() {
        return STATE.get().depth > 0;
    }

    public static void touch(Level level, BlockPos pos) {
        State state = STATE.get();
        if (state.depth <= 0 || level.isClientSide()) return;
        state.touched.add(new LevelPos(level, pos.immutable()));
    }

    public static void finish() {
        State state = STATE.get();
        if (state.depth <= 0) return;
        state.depth--;
        if (state.depth != 0) return;
        // The set is copied before clearing, and the thread's state is removed, so the next begin
        // starts fresh.
        Set<LevelPos> touched = Set.copyOf(state.touched);
        state.touched.clear();
        STATE.remove();
        WiredRepairQueue.scheduleAssemblyRepair(touched);
    }

    private static final class State {
        private int depth;
        private final Set<LevelPos> touched = new LinkedHashSet<>();
    }

    public record LevelPos(Level level, BlockPos pos) {
    }
}
