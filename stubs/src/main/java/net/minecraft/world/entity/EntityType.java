/*
 * Stand-in of the Minecraft server class of this name, part of the plain Paper stand-in in stubs/: one instance for each Bukkit EntityType.
 */
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class EntityType<T> {
    private final ResourceLocation key;

    private EntityType(ResourceLocation key) {
        this.key = key;
    }

    public static Optional<EntityType<?>> byString(String key) {
        ResourceLocation location = ResourceLocation.parse(key);
        return org.bukkit.entity.EntityType.fromName(location.getPath()) == null
                ? Optional.empty()
                : Optional.of(new EntityType<>(location));
    }

    public static ResourceLocation getKey(EntityType<?> type) {
        return type.key;
    }

    @Override
    public String toString() {
        return key.getPath();
    }
}
