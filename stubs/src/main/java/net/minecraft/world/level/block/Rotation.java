// Stand-in for Minecraft's Rotation (no registry serves Minecraft): quarter turns about the y axis.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    private static final List<Direction> CLOCKWISE = List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);

    public Direction rotate(Direction direction) {
        final int index = CLOCKWISE.indexOf(direction);
        // Up and down stay as they are.
        return index < 0 ? direction : CLOCKWISE.get((index + ordinal()) % 4);
    }
}
