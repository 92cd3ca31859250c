/*
 * Test helper: the stand-in server of stubs/ with this plug-in loaded from the test class path,
 * as the server loads it from a jar, and config.yml set from the shipped defaults plus overrides.
 */
package dev.belnetec;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.plugin.java.JavaPlugin;

final class StandIn implements AutoCloseable {
    final Path folder;
    final List<String> console = new ArrayList<>();
    final CraftServer server;
    final JavaPlugin plugin;

    /** Each setting is a "key: value" line that replaces the default one; with none the plug-in writes config.yml. */
    StandIn(String... settings) throws Exception {
        folder = Files.createTempDirectory("belnetec");
        if (settings.length > 0) {
            writeConfig(settings);
        }
        server = new CraftServer(folder, console::add);
        plugin = server.loadPlugin(getClass().getClassLoader());
    }

    void writeConfig(String... settings) throws IOException {
        String config;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String setting : settings) {
            config = config.replaceFirst("(?m)^" + setting.substring(0, setting.indexOf(':') + 1) + ".*$", setting);
        }
        Files.createDirectories(folder.resolve("Belnetec"));
        Files.writeString(folder.resolve("Belnetec/config.yml"), config);
    }

    CraftPlayer join(String name, double x, double y, double z) {
        return server.join(name, x, y, z, "world");
    }

    void tick(int ticks) throws InterruptedException {
        server.tick(ticks);
    }

    long lines(String text) {
        return console.stream().filter(line -> line.contains(text)).count();
    }

    @Override
    public void close() throws IOException {
        server.stop();
        try (Stream<Path> files = Files.walk(folder)) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }
}
