// Stand-in for the wired-network part of CC: Tweaked's cable and full modem block entities (no
// registry serves CC: Tweaked). It acts only when called.
package dan200.computercraft.shared.peripheral.modem.wired;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

public abstract class WiredNodeBlockEntity extends BlockEntity {
    protected final Set<Direction> connections = EnumSet.noneOf(Direction.class);
    protected boolean connectionsFormed;

    protected WiredNodeBlockEntity(BlockPos pos) {
        super(pos);
    }

    /** Whether this block offers a wired connection on that side. */
    protected abstract boolean connectsOn(Direction side);

    /** Joins the neighbouring wired blocks that connect back, and leaves the others. */
    protected void connectionsChanged() {
        connections.clear();
        for (final Direction side : Direction.values()) {
            if (connectsOn(side) && level.getBlockEntity(worldPosition.relative(side)) instanceof WiredNodeBlockEntity other
                && other.connectsOn(side.getOpposite())) {
                connections.add(side);
            }
        }
    }

    /** Forms the connections on the first tick after they were reset. */
    protected void blockTick() {
        if (connectionsFormed) return;
        connectionsFormed = true;
        connectionsChanged();
    }

    @Override
    public String toString() {
        return "connections=" + connections;
    }
}
