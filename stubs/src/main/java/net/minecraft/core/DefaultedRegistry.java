// Stand-in for Minecraft's DefaultedRegistry (no registry serves Minecraft): ids to values and back,
// with a default key for what was never registered.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byKey = new HashMap<>();
    private final Map<T, ResourceLocation> keys = new IdentityHashMap<>();

    public DefaultedRegistry(String defaultKey) {
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    public <V extends T> V register(String id, V value) {
        final ResourceLocation key = ResourceLocation.parse(id);
        byKey.put(key, value);
        keys.put(value, key);
        return value;
    }

    public ResourceLocation getKey(T value) {
        return keys.getOrDefault(value, defaultKey);
    }

    public T get(ResourceLocation key) {
        return byKey.get(key);
    }
}
