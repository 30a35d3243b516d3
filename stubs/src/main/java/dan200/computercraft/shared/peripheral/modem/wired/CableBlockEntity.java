// Stand-in for CC: Tweaked's CableBlockEntity (no registry serves CC: Tweaked).
package dan200.computercraft.shared.peripheral.modem.wired;

import net.minecraft.core.Direction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class CableBlockEntity extends WiredNodeBlockEntity {
    private Direction modemSide;

    public CableBlockEntity(BlockPos pos) {
        super(pos);
    }

    @Override
    protected boolean connectsOn(Direction side) {
        final BlockState state = level.getBlockState(worldPosition);
        return state.getBlock() instanceof CableBlock && state.getValue(CableBlock.CONNECTIONS.get(side));
    }

    /** Takes the side of the modem from the block state. */
    protected void modemChanged() {
        final BlockState state = level.getBlockState(worldPosition);
        modemSide = state.getBlock() instanceof CableBlock ? state.getValue(CableBlock.MODEM).getFacing() : null;
    }

    @Override
    public String toString() {
        return super.toString() + " modem=" + modemSide;
    }
}
