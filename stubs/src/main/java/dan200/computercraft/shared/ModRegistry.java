// Stand-in for CC: Tweaked's block registrations (no registry serves CC: Tweaked).
package dan200.computercraft.shared;

import dan200.computercraft.shared.peripheral.modem.wired.CableBlock;
import dan200.computercraft.shared.peripheral.modem.wired.WiredModemFullBlockEntity;
import dan200.computercraft.shared.peripheral.modem.wireless.WirelessModemBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class ModRegistry {
    public static final Block CABLE = BuiltInRegistries.BLOCK.register("computercraft:cable", new CableBlock());
    /**
     * An anonymous plain block stands in here; CC: Tweaked has a dedicated wired modem block class
     * for this id.
     */
    public static final Block WIRED_MODEM_FULL = BuiltInRegistries.BLOCK.register("computercraft:wired_modem_full", new Block(true) {
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new WiredModemFullBlockEntity(pos);
        }
    });
    public static final Block WIRELESS_MODEM_NORMAL =
        BuiltInRegistries.BLOCK.register("computercraft:wireless_modem_normal", new WirelessModemBlock());

    private ModRegistry() {
    }
}
