package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/**
 * Stand-in for the Paper API's CommandSender: a player or the console.
 */
public interface CommandSender extends Audience {
    void sendMessage(String message);
}
