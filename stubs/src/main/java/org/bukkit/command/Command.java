/*
 * Stand-in of Bukkit's Command, part of the plain Paper stand-in in stubs/: a command that
 * plugin.yml declares.
 */
package org.bukkit.command;

public class Command {
    private final String name;
    private final String permission;

    public Command(String name, String permission) {
        this.name = name;
        this.permission = permission;
    }

    public String getName() {
        return name;
    }

    public String getPermission() {
        return permission;
    }
}
