// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {

    /**
     * Fixed here; Bukkit takes the separator from the root's options, '.' by default.
     */
    private static final char SEPARATOR = '.';

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final String name;

    protected MemorySection() {
        this.name = "";
    }

    protected MemorySection(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect("", deep, keys, null);
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        collect("", deep, null, values);
        return values;
    }

    private void collect(String prefix, boolean deep, Set<String> keys, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String path = prefix + entry.getKey();
            if (keys != null) {
                keys.add(path);
            }
            if (values != null) {
                values.put(path, entry.getValue());
            }
            if (deep && entry.getValue() instanceof MemorySection child) {
                child.collect(path + SEPARATOR, true, keys, values);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        String[] parts = split(path);
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof MemorySection next)) {
                return def;
            }
            section = next;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value != null ? value : def;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        // A section or list gives the default here; Bukkit returns its toString().
        if (value == null || value instanceof ConfigurationSection || value instanceof List) {
            return def;
        }
        return value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object element : list) {
                if (element instanceof String || element instanceof Number
                        || element instanceof Boolean || element instanceof Character) {
                    result.add(element.toString());
                }
            }
        }
        return result;
    }

    @Override
    public void set(String path, Object value) {
        // An empty path is stored as an empty key here; Bukkit throws IllegalArgumentException for
        // it.
        String[] parts = split(path);
        String last = parts[parts.length - 1];
        if (value == null) {
            MemorySection section = this;
            for (int i = 0; i < parts.length - 1; i++) {
                if (!(section.map.get(parts[i]) instanceof MemorySection next)) {
                    return;
                }
                section = next;
            }
            section.map.remove(last);
            return;
        }
        MemorySection section = parentFor(parts);
        if (value instanceof ConfigurationSection other) {
            // Copied rather than linked, so the section belongs to this tree only.
            value = other.getValues(false);
        }
        // Maps become sections here; Bukkit's set stores a Map as it is, so
        // getConfigurationSection on that path gives null until the file is saved and reloaded.
        if (value instanceof Map<?, ?> values) {
            MemorySection child = new MemorySection(last);
            section.map.put(last, child);
            child.fill(values);
        } else {
            section.map.put(last, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        String[] parts = split(path);
        String last = parts[parts.length - 1];
        MemorySection child = new MemorySection(last);
        parentFor(parts).map.put(last, child);
        return child;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** Puts every entry of the map under this section; nested maps become sections. */
    protected void fill(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            set(String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    protected void clear() {
        map.clear();
    }

    /** The section that holds the last part of the path, created (over any scalar) as needed. */
    private MemorySection parentFor(String[] parts) {
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof MemorySection)) {
                next = new MemorySection(parts[i]);
                section.map.put(parts[i], next);
            }
            section = (MemorySection) next;
        }
        return section;
    }

    private static String[] split(String path) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        int dot;
        while ((dot = path.indexOf(SEPARATOR, start)) >= 0) {
            parts.add(path.substring(start, dot));
            start = dot + 1;
        }
        parts.add(path.substring(start));
        return parts.toArray(new String[0]);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[name='" + name + "', keys=" + map.keySet() + "]";
    }
}
