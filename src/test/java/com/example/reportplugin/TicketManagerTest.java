/*
 * Unit checks of TicketManager on its own, with no server: assigning moderators, looking tickets
 * up by player and by topic, and what closing removes.
 */
package com.example.reportplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.reportplugin.ticket.Ticket;
import com.example.reportplugin.ticket.TicketManager;
import com.example.reportplugin.ticket.TicketStatus;
import com.example.reportplugin.ticket.TicketType;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Job 13 of shared/JOBS.md: TicketManager's rules.
 */
class TicketManagerTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty manager.
     */
    private final TicketManager manager = new TicketManager();

    /**
     * A moderator holds one ticket at a time: a second assignment to mod fails, a taken ticket
     * refuses other, and an unknown id gives false. Unassigning clears the name but leaves the
     * status IN_PROGRESS, and mod can then take the second ticket.
     */
    @Test
    void oneAssignedTicketPerModerator() {
        Ticket first = manager.createTicket(UUID.randomUUID(), TicketType.REPORT);
        Ticket second = manager.createTicket(UUID.randomUUID(), TicketType.QUESTION);
        assertTrue(manager.assignTicketToModerator(first.getTicketId(), "mod"));
        assertEquals(TicketStatus.IN_PROGRESS, first.getStatus());
        assertFalse(manager.assignTicketToModerator(second.getTicketId(), "mod"));
        assertFalse(manager.assignTicketToModerator(first.getTicketId(), "other"));
        assertFalse(manager.assignTicketToModerator(UUID.randomUUID(), "other"));
        assertEquals(first, manager.getModeratorActiveTicket("mod"));

        manager.unassignModerator("mod");
        assertNull(first.getAssignedModName());
        assertEquals(TicketStatus.IN_PROGRESS, first.getStatus());
        assertTrue(manager.assignTicketToModerator(second.getTicketId(), "mod"));
    }

    /**
     * The same player opens two tickets, and the later one is the active ticket. A null topic id
     * finds nothing. Closing records the moderator and removes the ticket from the player, topic
     * and id lookups. The earlier ticket stays reachable by its id.
     */
    @Test
    void lookupsByPlayerAndTopicEndWithClose() {
        UUID player = UUID.randomUUID();
        Ticket earlier = manager.createTicket(player, TicketType.REPORT);
        Ticket ticket = manager.createTicket(player, TicketType.QUESTION);
        ticket.setTopicId(5);
        assertEquals(ticket, manager.getActiveTicket(player));
        assertEquals(ticket, manager.getTicketByTopicId(5));
        assertNull(manager.getTicketByTopicId(null));

        manager.closeTicket("mod", ticket);
        assertEquals(TicketStatus.CLOSED, ticket.getStatus());
        assertEquals("mod", ticket.getClosedByMod());
        assertNull(manager.getActiveTicket(player));
        assertNull(manager.getTicketByTopicId(5));
        assertNull(manager.getTicket(ticket.getTicketId()));
        assertEquals(earlier, manager.getTicket(earlier.getTicketId()));
    }
}
