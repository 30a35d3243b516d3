// Stand-in for Minecraft's BlockEntity (no registry serves Minecraft).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class BlockEntity {
    protected final BlockPos worldPosition;
    protected Level level;
    protected boolean remove;

    /**
     * Unlike Minecraft's, this takes only a position, with no type or state.
     */
    public BlockEntity(BlockPos pos) {
        this.worldPosition = pos;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        remove = true;
    }

    public void clearRemoved() {
        remove = false;
    }

    public void setChanged() {
        // Nothing is saved in the stand-in.
    }
}
