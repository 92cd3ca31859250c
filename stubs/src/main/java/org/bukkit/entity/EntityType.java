/*
 * Stand-in of Bukkit's EntityType enum, part of the plain Paper stand-in in stubs/.
 */
package org.bukkit.entity;

import java.util.Locale;

public enum EntityType {
    ARMOR_STAND,
    ZOMBIE,
    SKELETON,
    CREEPER,
    PLAYER;

    /** The vanilla key path, such as armor_stand. */
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static EntityType fromName(String name) {
        for (EntityType type : values()) {
            if (type.getName().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
