// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.craftbukkit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class CraftPluginManager implements PluginManager {
    private final CraftServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public CraftPluginManager(CraftServer server) {
        this.server = server;
    }

    void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(), plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase());
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public handler methods are found here. Bukkit also registers non-public handlers
        // declared on the listener's class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            Class<?> eventType = method.getParameterTypes()[0];
            handlerListOf(eventType).register(new HandlerList.Registered(plugin, eventType, annotation.priority(),
                    annotation.ignoreCancelled(), event -> invoke(method, listener, event, plugin)));
        }
    }

    // The list that the event class declares, or else the nearest superclass's.
    private static HandlerList handlerListOf(Class<?> eventType) {
        try {
            return (HandlerList) eventType.getMethod("getHandlerList").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(eventType.getName() + " has no static getHandlerList", e);
        }
    }

    private void invoke(Method method, Listener listener, Event event, Plugin plugin) {
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            server.reportError("Could not pass event " + event.getEventName() + " to " + plugin.getName(), e.getCause());
        } catch (IllegalAccessException e) {
            server.reportError("Could not pass event " + event.getEventName() + " to " + plugin.getName(), e);
        }
    }

    @Override
    public void callEvent(Event event) {
        for (HandlerList.Registered handler : event.getHandlers().getRegistered()) {
            // Handler lists are static, as in the API; a handler belongs to the server that loaded its plug-in.
            Plugin owner = (Plugin) handler.owner();
            if (!handler.eventType().isInstance(event) || !owner.isEnabled() || owner.getServer() != server) {
                continue;
            }
            if (handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            handler.call().accept(event);
        }
    }
}
