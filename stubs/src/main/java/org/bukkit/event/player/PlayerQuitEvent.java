/*
 * Stand-in of Bukkit's PlayerQuitEvent, part of the plain Paper stand-in in stubs/.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
