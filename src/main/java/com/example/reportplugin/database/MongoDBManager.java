/*
 * Stores tickets in the MongoDB "tickets" collection, one document per ticket, keyed by a string
 * ticketId. Documents are read back as raw documents, as per-moderator counts or as rebuilt Ticket
 * objects. Every write goes through ticketToDocument and an upsert on ticketId, so saving a ticket
 * again replaces its document rather than adding a second one. saveClosedTicket also writes
 * moderatorName and closedAt, and most reads filter on those two fields. The client opened in the
 * constructor stays open until close is called.
 */
package com.example.reportplugin.database;

import com.example.reportplugin.ReportPlugin;
import com.example.reportplugin.ticket.Ticket;
import com.example.reportplugin.ticket.TicketType;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.ReplaceOptions;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bukkit.Bukkit;

public class MongoDBManager {
    private final MongoClient mongoClient;
    private final MongoDatabase database;
    private final MongoCollection<Document> ticketsCollection;
    private final ReportPlugin plugin;

    public MongoDBManager(ReportPlugin plugin, String connectionString) {
        this.plugin = plugin;
        this.mongoClient = MongoClients.create(connectionString);
        this.database = mongoClient.getDatabase("report_plugin");
        this.ticketsCollection = database.getCollection("tickets");
        
        // Create indexes in async mode
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Index creation runs on a Bukkit async task, so the constructor returns without
            // waiting. A failure is only logged, and queries still run without the indexes.
            // Because moderatorName leads the compound index, that index serves filters on
            // moderatorName alone and on moderatorName with a closedAt range.
            try {
                // Create compound index for moderatorName and closedAt
                ticketsCollection.createIndex(
                    Indexes.compoundIndex(
                        Indexes.ascending("moderatorName"),
                        Indexes.ascending("closedAt")
                    )
                );
                // Create index for ticketId
                ticketsCollection.createIndex(Indexes.ascending("ticketId"));
                plugin.getLogger().info("MongoDB indexes created successfully");
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to create MongoDB indexes: " + e.getMessage());
            }
        });
    }

    /**
     * closedAt is set to the current time on every call, so saving an already closed ticket again
     * moves its closedAt forward. Exceptions are logged and not rethrown, so the caller cannot
     * tell that the save failed.
     */
    public void saveClosedTicket(Ticket ticket, String moderatorName) {
        try {
            Document doc = ticketToDocument(ticket);
            doc.append("moderatorName", moderatorName);
            doc.append("closedAt", new Date());
            
            // Логируем документ перед сохранением
            plugin.getLogger().info("Saving closed ticket: " + doc.toJson());
            
            // Создаем или обновляем запись
            Document query = new Document("ticketId", ticket.getTicketId().toString());
            // With upsert, a new document is inserted when no document has this ticketId.
            // Otherwise the whole stored document is replaced by doc.
            ticketsCollection.replaceOne(query, doc, new ReplaceOptions().upsert(true));
        } catch (Exception e) {
            plugin.getLogger().severe("Error saving closed ticket: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns every ticket closed by this moderator with no time limit, or an empty list if there
     * are none.
     */
    public List<Document> getModeratorStats(String moderatorName) {
        return ticketsCollection.find(new Document("moderatorName", moderatorName))
                .into(new ArrayList<>());
    }

    public Document getModeratorStatsForPeriod(String moderatorName, int days) {
        // The cutoff is the same local clock time `days` days ago, converted with the system zone;
        // for days = 7 it is exactly one week before now. $gte keeps a ticket closed exactly at
        // the cutoff, and days = 0 matches only closedAt values at or after this moment.
        Date fromDate = Date.from(LocalDateTime.now()
                .minusDays(days)
                .atZone(ZoneId.systemDefault())
                .toInstant());
        
        List<Document> tickets = ticketsCollection.find(new Document()
                .append("moderatorName", moderatorName)
                .append("closedAt", new Document("$gte", fromDate)))
                .into(new ArrayList<>());
        
        // period is stored as text, such as "7 days", and ticketsClosed equals the size of the
        // tickets list.
        return new Document()
                .append("moderatorName", moderatorName)
                .append("period", days + " days")
                .append("ticketsClosed", tickets.size())
                .append("tickets", tickets);
    }

    public Document getOverallStats(int days) {
        Date fromDate = Date.from(LocalDateTime.now()
                .minusDays(days)
                .atZone(ZoneId.systemDefault())
                .toInstant());
        
        // Matches only tickets closed within the window, by any moderator.
        List<Document> tickets = ticketsCollection.find(
                new Document("closedAt", new Document("$gte", fromDate)))
                .into(new ArrayList<>());
        
        // Группируем по модераторам
        Map<String, Integer> moderatorStats = new HashMap<>();
        // A document without moderatorName gives a null modName, which this HashMap counts under a
        // null key.
        for (Document ticket : tickets) {
            String modName = ticket.getString("moderatorName");
            // Adds one per ticket; three tickets by the same moderator end with a count of 3.
            moderatorStats.put(modName, moderatorStats.getOrDefault(modName, 0) + 1);
        }
        
        return new Document()
                .append("period", days + " days")
                .append("totalTickets", tickets.size())
                .append("moderatorStats", moderatorStats);
    }

    public Document getTicketHistory(String ticketId) {
        // Returns the first matching document, or null if no document has this ticketId.
        return ticketsCollection.find(new Document("ticketId", ticketId)).first();
    }

    /**
     * Uses the same calendar-day window as getModeratorStatsForPeriod. On an error it logs a
     * warning and returns whatever was collected before the failure.
     */
    public List<Document> getModeratorTickets(String moderatorName, int days) {
        List<Document> tickets = new ArrayList<>();
        try {
            // Вычисляем дату, отстоящую на days дней назад
            Date fromDate = Date.from(LocalDateTime.now()
                .minusDays(days)
                .atZone(ZoneId.systemDefault())
                .toInstant());
            
            // Создаем фильтры для поиска
            Bson filter = new Document("moderatorName", moderatorName);
            Bson dateFilter = new Document("closedAt", new Document("$gte", fromDate));
            // Sorting closedAt by -1 puts the most recently closed tickets first.
            Bson sort = new Document("closedAt", -1); // Сортировка от новых к старым
            
            // Выполняем запрос
            ticketsCollection.find(Filters.and(filter, dateFilter))
                .sort(sort)
                .into(tickets);
                
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to get moderator tickets: " + e.getMessage());
        }
        
        return tickets;
    }

    public List<Ticket> getClosedTicketsByModerator(String modName, int days) {
        List<Ticket> tickets = new ArrayList<>();
        try {
            // Writing 24L makes the product a long, so large day counts cannot overflow int; days
            // = 2 gives 172,800,000 ms before now. This window uses fixed 24-hour days, unlike the
            // LocalDateTime windows above.
            Date cutoffDate = new Date(System.currentTimeMillis() - (days * 24L * 60 * 60 * 1000));
            
            // Создаем запрос
            Document query = new Document()
                .append("moderatorName", modName)  // Точное совпадение модератора
                .append("closedAt", new Document("$exists", true)
                    .append("$gte", cutoffDate));
            
            // Логируем запрос для отладки
            plugin.getLogger().info("Searching for tickets with query: " + query.toJson());
            
            FindIterable<Document> results = ticketsCollection.find(query);
            
            for (Document doc : results) {
                plugin.getLogger().info("Found ticket: " + doc.toJson());
                // documentToTicket throws on bad data instead of returning null. Such an exception
                // jumps to the catch, and the tickets gathered so far are returned.
                if (doc.getString("moderatorName") != null && 
                    doc.getString("moderatorName").equals(modName)) { // Дополнительная проверка
                    Ticket ticket = documentToTicket(doc);
                    if (ticket != null) {
                        tickets.add(ticket);
                        plugin.getLogger().info("Added ticket to result list: " + ticket.getTicketId());
                    }
                }
            }
            
            plugin.getLogger().info("Found " + tickets.size() + " tickets for moderator " + modName);
        } catch (Exception e) {
            plugin.getLogger().severe("Error while searching for tickets: " + e.getMessage());
            e.printStackTrace();
        }
        return tickets;
    }

    /**
     * Selects every document that has a closedAt field. A document that fails conversion stops the
     * loop, and the tickets collected up to that point are returned.
     */
    public List<Ticket> getAllClosedTickets() {
        List<Ticket> tickets = new ArrayList<>();
        try {
            Document query = new Document()
                .append("closedAt", new Document("$exists", true));
            
            FindIterable<Document> results = ticketsCollection.find(query);
            
            for (Document doc : results) {
                plugin.getLogger().info("Found ticket in DB: " + doc.toJson());
                tickets.add(documentToTicket(doc));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tickets;
    }

    public Ticket getTicketById(String ticketId) {
        Document query = new Document("ticketId", ticketId);
        Document doc = ticketsCollection.find(query).first();
        // Returns null when no document matches.
        return doc != null ? documentToTicket(doc) : null;
    }

    /**
     * This overload counts across the whole collection with no period. Unlike
     * getOverallStats(int), it skips documents without a moderatorName; merge starts each
     * moderator at 1 and adds 1 per later ticket.
     */
    public Map<String, Integer> getOverallStats() {
        Map<String, Integer> stats = new HashMap<>();
        
        for (Document doc : ticketsCollection.find()) {
            String modName = doc.getString("moderatorName");
            if (modName != null) {
                stats.merge(modName, 1, Integer::sum);
            }
        }
        
        return stats;
    }

    public void close() {
        if (mongoClient != null) {
            mongoClient.close();
        }
    }

    /**
     * UUIDs are stored as strings and the type by its enum name. moderatorName and closedAt are
     * not set here, so documents written only through this method have neither field.
     */
    private Document ticketToDocument(Ticket ticket) {
        return new Document()
                .append("ticketId", ticket.getTicketId().toString())
                .append("playerName", ticket.getPlayerName())
                .append("playerUUID", ticket.getPlayerUUID().toString())
                .append("messages", ticket.getMessages())
                .append("topicId", ticket.getTopicId())
                .append("type", ticket.getType().name());
    }

    private Ticket documentToTicket(Document doc) {
        // playerUUID and ticketId must be present as valid UUID strings, or UUID.fromString
        // throws. A missing type falls back to REPORT, and an unknown type name makes valueOf
        // throw.
        UUID playerUUID = UUID.fromString(doc.getString("playerUUID"));
        TicketType type = doc.containsKey("type") ? 
            TicketType.valueOf(doc.getString("type")) : 
            TicketType.REPORT;
        
        Ticket ticket = new Ticket(playerUUID, type);
        ticket.setTicketId(UUID.fromString(doc.getString("ticketId")));
        ticket.setMessages(doc.getList("messages", String.class));
        
        // The optional fields are copied only when their keys exist, so the Ticket keeps its own
        // defaults otherwise.
        if (doc.containsKey("topicId")) {
            ticket.setTopicId(doc.getInteger("topicId"));
        }
        if (doc.containsKey("moderatorName")) {
            ticket.setAssignedModName(doc.getString("moderatorName"));
        }
        if (doc.containsKey("closedAt")) {
            ticket.setClosedAt(doc.getDate("closedAt"));
        }
        return ticket;
    }

    public void saveTicket(Ticket ticket) {
        try {
            Document doc = ticketToDocument(ticket);
            // Создаем или обновляем запись
            Document query = new Document("ticketId", ticket.getTicketId().toString());
            // The stored document is replaced as a whole, so a ticket closed earlier loses its
            // moderatorName and closedAt when saved here.
            ticketsCollection.replaceOne(query, doc, new ReplaceOptions().upsert(true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
