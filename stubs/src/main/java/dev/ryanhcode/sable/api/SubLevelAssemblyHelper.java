// Stand-in for Sable's SubLevelAssemblyHelper (no registry serves Sable): moves blocks into or out of
// a sub-level, turning them about an anchor.
package dev.ryanhcode.sable.api;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

public final class SubLevelAssemblyHelper {
    private SubLevelAssemblyHelper() {
    }

    /** Places every block at its new position in the order given, then clears what was left behind. */
    public static void moveBlocks(Level level, AssemblyTransform transform, Iterable<BlockPos> blocks) {
        final Map<BlockPos, BlockState> moved = new LinkedHashMap<>();
        for (final BlockPos pos : blocks) moved.put(pos, level.getBlockState(pos));
        final Set<BlockPos> filled = new HashSet<>();
        for (final Map.Entry<BlockPos, BlockState> block : moved.entrySet()) {
            final BlockPos target = transform.apply(block.getKey());
            level.setBlock(target, transform.apply(block.getValue()), Block.UPDATE_ALL);
            filled.add(target);
        }
        for (final BlockPos pos : moved.keySet()) {
            if (!filled.contains(pos)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    public static class AssemblyTransform {
        private final BlockPos anchor;
        private final BlockPos targetAnchor;
        private final Rotation rotation;

        public AssemblyTransform(BlockPos anchor, BlockPos targetAnchor, Rotation rotation) {
            this.anchor = anchor;
            this.targetAnchor = targetAnchor;
            this.rotation = rotation;
        }

        public BlockPos apply(BlockPos pos) {
            int dx = pos.x() - anchor.x();
            int dz = pos.z() - anchor.z();
            for (int turn = 0; turn < rotation.ordinal(); turn++) {
                final int x = dx;
                dx = -dz;
                dz = x;
            }
            return targetAnchor.offset(dx, pos.y() - anchor.y(), dz);
        }

        public BlockState apply(BlockState state) {
            return state.rotate(rotation);
        }
    }
}
