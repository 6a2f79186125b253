/*
 * Checks the plug-in's MongoDB manager against the in-memory database that the console server
 * runs, writing closed-ticket documents straight into the "tickets" collection of "report_plugin"
 * through a second client and then reading them back through the manager's queries. One server,
 * manager and client serve every test in the class and are closed in stop. Because of that shared
 * state, empty clears the collection before each test, so each test's counts start from zero
 * whatever ran before it.
 */
package com.example.reportplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.reportplugin.database.MongoDBManager;
import com.example.reportplugin.ticket.Ticket;
import com.example.reportplugin.ticket.TicketType;
import com.example.standin.ConsoleServer;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 11 of shared/JOBS.md: MongoDBManager's queries on the archive of closed tickets.
 */
class MongoDBManagerTest {
    /**
     * Static, because the server and its database are started once for the whole class, so the
     * folder has to outlive single tests.
     */
    @TempDir
    static Path dir;
    static ConsoleServer server;
    static MongoDBManager db;
    static MongoClient client;
    static MongoCollection<Document> tickets;

    @BeforeAll
    static void start() throws Exception {
        // With true, the config written for the plug-in points its MongoDB connection at this
        // server's in-memory database.
        server = TestServer.start(dir, true);
        db = ((ReportPlugin) server.getPlugin()).getMongoDBManager();
        // A second client on the same port lets the tests insert and count documents without going
        // through the manager under test.
        client = MongoClients.create("mongodb://127.0.0.1:" + server.getMongoPort());
        tickets = client.getDatabase("report_plugin").getCollection("tickets");
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
        server.stop();
    }

    @BeforeEach
    void empty() {
        // An empty filter matches every document, so each test starts with an empty collection.
        tickets.deleteMany(new Document());
    }

    /**
     * Builds one REPORT document whose closedAt lies daysAgo days back, inserts it and returns its
     * ticketId. A null moderator leaves the moderatorName field out altogether rather than storing
     * null.
     */
    private static String closed(String moderator, int daysAgo) {
        String id = UUID.randomUUID().toString();
        Document doc = new Document("ticketId", id).append("playerUUID", UUID.randomUUID().toString())
                .append("messages", List.of("сообщение")).append("type", "REPORT")
                .append("closedAt", Date.from(Instant.now().minus(daysAgo, ChronoUnit.DAYS)));
        if (moderator != null) {
            doc.append("moderatorName", moderator);
        }
        tickets.insertOne(doc);
        return id;
    }

    /**
     * Four documents: mod at 10, 3 and 1 days back and other at 1 day. A 7-day window for mod
     * keeps the 3-day and 1-day tickets, so 2 closed, listed 1-day first. A 30-day window brings
     * the 10-day ticket back, giving 3.
     */
    @Test
    void periodQueriesKeepTheirWindowNewestFirst() {
        closed("mod", 10);
        String older = closed("mod", 3);
        String recent = closed("mod", 1);
        closed("other", 1);

        assertEquals(2, db.getModeratorStatsForPeriod("mod", 7).getInteger("ticketsClosed"));
        assertEquals(List.of(recent, older), db.getModeratorTickets("mod", 7).stream().map(doc -> doc.get("ticketId")).toList());
        assertEquals(3, db.getModeratorTickets("mod", 30).size());
    }

    /**
     * The 20-day ticket falls outside 7 days, leaving 3 in the window. The one with no moderator
     * is counted there under a null key. Without a window it is left out, while the 20-day ticket
     * is counted.
     */
    @Test
    void overallStatsCountTicketsWithoutModeratorOnlyWithADateWindow() {
        closed("mod", 1);
        closed("mod", 2);
        closed(null, 1);
        closed("other", 20);

        Document stats = db.getOverallStats(7);
        assertEquals(3, stats.getInteger("totalTickets"));
        // A HashMap is needed because Map.of rejects the null key that the expected map holds.
        Map<String, Integer> perModerator = new HashMap<>();
        perModerator.put("mod", 2);
        perModerator.put(null, 1);
        assertEquals(perModerator, stats.get("moderatorStats"));
        assertEquals(Map.of("mod", 2, "other", 1), db.getOverallStats());
    }

    /**
     * Saving the same ticket first as closed and then with saveTicket must leave exactly one
     * document. It must also take the ticket off the closed list while keeping its message
     * history. Unknown ids must give null from both lookups.
     */
    @Test
    void saveTicketReplacesTheClosedDocument() {
        Ticket ticket = new Ticket(UUID.randomUUID(), TicketType.QUESTION);
        ticket.addMessage("вопрос");
        db.saveClosedTicket(ticket, "mod");
        assertEquals(ticket.getTicketId(), db.getAllClosedTickets().get(0).getTicketId());

        db.saveTicket(ticket);
        assertEquals(List.of("вопрос"), db.getTicketHistory(ticket.getTicketId().toString()).getList("messages", String.class));
        assertTrue(db.getAllClosedTickets().isEmpty());
        assertEquals(1, tickets.countDocuments());

        assertNull(db.getTicketHistory("unknown"));
        assertNull(db.getTicketById("unknown"));
    }
}
