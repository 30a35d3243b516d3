// Stand-in for CC: Tweaked's WiredModemFullBlockEntity (no registry serves CC: Tweaked): it connects
// on every side and has no modemChanged.
package dan200.computercraft.shared.peripheral.modem.wired;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class WiredModemFullBlockEntity extends WiredNodeBlockEntity {
    public WiredModemFullBlockEntity(BlockPos pos) {
        super(pos);
    }

    @Override
    protected boolean connectsOn(Direction side) {
        return true;
    }
}
