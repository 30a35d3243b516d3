// Stand-in for Minecraft's Block and BlockBehaviour (no registry serves Minecraft): a block with its
// properties, default state and the behaviour that the level and the mod call.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_KNOWN_SHAPE = 16;

    private final boolean fullCube;
    private final BlockState defaultState;

    /** A full cube has sturdy faces. Each property starts at its first possible value. */
    public Block(boolean fullCube, Property<?>... properties) {
        this.fullCube = fullCube;
        final Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (final Property<?> property : properties) values.put(property, property.getPossibleValues().iterator().next());
        defaultState = new BlockState(this, values);
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public final boolean isFullCube() {
        return fullCube;
    }

    public BlockState updateShape(BlockState state, Direction direction, BlockState neighbourState,
                                  LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return state;
    }

    public boolean canSurvive(BlockState state, LevelAccessor level, BlockPos pos) {
        return true;
    }

    public BlockState rotate(BlockState state, Rotation rotation) {
        return state;
    }

    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }

    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState updated = state;
        // Neighbours are visited in declaration order, down to east, not in Minecraft's
        // shape-update order of west, east, north, south, down, up.
        for (final Direction direction : Direction.values()) {
            final BlockPos neighbour = pos.relative(direction);
            updated = updated.updateShape(direction, level.getBlockState(neighbour), level, pos, neighbour);
        }
        return updated;
    }
}
