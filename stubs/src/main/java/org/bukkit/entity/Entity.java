/*
 * Stand-in of Bukkit's Entity interface, part of the plain Paper stand-in in stubs/.
 */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    int getEntityId();

    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    boolean isValid();
}
