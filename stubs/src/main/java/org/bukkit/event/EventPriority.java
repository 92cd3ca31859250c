/*
 * Stand-in of Bukkit's EventPriority, part of the plain Paper stand-in in stubs/; handlers run in
 * this order.
 */
package org.bukkit.event;

public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
