// Stand-in for Minecraft's BlockState (no registry serves Minecraft): a block with its property values.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("No property " + property.getName() + " on " + this);
        return property.getValueClass().cast(values.get(property));
    }

    /**
     * Unlike Minecraft, a value outside the possible ones is accepted, and a new state is built
     * each call.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        getValue(property);
        final Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    public boolean canSurvive(LevelAccessor level, BlockPos pos) {
        return block.canSurvive(this, level, pos);
    }

    public boolean isFaceSturdy(LevelAccessor level, BlockPos pos, Direction face) {
        // Only whether the block is a full cube counts here; Minecraft checks the face's shape.
        return block.isFullCube();
    }

    public BlockState updateShape(Direction direction, BlockState neighbourState, LevelAccessor level,
                                  BlockPos pos, BlockPos neighbourPos) {
        return block.updateShape(this, direction, neighbourState, level, pos, neighbourPos);
    }

    public BlockState rotate(Rotation rotation) {
        return block.rotate(this, rotation);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal values make equal states here; Minecraft shares one instance per state.
        return obj instanceof BlockState other && block == other.block && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(block) + values.hashCode();
    }

    @Override
    public String toString() {
        final String id = BuiltInRegistries.BLOCK.getKey(block).toString();
        return values.isEmpty() ? id : values.entrySet().stream()
            .map(entry -> entry.getKey().getName() + "=" + entry.getValue())
            .collect(Collectors.joining(",", id + "[", "]"));
    }
}
