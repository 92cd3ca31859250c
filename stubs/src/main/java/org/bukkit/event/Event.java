/*
 * Stand-in of Bukkit's Event, part of the plain Paper stand-in in stubs/.
 */
package org.bukkit.event;

public abstract class Event {
}
