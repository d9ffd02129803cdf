// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());

    public YamlConfiguration() {
        super();
    }

    /** Never throws: a missing or unreadable file is logged as SEVERE and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
            return config;
        } catch (IOException | InvalidConfigurationException | RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Cannot load " + file + ": " + describe(e));
            return new YamlConfiguration();
        }
    }

    /** Never throws: unreadable text is logged as SEVERE and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
            return config;
        } catch (IOException | InvalidConfigurationException | RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from stream: " + describe(e));
            return new YamlConfiguration();
        }
    }

    @Override
    public String saveToString() {
        Map<String, Object> tree = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : getValues(false).entrySet()) {
            tree.put(entry.getKey(), toYaml(entry.getValue()));
        }
        // Comments and the header of a loaded file are not kept here; Bukkit's YamlConfiguration
        // writes them back by default.
        return tree.isEmpty() ? "" : yaml().dump(tree);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map");
        }
        Map<String, Object> values = new LinkedHashMap<>();
        if (root != null) {
            try {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) root).entrySet()) {
                    values.put(String.valueOf(entry.getKey()), fromYaml(entry.getValue()));
                }
            } catch (IllegalArgumentException e) {
                throw new InvalidConfigurationException(e.getMessage(), e);
            }
        }
        clear();
        fill(values);
    }

    private static Yaml yaml() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        dumperOptions.setAllowUnicode(true);
        dumperOptions.setSplitLines(false);
        LoaderOptions loaderOptions = new LoaderOptions();
        // Block backups of a whole scene exceed snakeyaml's default 3 MB limit.
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions,
                loaderOptions);
    }

    /** Inner objects are built before the object holding them, so deserialize sees them built. */
    private static Object fromYaml(Object value) {
        if (value instanceof Map<?, ?> raw) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : raw.entrySet()) {
                map.put(String.valueOf(entry.getKey()), fromYaml(entry.getValue()));
            }
            if (map.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
                return ConfigurationSerialization.deserializeObject(map);
            }
            return map;
        }
        if (value instanceof List<?> raw) {
            List<Object> list = new ArrayList<>(raw.size());
            for (Object element : raw) {
                list.add(fromYaml(element));
            }
            return list;
        }
        return value;
    }

    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
                map.put(entry.getKey(), toYaml(entry.getValue()));
            }
            return map;
        }
        if (value instanceof ConfigurationSerializable serializable) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY,
                    ConfigurationSerialization.getAlias(serializable.getClass()));
            for (Map.Entry<String, Object> entry : serializable.serialize().entrySet()) {
                map.put(entry.getKey(), toYaml(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Map<?, ?> raw) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : raw.entrySet()) {
                map.put(String.valueOf(entry.getKey()), toYaml(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection<?> raw) {
            List<Object> list = new ArrayList<>(raw.size());
            for (Object element : raw) {
                list.add(toYaml(element));
            }
            return list;
        }
        if (value != null && value.getClass().isArray() && !value.getClass().getComponentType().isPrimitive()) {
            int length = Array.getLength(value);
            List<Object> list = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                list.add(toYaml(Array.get(value, i)));
            }
            return list;
        }
        return value;
    }

    // One line in the log: snakeyaml's messages span several lines.
    private static String describe(Exception e) {
        String reason = e instanceof InvalidConfigurationException ? e.getMessage() : e.toString();
        return String.valueOf(reason).replaceAll("\\s*\\R\\s*", " ").trim();
    }
}
