/*
 * Starts the plain Paper stand-in of stubs/ with the plug-in jars given as arguments and reads
 * console commands from standard input, one a line; see the README for the verbs.
 */
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

/**
 * Treats every argument as a plug-in jar path and reads console lines itself from standard input,
 * unlike CraftBukkit's Main, which parses command-line options and starts the full server with its
 * own console.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        CraftServer server = new CraftServer(Path.of(System.getProperty("plugins", "plugins")), System.out::println);
        for (String jar : args) {
            server.loadPlugin(new File(jar));
        }
        server.getLogger().info("Done. Type a command, or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            if (line.trim().equals("stop")) {
                break;
            }
            try {
                run(server, line.trim().split("\\s+"));
            } catch (RuntimeException ex) {
                System.out.println("Error: " + ex.getMessage());
            }
        }
        server.stop();
        System.out.println("Stopped.");
        System.exit(0);
    }

    private static void run(CraftServer server, String[] a) throws InterruptedException {
        switch (a[0]) {
            case "join" -> server.join(a[1], d(a[2]), d(a[3]), d(a[4]), a.length > 5 ? a[5] : "world");
            case "move" -> server.move(a[1], d(a[2]), d(a[3]), d(a[4]));
            case "teleport" -> server.teleport(a[1], d(a[2]), d(a[3]), d(a[4]), a.length > 5 ? a[5] : server.getPlayer(a[1]).getWorld().getName());
            case "dig" -> server.dig(a[1], i(a[2]), i(a[3]), i(a[4]));
            case "setblock" -> server.setBlock(i(a[1]), i(a[2]), i(a[3]), Material.valueOf(a[4].toUpperCase()), a.length > 5 ? a[5] : "world");
            case "spawn" -> server.spawn(EntityType.valueOf(a[1].toUpperCase()), d(a[2]), d(a[3]), d(a[4]), a.length > 5 ? a[5] : "world");
            case "payload" -> server.payload(a[1], a[2]);
            case "debugsample" -> server.debugSample(a[1]);
            case "light" -> server.light(a[1], i(a[2]), i(a[3]));
            case "look" -> System.out.println(server.look(a[1], i(a[2]), i(a[3]), i(a[4])));
            case "op" -> server.op(a[1]);
            case "tick" -> server.tick(a.length > 1 ? i(a[1]) : 1);
            case "quit" -> server.quit(a[1]);
            default -> server.dispatchCommand(String.join(" ", a));
        }
    }

    private static double d(String value) {
        return Double.parseDouble(value);
    }

    private static int i(String value) {
        return Integer.parseInt(value);
    }
}
