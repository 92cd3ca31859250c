/*
 * Stand-in of Bukkit's Listener marker, part of the plain Paper stand-in in stubs/.
 */
package org.bukkit.event;

public interface Listener {
}
