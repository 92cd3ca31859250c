/*
 * Stand-in of Bukkit's PlayerChangedWorldEvent, part of the plain Paper stand-in in stubs/.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerChangedWorldEvent extends PlayerEvent {
    public PlayerChangedWorldEvent(Player player) {
        super(player);
    }
}
