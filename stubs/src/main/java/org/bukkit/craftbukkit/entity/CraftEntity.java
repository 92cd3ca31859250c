/*
 * Stand-in of CraftBukkit's entity, part of the plain Paper stand-in in stubs/: an entity that
 * stands where it was spawned.
 */
package org.bukkit.craftbukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/**
 * Wraps no server entity, and remove just clears the valid flag where Bukkit takes the entity out
 * of its world.
 */
public class CraftEntity implements Entity {
    private final int entityId;
    private final UUID uniqueId;
    private final EntityType type;
    private Location location;
    private boolean valid = true;

    public CraftEntity(int entityId, UUID uniqueId, EntityType type, Location location) {
        this.entityId = entityId;
        this.uniqueId = uniqueId;
        this.type = type;
        this.location = location;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    public void remove() {
        valid = false;
    }
}
