/*
 * Stand-in of Bukkit's plug-in manager, part of the plain Paper stand-in in stubs/: loads a
 * plug-in from its plugin.yml (main class, dependencies, commands and their usage) and
 * dispatches events to @EventHandler methods by priority.
 */
package org.bukkit.craftbukkit;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class CraftPluginManager implements PluginManager {
    private final CraftServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final Map<String, JavaPlugin> commandOwners = new LinkedHashMap<>();
    private final Map<String, String> usages = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    CraftPluginManager(CraftServer server) {
        this.server = server;
    }

    void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    List<JavaPlugin> javaPlugins() {
        return plugins.values().stream().filter(JavaPlugin.class::isInstance).map(JavaPlugin.class::cast).toList();
    }

    /** Reads plugin.yml from the loader, checks the dependencies and creates the main class. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader, Path pluginsFolder) throws ReflectiveOperationException, java.io.IOException {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin.yml");
            }
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        // Only depend is checked, softdepend and loadbefore are not read, and a missing dependency
        // throws IllegalStateException, not Bukkit's UnknownDependencyException.
        for (Object dependency : (List<Object>) description.getOrDefault("depend", List.of())) {
            if (getPlugin(String.valueOf(dependency)) == null) {
                throw new IllegalStateException(name + " needs the missing plug-in " + dependency);
            }
        }
        JavaPlugin plugin = Class.forName((String) description.get("main"), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(server, name, pluginsFolder.resolve(name).toFile(), loader);
        Map<String, Object> declared = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        declared.forEach((command, entry) -> {
            commands.put(command, new Command(command));
            commandOwners.put(command, plugin);
            // Only usage is read from each command entry; aliases, permission and description are
            // ignored, unlike Bukkit.
            Object usage = entry instanceof Map<?, ?> map ? map.get("usage") : null;
            usages.put(command, usage == null ? "/" + command : usage.toString());
        });
        addPlugin(plugin);
        return plugin;
    }

    Command command(String name) {
        return commands.get(name);
    }

    JavaPlugin commandOwner(String name) {
        return commandOwners.get(name);
    }

    /** The usage that plugin.yml declares for the command, or "/" and its name. */
    String usage(String name) {
        return usages.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are scanned, whereas Bukkit also
        // registers public handlers inherited from superclasses.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, annotation));
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation.priority()));
    }

    void unregister(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin == plugin);
    }

    @Override
    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)
                    || handler.annotation.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException ex) {
                server.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin.getName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
    }
}
