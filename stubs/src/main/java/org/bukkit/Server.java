package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Paper API's Server, implemented by the console server in stubs/.
 */
public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /** The online player with this id, or null. */
    Player getPlayer(UUID uuid);

    /** Any player that has joined; an unknown id gives a player without a name. */
    OfflinePlayer getOfflinePlayer(UUID uuid);
}
