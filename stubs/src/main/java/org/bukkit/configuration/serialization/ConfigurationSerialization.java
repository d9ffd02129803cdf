// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.configuration.serialization;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigurationSerialization {

    public static final String SERIALIZED_TYPE_KEY = "==";

    // Concurrent because files are loaded off the main thread while the plug-in registers on it.
    private static final Map<String, Class<? extends ConfigurationSerializable>> ALIASES =
            new ConcurrentHashMap<>();

    private ConfigurationSerialization() {
    }

    /** Registers the class under its @SerializableAs name (if any) and under its full name. */
    public static void registerClass(Class<? extends ConfigurationSerializable> type) {
        SerializableAs as = type.getAnnotation(SerializableAs.class);
        if (as != null) {
            ALIASES.put(as.value(), type);
        }
        ALIASES.put(type.getName(), type);
    }

    /** Registers the class under this alias only; it does not change the name the class is written with. */
    public static void registerClass(Class<? extends ConfigurationSerializable> type, String alias) {
        ALIASES.put(alias, type);
    }

    /** The name written under "==" for objects of this class. */
    public static String getAlias(Class<? extends ConfigurationSerializable> type) {
        SerializableAs as = type.getAnnotation(SerializableAs.class);
        return as != null ? as.value() : type.getName();
    }

    /**
     * Builds the object named by the map's "==" value.
     *
     * @throws IllegalArgumentException if the name is missing or not registered, or building fails
     */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        if (alias == null) {
            throw new IllegalArgumentException("No '" + SERIALIZED_TYPE_KEY + "' key in " + args.keySet());
        }
        // Only registered names resolve here. Bukkit also tries an unregistered name as a class
        // name.
        Class<? extends ConfigurationSerializable> type = ALIASES.get(alias.toString());
        if (type == null) {
            throw new IllegalArgumentException("Specified class does not exist ('" + alias + "')");
        }
        return deserialize(type, args);
    }

    private static ConfigurationSerializable deserialize(Class<? extends ConfigurationSerializable> type,
                                                         Map<String, ?> args) {
        // Any failure throws here. Bukkit instead logs it, falls back to the Map constructor when
        // the factory yields null, and finally returns null.
        try {
            Method method = factory(type, "deserialize");
            if (method == null) {
                method = factory(type, "valueOf");
            }
            if (method != null) {
                return type.cast(method.invoke(null, args));
            }
            Constructor<? extends ConfigurationSerializable> constructor = type.getDeclaredConstructor(Map.class);
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Class " + type.getName()
                    + " has no static deserialize(Map), valueOf(Map) or Map constructor", e);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException("Could not deserialize " + type.getName() + ": " + e.getCause(),
                    e.getCause());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("Could not deserialize " + type.getName() + ": " + e, e);
        }
    }

    private static Method factory(Class<?> type, String name) {
        try {
            Method method = type.getDeclaredMethod(name, Map.class);
            if (!Modifier.isStatic(method.getModifiers()) || !type.isAssignableFrom(method.getReturnType())) {
                return null;
            }
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
