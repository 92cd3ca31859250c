/*
 * Stand-in of Bukkit's Command, part of the plain Paper stand-in in stubs/: a command that
 * plugin.yml declares.
 */
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
