/*
 * Keeps every open ticket in memory and links each one to its player and to the moderator handling
 * it. createTicket registers a ticket and marks it as the player's active one.
 * assignTicketToModerator claims a ticket for a moderator, who may hold only one at a time, and
 * unassignModerator releases that claim. closeTicket drops the ticket from the id map and the
 * player index. Moderators are keyed by name, and each moderator's chat id is kept next to their
 * assignment.
 */
package com.example.reportplugin.ticket;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TicketManager {
    /**
     * Closed tickets are removed from this map, so it holds only tickets that are still open.
     */
    private final Map<UUID, Ticket> tickets = new ConcurrentHashMap<>();
    /**
     * A player has at most one entry here, so a second createTicket replaces the pointer while the
     * older ticket stays in the tickets map.
     */
    private final Map<UUID, UUID> playerActiveTickets = new HashMap<>();
    /**
     * Maps a moderator name to the one ticket that moderator holds.
     */
    private final Map<String, UUID> modAssignedTickets = new HashMap<>();
    private final Map<String, String> modChatIds = new HashMap<>();

    public Ticket createTicket(UUID playerUUID, TicketType type) {
        Ticket ticket = new Ticket(playerUUID, type);
        tickets.put(ticket.getTicketId(), ticket);
        playerActiveTickets.put(playerUUID, ticket.getTicketId());
        return ticket;
    }

    public boolean hasActiveTicket(UUID playerUUID) {
        return playerActiveTickets.containsKey(playerUUID);
    }

    public Ticket getActiveTicket(UUID playerUUID) {
        UUID ticketId = playerActiveTickets.get(playerUUID);
        return ticketId != null ? tickets.get(ticketId) : null;
    }

    public boolean isTicketAssigned(UUID ticketId) {
        Ticket ticket = tickets.get(ticketId);
        return ticket != null && ticket.getAssignedModName() != null;
    }

    public boolean canModeratorTakeTicket(String moderatorName) {
        return !modAssignedTickets.containsKey(moderatorName);
    }

    public boolean assignTicketToModerator(UUID ticketId, String moderatorName) {
        // If moderator A already holds T1, a request for T2 returns false here and T2 is not
        // touched.
        if (modAssignedTickets.containsKey(moderatorName)) {
            return false; // Модератор уже работает с другим тикетом
        }
        
        Ticket ticket = tickets.get(ticketId);
        // A missing id, or a ticket already held by another moderator, falls through and returns
        // false.
        if (ticket != null && ticket.getAssignedModName() == null) {
            ticket.setAssignedModName(moderatorName);
            ticket.setStatus(TicketStatus.IN_PROGRESS);
            // This reverse link lets getModeratorActiveTicket and unassignModerator find the
            // ticket from the moderator's name.
            modAssignedTickets.put(moderatorName, ticketId);
            return true;
        }
        return false;
    }

    /**
     * Clears the ticket's moderator name so that isTicketAssigned turns false and another
     * moderator can claim it; the status is left as it was, and the moderator's chat id is dropped
     * as well.
     */
    public void unassignModerator(String moderatorName) {
        UUID ticketId = modAssignedTickets.get(moderatorName);
        if (ticketId != null) {
            Ticket ticket = tickets.get(ticketId);
            if (ticket != null) {
                ticket.setAssignedModName(null);
            }
            modAssignedTickets.remove(moderatorName);
            modChatIds.remove(moderatorName);
        }
    }

    /**
     * Records status, closer and time, then drops the ticket from the id map and the player's
     * active entry, so getTicket, topic lookups and hasActiveTicket no longer find it.
     */
    public void closeTicket(String modName, Ticket ticket) {
        // The moderator's entry in modAssignedTickets is not removed here, so getModeratorTicketId
        // still returns the id while getModeratorActiveTicket returns null; unassignModerator is
        // what frees the moderator.
        if (ticket != null) {
            ticket.setStatus(TicketStatus.CLOSED);
            ticket.setClosedByMod(modName);
            ticket.setClosedAt(new Date());
            tickets.remove(ticket.getTicketId());
            // The two-argument remove clears the entry only if it still points at this ticket, so
            // a newer ticket the same player opened afterwards stays active.
            playerActiveTickets.remove(ticket.getPlayerUUID(), ticket.getTicketId());
        }
    }

    public Ticket getTicket(UUID ticketId) {
        return tickets.get(ticketId);
    }

    public UUID getModeratorTicketId(String moderatorName) {
        return modAssignedTickets.get(moderatorName);
    }

    public Ticket getModeratorActiveTicket(String moderatorName) {
        UUID ticketId = modAssignedTickets.get(moderatorName);
        return ticketId != null ? tickets.get(ticketId) : null;
    }

    /**
     * Overwrites any earlier chat id for the same name.
     */
    public void setModeratorChatId(String moderatorName, String chatId) {
        modChatIds.put(moderatorName, chatId);
    }

    public String getModeratorChatId(String moderatorName) {
        return modChatIds.get(moderatorName);
    }

    public Ticket getTicketByTopicId(Integer topicId) {
        // The guard is needed because topicId.equals would throw on null.
        if (topicId == null) return null;
        // Scans every open ticket in a linear pass; if two tickets share a topic id, which one is
        // returned is not defined because map order is unspecified.
        return tickets.values().stream()
                .filter(t -> topicId.equals(t.getTopicId()))
                .findFirst()
                .orElse(null);
    }

    // Получить тикет по ID
    public Ticket getTicketById(UUID ticketId) {
        return tickets.get(ticketId);
    }
}
