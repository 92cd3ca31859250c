/*
 * Stand-in of Bukkit's PlayerJoinEvent, part of the plain Paper stand-in in stubs/.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
