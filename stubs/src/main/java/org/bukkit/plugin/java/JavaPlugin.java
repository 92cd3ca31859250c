/*
 * Stand-in of Bukkit's JavaPlugin, part of the plain Paper stand-in in stubs/: the server hands
 * each plug-in its name, data folder and class loader, then calls onEnable and onDisable.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the server before onEnable. */
    public final void init(Server server, String name, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        String prefix = "[" + name + "] ";
        this.logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage(prefix + record.getMessage());
                super.log(record);
            }
        };
        this.logger.setParent(server.getLogger());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        try {
            // Bukkit also sets the config.yml inside the jar as defaults for the loaded file. This
            // stub sets no defaults.
            config = FileConfiguration.load(configFile());
        } catch (IOException | RuntimeException ex) {
            logger.severe("Cannot load config.yml: " + ex.getMessage());
            config = new FileConfiguration();
        }
    }

    /** Writes the config.yml shipped in the plug-in's jar unless the data folder already has one. */
    public void saveDefaultConfig() {
        Path file = configFile();
        if (Files.exists(file)) {
            return;
        }
        try (InputStream in = classLoader.getResourceAsStream("config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            }
            Files.createDirectories(file.getParent());
            Files.copy(in, file);
        } catch (IOException ex) {
            // An IOException while copying is thrown here as UncheckedIOException. Bukkit instead
            // logs it at SEVERE and returns normally.
            throw new UncheckedIOException(ex);
        }
    }

    private Path configFile() {
        return dataFolder.toPath().resolve("config.yml");
    }
}
