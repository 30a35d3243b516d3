// Stand-in for CC: Tweaked's WirelessModemBlock (no registry serves CC: Tweaked):
// computercraft:wireless_modem_normal, attached to the block that FACING points at.
package dan200.computercraft.shared.peripheral.modem.wireless;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class WirelessModemBlock extends DirectionalBlock {
    public WirelessModemBlock() {
        super(false);
    }

    /** The modem pops off once its support is gone. */
    @Override
    public BlockState updateShape(BlockState state, Direction side, BlockState otherState,
                                  LevelAccessor level, BlockPos pos, BlockPos otherPos) {
        return canSurvive(state, level, pos) ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public boolean canSurvive(BlockState state, LevelAccessor level, BlockPos pos) {
        final Direction facing = state.getValue(FACING);
        final BlockPos support = pos.relative(facing);
        return level.getBlockState(support).isFaceSturdy(level, support, facing.getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WirelessModemBlockEntity(pos);
    }
}
