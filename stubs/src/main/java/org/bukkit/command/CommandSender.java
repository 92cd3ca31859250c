/*
 * Stand-in of Bukkit's CommandSender, part of the plain Paper stand-in in stubs/.
 */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);
}
