/*
 * Stand-in of the Minecraft server class of this name, part of the plain Paper stand-in in stubs/: a namespace:path key.
 */
package net.minecraft.resources;

public class ResourceLocation {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** Reads namespace:path; a key without a colon is in the minecraft namespace. */
    public static ResourceLocation parse(String key) {
        int colon = key.indexOf(':');
        return colon < 0 ? new ResourceLocation("minecraft", key) : new ResourceLocation(key.substring(0, colon), key.substring(colon + 1));
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
