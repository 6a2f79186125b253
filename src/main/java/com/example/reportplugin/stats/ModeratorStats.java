/*
 * Holds one moderator's resolved-ticket count, message count and last-activity time. It converts
 * them to and from a map with string keys, which StatsManager uses when reading and writing its
 * YAML file.
 */
package com.example.reportplugin.stats;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ModeratorStats {
    private String moderatorName;
    private int resolvedTickets;
    private int totalMessages;
    private Date lastActive;

    /**
     * A new moderator starts with both counts at zero and lastActive set to the current time.
     */
    public ModeratorStats(String moderatorName) {
        this.moderatorName = moderatorName;
        this.resolvedTickets = 0;
        this.totalMessages = 0;
        this.lastActive = new Date();
    }

    public ModeratorStats(String moderatorName, int resolvedTickets, int totalMessages, Date lastActive) {
        this.moderatorName = moderatorName;
        this.resolvedTickets = resolvedTickets;
        this.totalMessages = totalMessages;
        this.lastActive = lastActive;
    }

    public void incrementResolvedTickets() {
        this.resolvedTickets++;
    }

    public void incrementMessages() {
        this.totalMessages++;
    }

    /**
     * Sets lastActive to the current time; the increment methods leave it unchanged.
     */
    public void updateLastActive() {
        this.lastActive = new Date();
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("moderatorName", moderatorName);
        map.put("resolvedTickets", resolvedTickets);
        map.put("totalMessages", totalMessages);
        map.put("lastActive", lastActive);
        return map;
    }

    /**
     * The values are cast without checks. A missing count yields a null Integer, and unboxing it
     * throws NullPointerException, while a null map simply returns null.
     */
    public static ModeratorStats fromMap(Map<String, Object> map) {
        if (map == null) return null;
        
        return new ModeratorStats(
            (String) map.get("moderatorName"),
            (Integer) map.get("resolvedTickets"),
            (Integer) map.get("totalMessages"),
            (Date) map.get("lastActive")
        );
    }

    // Getters
    public String getModeratorName() { return moderatorName; }
    public int getResolvedTickets() { return resolvedTickets; }
    public int getTotalMessages() { return totalMessages; }
    public Date getLastActive() { return lastActive; }
}
