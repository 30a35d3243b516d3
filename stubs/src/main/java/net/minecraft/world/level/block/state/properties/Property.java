// Stand-in for Minecraft's Property (no registry serves Minecraft): a named block state property.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public abstract Collection<T> getPossibleValues();

    /** Parses a value by its printed name. */
    public Optional<T> getValue(String value) {
        return getPossibleValues().stream().filter(possible -> possible.toString().equals(value)).findFirst();
    }
}
