// Stand-in for Minecraft's Blocks (no registry serves Minecraft): the vanilla blocks the host uses.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;

public final class Blocks {
    public static final Block AIR = BuiltInRegistries.BLOCK.register("minecraft:air", new Block(false));
    public static final Block STONE = BuiltInRegistries.BLOCK.register("minecraft:stone", new Block(true));

    private Blocks() {
    }
}
