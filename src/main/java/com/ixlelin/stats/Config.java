/*
 * Reads a YAML file into its top-level map, first copying the bundled /config.yml there when the
 * file is missing. Getters look up one key and fall back to a default. section wraps a nested map
 * the same way, so a missing or wrongly typed value never fails a read.
 */
package com.ixlelin.stats;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** YAML iestatījumi (config.yml); trūkstošu failu vispirms aizpilda ar noklusējumu no jar. */
public final class Config {

    private final Map<?, ?> values;

    private Config(Map<?, ?> values) {
        this.values = values;
    }

    public static Config load(Path file) throws IOException {
        if (Files.notExists(file)) {
            // Files.copy does not create missing parent folders, so they are made first.
            Files.createDirectories(file.getParent());
            try (InputStream in = Config.class.getResourceAsStream("/config.yml")) {
                Files.copy(in, file);
            }
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            return new Config(map(new Yaml().load(reader)));
        } catch (YAMLException e) {
            // A parse error becomes an IOException, so callers handle bad YAML and an unreadable
            // file the same way.
            throw new IOException(e.getMessage(), e);
        }
    }

    /** A missing or non-map value reads as an empty section. */
    private static Map<?, ?> map(Object value) {
        return value instanceof Map<?, ?> m ? m : Map.of();
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String def) {
        Object value = values.get(key);
        return value == null ? def : String.valueOf(value);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int def) {
        // Only YAML numbers count: a quoted "5" or a missing key gives def, and 3.7 gives 3.
        return values.get(key) instanceof Number n ? n.intValue() : def;
    }

    public Config section(String name) {
        return new Config(map(values.get(name)));
    }
}
