// Stand-in for Minecraft's ResourceLocation (no registry serves Minecraft): a namespaced id.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    public static ResourceLocation parse(String id) {
        // Unlike Minecraft, nothing is validated; ":x" gets an empty namespace.
        final int colon = id.indexOf(':');
        return colon < 0 ? new ResourceLocation("minecraft", id)
            : new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
