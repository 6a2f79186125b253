/*
 * Accepts listeners from plug-ins that are not enabled, which Bukkit refuses with an exception.
 * Disabling drops listeners but cancels no scheduled tasks.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Paper API's PluginManager (an interface there): enables and disables plug-ins
 * and calls the @EventHandler methods of their listeners.
 */
public class PluginManager {
    private final List<Map.Entry<JavaPlugin, Listener>> listeners = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(Map.entry(plugin, listener));
    }

    public void callEvent(Event event) {
        for (Map.Entry<JavaPlugin, Listener> entry : listeners) {
            for (Method method : entry.getValue().getClass().getMethods()) {
                // Only public methods are found and all run in registration order, with no
                // priorities and no skipping of cancelled events, unlike Bukkit.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(entry.getValue(), event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(true);
    }

    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
        listeners.removeIf(entry -> entry.getKey() == plugin);
    }
}
