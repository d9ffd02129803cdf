// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

// What plugin.yml says: the plug-in's name, main class, version, commands and permissions.
public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> map = new Yaml().load(stream);
        if (map == null || map.get("name") == null || map.get("main") == null || map.get("version") == null) {
            // Bukkit throws the checked InvalidDescriptionException here. It also rejects names
            // outside letters, digits, space, underscore, dot and hyphen, and turns spaces into
            // underscores; this stub only checks that the keys are present.
            throw new IllegalArgumentException("plugin.yml needs name, main and version");
        }
        this.name = map.get("name").toString();
        this.main = map.get("main").toString();
        this.version = map.get("version").toString();
        this.commands = map.get("commands") == null ? new LinkedHashMap<>() : (Map<String, Map<String, Object>>) map.get("commands");
        this.permissions = map.get("permissions") == null ? new LinkedHashMap<>() : (Map<String, Map<String, Object>>) map.get("permissions");
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public Map<String, Map<String, Object>> getPermissions() {
        return permissions;
    }

    // Aliases may be written as one name or a list.
    public static List<String> aliasesOf(Map<String, Object> command) {
        Object aliases = command == null ? null : command.get("aliases");
        List<String> result = new ArrayList<>();
        if (aliases instanceof List<?> list) {
            list.forEach(a -> result.add(a.toString()));
        } else if (aliases != null) {
            result.add(aliases.toString());
        }
        return result;
    }
}
