// Stand-in for Minecraft's BuiltInRegistries (no registry serves Minecraft): the block registry.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Block> BLOCK = new DefaultedRegistry<>("minecraft:air");

    private BuiltInRegistries() {
    }
}
