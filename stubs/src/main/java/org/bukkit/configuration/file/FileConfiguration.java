/*
 * Stand-in of Bukkit's FileConfiguration, part of the plain Paper stand-in in stubs/: a YAML file
 * read with SnakeYAML; keys are looked up as written, values of the wrong type give the default.
 */
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public static FileConfiguration load(Path file) throws IOException {
        FileConfiguration config = new FileConfiguration();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                Object root = new Yaml().load(reader);
                if (root instanceof Map<?, ?> map) {
                    // Only top-level keys are kept, so a dotted path never reaches a nested
                    // section, unlike Bukkit, which splits paths on dots.
                    map.forEach((key, value) -> config.values.put(String.valueOf(key), value));
                }
            }
        }
        return config;
    }

    public boolean isSet(String path) {
        return values.get(path) != null;
    }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return values.get(path) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path, long def) {
        return values.get(path) instanceof Number value ? value.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return values.get(path) instanceof Number value ? value.doubleValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (values.get(path) instanceof List<?> list) {
            for (Object entry : list) {
                // Any non-null entry becomes a string, maps included, while Bukkit keeps only
                // strings and primitive wrappers.
                if (entry != null) {
                    result.add(entry.toString());
                }
            }
        }
        return result;
    }
}
