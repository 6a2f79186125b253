/*
 * Keeps per-moderator statistics in stats.yml in the plugin's data folder. Each moderator name is
 * a section holding resolvedTickets, totalMessages and lastActive, the last stored as epoch
 * milliseconds. The file is loaded once in the constructor. Each increment reads the section,
 * changes one counter, refreshes lastActive and writes the whole file back at once.
 */
package com.example.reportplugin.stats;

import com.example.reportplugin.ReportPlugin;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

public class StatsManager {
    private final File statsFile;
    private final YamlConfiguration statsConfig;

    public StatsManager(ReportPlugin plugin) {
        this.statsFile = new File(plugin.getDataFolder(), "stats.yml");
        this.statsConfig = YamlConfiguration.loadConfiguration(statsFile);
    }

    public ModeratorStats getModeratorStats(String moderatorName) {
        // An unknown name gets fresh zeroed stats, which are written only if updateModeratorStats
        // is called later.
        if (!statsConfig.contains(moderatorName)) {
            return new ModeratorStats(moderatorName);
        }

        Map<String, Object> map = new HashMap<>();
        map.put("moderatorName", moderatorName);
        map.put("resolvedTickets", statsConfig.getInt(moderatorName + ".resolvedTickets", 0));
        map.put("totalMessages", statsConfig.getInt(moderatorName + ".totalMessages", 0));
        // A missing lastActive falls back to the current time.
        map.put("lastActive", new Date(statsConfig.getLong(moderatorName + ".lastActive", System.currentTimeMillis())));

        return ModeratorStats.fromMap(map);
    }

    public void updateModeratorStats(ModeratorStats stats) {
        // The name itself is the config path, so a dot in it is read as a section separator.
        String path = stats.getModeratorName();
        Map<String, Object> map = stats.toMap();

        statsConfig.set(path + ".resolvedTickets", map.get("resolvedTickets"));
        statsConfig.set(path + ".totalMessages", map.get("totalMessages"));
        statsConfig.set(path + ".lastActive", ((Date)map.get("lastActive")).getTime());

        // If saving fails, the stack trace is printed but the in-memory config still keeps the new
        // values.
        try {
            statsConfig.save(statsFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void incrementModeratorMessages(String moderatorName) {
        // A moderator with totalMessages 4 ends with 5, and the change is saved to disk
        // immediately.
        ModeratorStats stats = getModeratorStats(moderatorName);
        stats.incrementMessages();
        stats.updateLastActive();
        updateModeratorStats(stats);
    }

    public void incrementModeratorResolved(String moderatorName) {
        ModeratorStats stats = getModeratorStats(moderatorName);
        stats.incrementResolvedTickets();
        stats.updateLastActive();
        updateModeratorStats(stats);
    }
}
