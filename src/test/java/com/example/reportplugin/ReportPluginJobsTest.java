/*
 * Drives the plug-in end to end by typing console lines into one shared server. Players join, open
 * /report, click slots and chat. Telegram users send messages or press buttons, and the tests wait
 * for the calls the bot makes to the Telegram server or for texts the players receive. Every test
 * reuses the same server, plugin and MongoDB, so each one uses its own player and moderator names
 * to keep tickets and stats apart. Telegram user 7 plays the moderator who takes tickets, 8 stands
 * for an unrelated moderator, and 42 is the admin from the written config.
 */
package com.example.reportplugin;

import static com.example.reportplugin.TestServer.GROUP;
import static com.example.reportplugin.TestServer.await;
import static com.example.reportplugin.TestServer.awaitCall;
import static com.example.reportplugin.TestServer.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.reportplugin.stats.StatsManager;
import com.example.reportplugin.ticket.Ticket;
import com.example.reportplugin.ticket.TicketStatus;
import com.example.reportplugin.ticket.TicketType;
import com.example.standin.ConsoleServer;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 2-10, 12 and 13 of shared/JOBS.md, typed into the console server.
 */
class ReportPluginJobsTest {
    /**
     * One server folder for the class, since the server started in start serves all tests.
     */
    @TempDir
    static Path dir;
    static ConsoleServer server;
    static ReportPlugin plugin;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start(dir, true);
        plugin = (ReportPlugin) server.getPlugin();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Joining an unknown name creates the player, and joining again only marks them online. The
     * returned Player is the same object the server keeps.
     */
    private static Player join(String name) throws Exception {
        server.handle("join " + name);
        return server.player(name);
    }

    /**
     * Drops formatting, so titles compare as plain strings such as "Тикет #1a2b3c4d (Страница 1)".
     */
    private static String title(InventoryView view) {
        return PlainTextComponentSerializer.plainText().serialize(view.title());
    }

    /**
     * Matches on a substring, so colour codes around the searched text do not matter.
     */
    private static boolean received(Player player, String part) {
        return player.getReceived().stream().anyMatch(message -> message.contains(part));
    }

    /**
     * Matches a Telegram call whose text starts with start and that went to this ticket's forum
     * topic. The topic id is unboxed for the comparison, so the ticket must already have one.
     */
    private static Predicate<ObjectNode> inTopic(Ticket ticket, String start) {
        return text(start).and(call -> call.path("message_thread_id").asInt() == ticket.getTopicId());
    }

    /**
     * Slot 3 of the type menu opens a REPORT and slot 5 a QUESTION. The chat line becomes the
     * ticket's first message. The wait on getTopicId comes first because inTopic unboxes the topic
     * id and would fail while it is still null.
     */
    private static Ticket openTicket(String name, int slot, String message) throws Exception {
        join(name);
        server.handle(name + " /report");
        server.handle(name + " click " + slot);
        server.handle(name + " chat " + message);
        Ticket ticket = plugin.getTicketManager().getActiveTicket(server.player(name).getUniqueId());
        await(() -> ticket.getTopicId() != null);
        awaitCall(server, inTopic(ticket, "👤 " + name + ": " + message));
        return ticket;
    }

    /**
     * User 7 presses the take button under the first message. The control message in the topic
     * shows that the take went through before the test goes on.
     */
    private static Ticket takenTicket(String name, String moderator) throws Exception {
        Ticket ticket = openTicket(name, 3, "Помогите");
        server.handle("tg press 7 " + moderator + " take_" + ticket.getTicketId());
        awaitCall(server, inTopic(ticket, "Управление тикетом:"));
        return ticket;
    }

    /**
     * Slot 3 of the type menu holds a writable book. A /report typed with no player name is sent
     * by the console and must get the players-only reply.
     */
    @Test
    void typeMenuForPlayersOnly() throws Exception {
        Player player = join("Alex");
        server.handle("Alex /report");
        assertEquals("Выберите тип обращения", title(player.getOpenInventory()));
        assertEquals(Material.WRITABLE_BOOK, player.getOpenInventory().getTopInventory().getItem(3).getType());

        server.handle("/report");
        assertTrue(server.getConsoleReceived().contains("§cЭта команда только для игроков!"));
    }

    /**
     * Clicking slot 5 starts a QUESTION ticket, closes the menu and asks for a chat message.
     * Carl's ticket is created directly while his menu is still open, so his click must open that
     * ticket's chat instead of making a second ticket.
     */
    @Test
    void menuClickOpensTicketOrTheOpenOnesChat() throws Exception {
        Player player = join("Bob");
        server.handle("Bob /report");
        server.handle("Bob click 5");
        Ticket ticket = plugin.getTicketManager().getActiveTicket(player.getUniqueId());
        assertEquals(TicketType.QUESTION, ticket.getType());
        assertNull(player.getOpenInventory());
        assertTrue(received(player, "Напишите ваше сообщение в чат"));

        // A menu still open while a ticket is open: the click opens that ticket's chat
        Player other = join("Carl");
        server.handle("Carl /report");
        Ticket open = plugin.getTicketManager().createTicket(other.getUniqueId(), TicketType.QUESTION);
        server.handle("Carl click 3");
        assertTrue(title(other.getOpenInventory()).startsWith("Тикет #" + open.getTicketId().toString().substring(0, 8)));
        assertEquals(open, plugin.getTicketManager().getActiveTicket(other.getUniqueId()));
    }

    /**
     * The topic is named after the player and type, and the first message carries a take button
     * whose callback is take_ plus the ticket id. Dave receives nothing, because the server
     * broadcasts a chat line only when the plug-in left the chat event uncancelled. The second
     * message goes through the chat window's send slot 49. Both are stored with the "Игрок Eve: "
     * prefix.
     */
    @Test
    void playerMessagesReachTheTicketTopic() throws Exception {
        Player bystander = join("Dave");
        Ticket ticket = openTicket("Eve", 3, "Меня ограбили");
        Player player = server.player("Eve");
        awaitCall(server, call -> call.path("name").asText().equals("🆕 Eve - REPORT"));
        ObjectNode first = awaitCall(server, inTopic(ticket, "👤 Eve: Меня ограбили"));
        assertEquals("take_" + ticket.getTicketId(), first.at("/reply_markup/inline_keyboard/0/0/callback_data").asText());
        assertTrue(received(player, "Ваше сообщение отправлено"));
        assertTrue(bystander.getReceived().isEmpty(), "the chat message is not broadcast");

        server.handle("Eve /report");
        server.handle("Eve click 49");
        server.handle("Eve chat Это был Dave");
        awaitCall(server, inTopic(ticket, "👤 Eve: Это был Dave"));
        assertEquals(List.of("Игрок Eve: Меня ограбили", "Игрок Eve: Это был Dave"), ticket.getMessages());
    }

    @Test
    void chatWindowPagesAndButtons() throws Exception {
        Ticket ticket = openTicket("Fay", 5, "сообщение 1");
        // Eleven more messages give 12, so at 10 a page there are two pages: messages 1 to 10 in
        // slots 0 to 9, then 11 and 12 in slots 0 and 1.
        for (int i = 2; i <= 12; i++) {
            ticket.addMessage("сообщение " + i);
        }
        Player player = server.player("Fay");
        String prefix = "Тикет #" + ticket.getTicketId().toString().substring(0, 8);

        server.handle("Fay /report");
        Inventory page = player.getOpenInventory().getTopInventory();
        assertEquals(prefix + " (Страница 1)", title(player.getOpenInventory()));
        // Slot 10 is past the ten message slots, and slot 48, the back button, is absent on the
        // first page.
        assertNull(page.getItem(10));
        assertNull(page.getItem(48));

        // Slot 50 is forward, 48 back and 45 close. Page 2 holds only two messages, so slot 2 is
        // empty.
        server.handle("Fay click 50");
        assertEquals(prefix + " (Страница 2)", title(player.getOpenInventory()));
        assertNull(player.getOpenInventory().getTopInventory().getItem(2));

        server.handle("Fay click 48");
        assertEquals(prefix + " (Страница 1)", title(player.getOpenInventory()));
        server.handle("Fay click 45");
        assertNull(player.getOpenInventory());

        server.handle("Fay /report view");
        // Send slot 49 closes the window and waits for the next chat line, so no inventory stays
        // open.
        server.handle("Fay click 49");
        assertNull(player.getOpenInventory());

        Player without = join("Gus");
        server.handle("Gus /report view");
        // A player without a ticket gets exactly one line, the error, and nothing else.
        assertEquals(List.of("§cУ вас нет активных обращений!"), without.getReceived());
    }

    /**
     * The chat window Hal had open is captured first. Taking the ticket must leave it replaced or
     * closed, and the player is told asynchronously, hence the waits. The notice appears once in
     * the topic and once more under a text match that ignores the topic.
     */
    @Test
    void moderatorTakesTicket() throws Exception {
        Ticket ticket = openTicket("Hal", 3, "Помогите");
        Player player = server.player("Hal");
        server.handle("Hal /report");
        InventoryView chat = player.getOpenInventory();

        server.handle("tg press 7 mod_take take_" + ticket.getTicketId());
        ObjectNode control = awaitCall(server, inTopic(ticket, "Управление тикетом:"));
        assertEquals(TicketStatus.IN_PROGRESS, ticket.getStatus());
        assertEquals("mod_take", ticket.getAssignedModName());
        assertEquals("leave_" + ticket.getTicketId(), control.at("/reply_markup/inline_keyboard/0/1/callback_data").asText());
        awaitCall(server, inTopic(ticket, "✅ Модератор mod_take взял тикет"));
        awaitCall(server, text("✅ Модератор mod_take взял тикет игрока Hal"));
        await(() -> received(player, "Модератор §emod_take §fвзял ваш тикет в работу"));
        await(() -> player.getOpenInventory() != chat);
    }

    /**
     * User 8 writes in the topic before the assigned user 7. Only user 7's reply reaches the
     * player, and only it is stored, so the message list holds just two entries.
     */
    @Test
    void onlyTheAssignedModeratorAnswers() throws Exception {
        Ticket ticket = takenTicket("Ivy", "mod_reply");
        Player player = server.player("Ivy");
        server.handle("tg msg " + GROUP + " " + ticket.getTopicId() + " 8 mod_other Не мой тикет");
        server.handle("tg msg " + GROUP + " " + ticket.getTopicId() + " 7 mod_reply Чем помочь?");

        await(() -> received(player, "§6[Модератор] §fЧем помочь?"));
        assertEquals(List.of("Игрок Ivy: Помогите", "Модератор mod_reply: Чем помочь?"), ticket.getMessages());
        // Job 12: the reply is counted in stats.yml, read back through a fresh load
        await(() -> new StatsManager(plugin).getModeratorStats("mod_reply").getTotalMessages() == 1);
    }

    /**
     * User 8 presses leave on a ticket held by user 7. No leave notice for mod_other may appear,
     * and only the real holder's press frees the ticket. After that, user 9 with "-" as username
     * can take it, answer and leave, and the notice names 9.
     */
    @Test
    void moderatorLeavesTicket() throws Exception {
        Ticket ticket = takenTicket("Jay", "mod_leave");
        server.handle("tg press 8 mod_other leave_" + ticket.getTicketId());
        server.handle("tg press 7 mod_leave leave_" + ticket.getTicketId());
        awaitCall(server, inTopic(ticket, "↩️ Модератор mod_leave покинул тикет"));
        assertNull(ticket.getAssignedModName());
        assertTrue(server.getTelegram().getCalls().stream().noneMatch(text("↩️ Модератор mod_other")));

        // A moderator without a username goes by the user id
        server.handle("tg press 9 - take_" + ticket.getTicketId());
        server.handle("tg msg " + GROUP + " " + ticket.getTopicId() + " 9 - Ответ");
        await(() -> received(server.player("Jay"), "§6[Модератор] §fОтвет"));
        server.handle("tg press 9 - leave_" + ticket.getTicketId());
        awaitCall(server, inTopic(ticket, "↩️ Модератор 9 покинул тикет"));
    }

    /**
     * Closing must mark the ticket CLOSED, count one resolved ticket in freshly loaded stats and
     * store the moderator in MongoDB. It must also tell the player and clear the active ticket, so
     * /report shows the type menu again. The ticket's forum topic is deleted last, which is why
     * that call is awaited.
     */
    @Test
    void moderatorClosesTicket() throws Exception {
        Ticket ticket = takenTicket("Kim", "mod_close");
        Player player = server.player("Kim");
        server.handle("tg press 7 mod_close close_" + ticket.getTicketId());

        awaitCall(server, inTopic(ticket, "🔒 Тикет закрыт модератором mod_close"));
        awaitCall(server, text("🔒 Модератор mod_close закрыл тикет игрока Kim"));
        assertEquals(TicketStatus.CLOSED, ticket.getStatus());
        assertEquals(1, new StatsManager(plugin).getModeratorStats("mod_close").getResolvedTickets());
        assertEquals("mod_close", plugin.getMongoDBManager().getTicketById(ticket.getTicketId().toString()).getAssignedModName());
        await(() -> received(player, "Ваш тикет был закрыт модератором §emod_close"));
        assertFalse(plugin.getTicketManager().hasActiveTicket(player.getUniqueId()));
        server.handle("Kim /report");
        assertEquals("Выберите тип обращения", title(player.getOpenInventory()));
        awaitCall(server, call -> call.path("method").asText().equals("deleteForumTopic")
                && call.path("message_thread_id").asInt() == ticket.getTopicId());
    }

    /** The bot's answer to a private message. */
    private static String privateMessage(long user, String text) throws Exception {
        // Only calls addressed to this user's chat count, and the count before sending marks where
        // the new answer starts.
        Predicate<ObjectNode> toUser = call -> call.path("chat_id").asText().equals(String.valueOf(user));
        long before = server.getTelegram().getCalls().stream().filter(toUser).count();
        // The "-" topic means no thread, so this reads as a private chat, from the same user id
        // with the username user plus the id.
        server.handle("tg msg " + user + " - " + user + " user" + user + " " + text);
        await(() -> server.getTelegram().getCalls().stream().filter(toUser).count() > before);
        return server.getTelegram().getCalls().stream().filter(toUser).skip(before).findFirst().orElseThrow().path("text").asText();
    }

    /**
     * The closed ticket gives the admin commands real data: the moderator's ticket list, the
     * history with its stored message and one closed ticket in both stats commands. User 42 is the
     * admin in the written config, so user 99 must be refused.
     */
    @Test
    void adminCommandsInPrivateChat() throws Exception {
        Ticket ticket = takenTicket("Lea", "mod_admin");
        server.handle("tg press 7 mod_admin close_" + ticket.getTicketId());
        awaitCall(server, inTopic(ticket, "🔒 Тикет закрыт"));
        String id = ticket.getTicketId().toString();

        assertTrue(privateMessage(42, "/help").startsWith("Доступные команды:"));
        assertTrue(privateMessage(42, "/modtickets mod_admin").contains("🎫 ID: " + id));
        assertTrue(privateMessage(42, "/ticket " + id).contains("Игрок Lea: Помогите"));
        assertTrue(privateMessage(42, "/stats").contains("👤 mod_admin: 1 тикетов"));
        assertTrue(privateMessage(42, "/statsmod mod_admin").endsWith("Всего закрыто тикетов: 1"));

        assertEquals("❌ Укажите ID тикета", privateMessage(42, "/ticket"));
        assertTrue(privateMessage(42, "/unknown").startsWith("❌ Неизвестная команда"));
        assertTrue(privateMessage(99, "/help").startsWith("❌ У вас нет прав"));
    }

    /**
     * After quit, the server finds no online player for that UUID, so only the first notice is
     * received.
     */
    @Test
    void notifyPlayerReachesOnlyOnlinePlayers() throws Exception {
        Player player = join("Max");
        plugin.notifyPlayer(player.getUniqueId(), "раз");
        server.handle("quit Max");
        plugin.notifyPlayer(player.getUniqueId(), "два");
        assertEquals(List.of("раз"), player.getReceived());
    }
}
