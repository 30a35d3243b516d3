/*
 * Recognises modem-bearing blocks from one registry namespace by their registry path and state
 * properties, judges whether their attachment is supported, and re-applies an intended state.
 * isAttachedModemState and hasIntendedSupport only read. settleExact writes the state if it
 * differs, revives the block entity through both refreshers, schedules a tick, pushes updates to
 * clients and neighbours, and queues a settled repair. Properties are matched by name and values
 * by their string form.
 */
package dev.alsanex.ccsablefix;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

public final class ModemAttachmentSettler {
    private ModemAttachmentSettler() {
    }

    public static boolean isAttachedModemState(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (!"computercraft".equals(id.getNamespace())) return false;
        String path = id.getPath();
        // Wireless modems always count as attached. A cable counts only when its "modem" property
        // exists and is not "none", so a cable with modem=none returns false.
        if (path.contains("wireless_modem")) return true;
        if (!path.contains("cable")) return false;

        Property<?> modem = findProperty(state, "modem");
        return modem != null && !readProperty(state, modem).toString().equals("none");
    }

    public static boolean hasIntendedSupport(Level level, BlockPos pos, BlockState intended) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(intended.getBlock());
        // Blocks outside the namespace fall back to the block's own canSurvive rule.
        if (!"computercraft".equals(id.getNamespace())) return intended.canSurvive(level, pos);
        String path = id.getPath();
        if (path.contains("wireless_modem")) {
            return intended.hasProperty(DirectionalBlock.FACING) && intended.canSurvive(level, pos);
        }
        if (path.contains("cable")) {
            Direction facing = cableModemFacing(intended);
            // A cable with no modem needs no support. One with a modem passes if canSurvive holds,
            // or if the block on the modem side has a sturdy face toward it. For example, a modem
            // facing north checks pos.north() for a sturdy south face.
            if (facing == null) return true;
            if (intended.canSurvive(level, pos)) return true;

            BlockPos supportPos = pos.relative(facing);
            // An unloaded support position counts as unsupported rather than forcing its chunk to
            // load.
            if (!level.isLoaded(supportPos)) return false;
            BlockState support = level.getBlockState(supportPos);
            return support.isFaceSturdy(level, supportPos, facing.getOpposite());
        }
        return intended.canSurvive(level, pos);
    }

    private static Direction cableModemFacing(BlockState state) {
        Property<?> property = findProperty(state, "modem");
        // A missing or non-enum property gives null, which hasIntendedSupport treats as "no
        // modem".
        if (!(property instanceof EnumProperty<?>)) return null;
        String value = readProperty(state, property).toString();
        if (value.equals("none")) return null;
        for (Direction direction : Direction.values()) {
            // A value of "east", or one starting with "east_", maps to EAST. A value matching no
            // direction gives null.
            if (value.equals(direction.getName()) || value.startsWith(direction.getName() + "_")) return direction;
        }
        return null;
    }

    private static Property<?> findProperty(BlockState state, String name) {
        return state.getProperties().stream()
            .filter(property -> property.getName().equals(name))
            .findFirst()
            .orElse(null);
    }

    private static Comparable<?> readProperty(BlockState state, Property<?> property) {
        return state.getValue(property);
    }

    public static void settleExact(Level level, BlockPos pos, BlockState intended) {
        BlockState current = level.getBlockState(pos);
        // A different block at pos means it was replaced, so nothing is settled.
        if (current.getBlock() != intended.getBlock()) return;

        // setBlock runs only when the state differs, and finalState is read back afterwards so the
        // later updates use what is actually stored.
        if (!current.equals(intended)) level.setBlock(pos, intended, Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
        BlockState finalState = level.getBlockState(pos);

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null) {
            blockEntity.clearRemoved();
            blockEntity.setChanged();
            CCWiredNetworkRefresher.refresh(blockEntity);
            CCWirelessModemRefresher.refresh(blockEntity);
        }

        level.scheduleTick(pos, finalState.getBlock(), 1);
        // The pre-settle state is passed as the old state, so clients see the change from it.
        level.sendBlockUpdated(pos, current, finalState, Block.UPDATE_CLIENTS);
        level.updateNeighborsAt(pos, finalState.getBlock());
        // Also updating the neighbours of each loaded adjacent position reaches blocks two steps
        // away.
        for (Direction direction : Direction.values()) {
            BlockPos neighbour = pos.relative(direction);
            if (level.isLoaded(neighbour)) level.updateNeighborsAt(neighbour, finalState.getBlock());
        }
        WiredRepairQueue.scheduleSettledRepair(level, pos);
    }
}
