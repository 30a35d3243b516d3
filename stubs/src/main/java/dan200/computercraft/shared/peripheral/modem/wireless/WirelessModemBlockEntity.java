// Stand-in for CC: Tweaked's WirelessModemBlockEntity (no registry serves CC: Tweaked). It acts only
// when called.
package dan200.computercraft.shared.peripheral.modem.wireless;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class WirelessModemBlockEntity extends BlockEntity {
    private boolean active;

    public WirelessModemBlockEntity(BlockPos pos) {
        super(pos);
    }

    /** A modem that is not removed takes part in the wireless network. */
    protected void blockTick() {
        active = !isRemoved();
    }

    @Override
    public String toString() {
        return "active=" + active;
    }
}
