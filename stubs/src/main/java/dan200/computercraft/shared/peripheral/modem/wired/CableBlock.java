// Stand-in for CC: Tweaked's CableBlock (no registry serves CC: Tweaked): computercraft:cable, with a
// modem, a cable flag and a connection flag for each side.
package dan200.computercraft.shared.peripheral.modem.wired;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import dan200.computercraft.shared.ModRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class CableBlock extends Block {
    public static final EnumProperty<CableModemVariant> MODEM = EnumProperty.create("modem", CableModemVariant.class);
    public static final BooleanProperty CABLE = BooleanProperty.create("cable");
    public static final Map<Direction, BooleanProperty> CONNECTIONS = new EnumMap<>(Direction.class);

    static {
        for (final Direction side : Direction.values()) CONNECTIONS.put(side, BooleanProperty.create(side.getName()));
    }

    public CableBlock() {
        super(false, properties());
    }

    private static Property<?>[] properties() {
        final List<Property<?>> properties = new ArrayList<>(List.of(MODEM, CABLE));
        properties.addAll(CONNECTIONS.values());
        return properties.toArray(new Property<?>[0]);
    }

    /** Drops a modem that cannot survive, then recomputes the flag of the side that changed. */
    @Override
    public BlockState updateShape(BlockState state, Direction side, BlockState otherState,
                                  LevelAccessor level, BlockPos pos, BlockPos otherPos) {
        BlockState updated = state;
        if (!canSurvive(state, level, pos)) {
            // Nothing is left of a modem without cable.
            if (!state.getValue(CABLE)) return Blocks.AIR.defaultBlockState();
            updated = state.setValue(MODEM, CableModemVariant.NONE);
        }
        final boolean connected = updated.getValue(CABLE)
            && (updated.getValue(MODEM).getFacing() == side || isWired(otherState));
        return updated.setValue(CONNECTIONS.get(side), connected);
    }

    private static boolean isWired(BlockState state) {
        return state.getBlock() instanceof CableBlock ? state.getValue(CABLE) : state.getBlock() == ModRegistry.WIRED_MODEM_FULL;
    }

    /** An attached modem needs a sturdy face on the block it points at. */
    @Override
    public boolean canSurvive(BlockState state, LevelAccessor level, BlockPos pos) {
        final Direction facing = state.getValue(MODEM).getFacing();
        if (facing == null) return true;
        final BlockPos support = pos.relative(facing);
        return level.getBlockState(support).isFaceSturdy(level, support, facing.getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CableBlockEntity(pos);
    }
}
