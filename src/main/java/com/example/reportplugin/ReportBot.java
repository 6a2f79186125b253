/*
 * Connects the Minecraft ticket system to a moderator forum group over Telegram long polling.
 * onUpdateReceived routes incoming updates: private slash commands go to AdminCommands for
 * configured admins, text in the moderator group goes to handleModeratorMessage, and button
 * presses go to handleCallbackQuery, which uses a take_/close_/leave_ prefix to choose a handler.
 * Player text comes in through handleNewMessage. The first message opens a forum topic, and the
 * topic id stored on the Ticket later links moderator replies back to that player. Ticket objects
 * from plugin.getTicketManager() are read and changed both during update handling and inside
 * Bukkit scheduler tasks.
 */
package com.example.reportplugin;

import com.example.reportplugin.commands.AdminCommands;
import com.example.reportplugin.database.MongoDBManager;
import com.example.reportplugin.gui.TicketChatGUI;
import com.example.reportplugin.ticket.Ticket;
import com.example.reportplugin.ticket.TicketStatus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.telegram.telegrambots.bots.DefaultBotOptions;
import org.telegram.telegrambots.bots.TelegramLongPollingBot;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;

public class ReportBot extends TelegramLongPollingBot {
    private final ReportPlugin plugin;
    /**
     * Kept because createForumTopic and deleteForumTopic build raw HTTP URLs themselves instead of
     * going through the library's execute.
     */
    private final String token;
    /**
     * Base address without the "/bot" suffix; the library options and the raw requests both append
     * it, so both reach the same server.
     */
    private final String apiUrl;
    /**
     * Kept as a string: incoming chat ids are compared against it as text, and every outgoing
     * message uses it as the chat id.
     */
    private final String moderatorGroupId;
    /**
     * Read from the "admins" config list; only these user ids may run private slash commands.
     */
    private final List<Long> adminIds;
    private final AdminCommands adminCommands;
    private final MongoDBManager mongoDBManager;

    public ReportBot(ReportPlugin plugin, String token, String moderatorGroupId) {
        // botOptions is static because it must run as a super argument, before any instance field
        // is assigned.
        super(botOptions(plugin.getConfig().getString("bot.api_url")), token);
        this.token = token;
        this.apiUrl = plugin.getConfig().getString("bot.api_url");
        this.moderatorGroupId = moderatorGroupId;
        this.plugin = plugin;
        this.mongoDBManager = plugin.getMongoDBManager();
        this.adminIds = plugin.getConfig().getLongList("admins");
        adminCommands = new AdminCommands(this, mongoDBManager);
    }

    /**
     * The library puts the token right after this base, giving apiUrl + "/bot" + token, the same
     * form the raw requests below build by hand.
     */
    private static DefaultBotOptions botOptions(String apiUrl) {
        DefaultBotOptions options = new DefaultBotOptions();
        options.setBaseUrl(apiUrl + "/bot");
        return options;
    }

    /**
     * contains compares with Long.equals, so a boxed id from a Telegram user matches a configured
     * id of the same value.
     */
    private boolean isAdmin(Long userId) {
        return adminIds.contains(userId);
    }

    @Override
    public void onUpdateReceived(Update update) {
        // Every exception is printed and swallowed so that one bad update cannot break the polling
        // loop.
        try {
            if (update.hasMessage() && update.getMessage().hasText()) {
                Message message = update.getMessage();
                String text = message.getText();

                // Проверяем, это ли приватный чат и является ли пользователь администратором
                if (message.getChat().getType().equals("private") && text.startsWith("/")) {
                    Long userId = message.getFrom().getId();
                    // Both branches return, so a slash command in a private chat never reaches the
                    // moderator-group handling below.
                    if (isAdmin(userId)) {
                        adminCommands.handleAdminCommand(message);
                        return;
                    } else {
                        SendMessage response = new SendMessage();
                        response.setChatId(message.getChatId());
                        response.setText("❌ У вас нет прав для использования этой команды.");
                        execute(response);
                        return;
                    }
                }

                // Обработка сообщений в группе модераторов
                if (message.getChatId().toString().equals(moderatorGroupId)) {
                    handleModeratorMessage(message);
                }
            } else if (update.hasCallbackQuery()) {
                handleCallbackQuery(update.getCallbackQuery());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Relays text only when it is posted inside a topic linked to a ticket and the sender is that
     * ticket's assigned moderator. All other group messages are dropped without a reply.
     */
    private void handleModeratorMessage(Message message) {
        Integer threadId = message.getMessageThreadId();
        if (threadId != null) {
            Ticket ticket = plugin.getTicketManager().getTicketByTopicId(threadId);
            if (ticket != null) {
                // Uses the username, or the numeric id when there is none. handleCallbackQuery
                // uses the same fallback, so the name saved on take matches the name seen here.
                String modName = Objects.toString(message.getFrom().getUserName(), message.getFrom().getId().toString());
                String text = message.getText();

                // Texts that begin with the markers the bot uses for its own status notices are
                // not forwarded to the player.
                if (text.startsWith("✅") || text.startsWith("🔒") || text.startsWith("↩️") || text.startsWith("🆕")) {
                    return;
                }

                // Messages from other moderators, or in a ticket nobody has taken, are not
                // relayed.
                if (ticket.getAssignedModName() != null && modName.equals(ticket.getAssignedModName())) {
                    sendModeratorMessage(modName, text, ticket);
                }
            }
        }
    }

    /**
     * Callback data has the form prefix plus ticket UUID. The substring lengths match the
     * prefixes: "take_" is 5 characters, "close_" and "leave_" are 6. A malformed UUID throws
     * IllegalArgumentException, which onUpdateReceived catches. Any other prefix is ignored.
     */
    private void handleCallbackQuery(CallbackQuery callbackQuery) {
        String callbackData = callbackQuery.getData();
        String modName = Objects.toString(callbackQuery.getFrom().getUserName(), callbackQuery.getFrom().getId().toString());

        if (callbackData.startsWith("take_")) {
            String ticketId = callbackData.substring(5);
            handleTakeTicket(UUID.fromString(ticketId), modName);
        } else if (callbackData.startsWith("close_")) {
            String ticketId = callbackData.substring(6);
            handleCloseTicket(UUID.fromString(ticketId), modName);
        } else if (callbackData.startsWith("leave_")) {
            String ticketId = callbackData.substring(6);
            handleLeaveTicket(UUID.fromString(ticketId), modName);
        }
    }

    /**
     * Does nothing for unknown or already closed tickets, so a repeated press of the close button
     * does not save the ticket twice or count it twice in stats.
     */
    private void handleCloseTicket(UUID ticketId, String modName) {
        try {
            Ticket ticket = plugin.getTicketManager().getTicket(ticketId);
            if (ticket != null && ticket.getStatus() != TicketStatus.CLOSED) {
                plugin.getTicketManager().closeTicket(modName, ticket);

                // Сохраняем закрытый тикет в MongoDB
                mongoDBManager.saveClosedTicket(ticket, modName);
                // The resolved count goes to whoever pressed close, not to the assigned moderator.
                plugin.getStatsManager().incrementModeratorResolved(modName);

                SendMessage message = new SendMessage();
                message.setChatId(moderatorGroupId);
                message.setMessageThreadId(ticket.getTopicId());
                message.setText("🔒 Тикет закрыт модератором " + modName);
                execute(message);

                // No thread id is set, so this notice lands in the group's general chat rather
                // than the ticket topic.
                SendMessage mainTopicMessage = new SendMessage();
                mainTopicMessage.setChatId(moderatorGroupId);
                mainTopicMessage.setText("🔒 Модератор " + modName + " закрыл тикет игрока "
                        + Bukkit.getOfflinePlayer(ticket.getPlayerUUID()).getName() + " (ID: " + ticket.getTicketId().toString().substring(0, 8) + ")");
                execute(mainTopicMessage);

                // Waits 100 ticks, about five seconds at 20 ticks per second, and then
                // deleteForumTopic schedules its own async task for the HTTP call.
                Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                    deleteForumTopic(ticket.getTopicId());
                }, 100L);

                // Offline players get no notice; the close is recorded either way.
                Player player = Bukkit.getPlayer(ticket.getPlayerUUID());
                if (player != null && player.isOnline()) {
                    player.sendMessage("§6[Тикет] §fВаш тикет был закрыт модератором §e" + modName);
                    player.sendMessage("§6[Тикет] §fЕсли у вас остались вопросы, создайте новый тикет");
                }
            }
        } catch (TelegramApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only an unassigned ticket can be taken, so the first press wins and later presses do
     * nothing. Status and assignee change before any message is sent, so a send failure still
     * leaves the ticket taken.
     */
    private void handleTakeTicket(UUID ticketId, String modName) {
        try {
            Ticket ticket = plugin.getTicketManager().getTicket(ticketId);
            if (ticket != null && ticket.getAssignedModName() == null) {
                ticket.setStatus(TicketStatus.IN_PROGRESS);
                ticket.setAssignedModName(modName);

                SendMessage message = new SendMessage();
                message.setChatId(moderatorGroupId);
                message.setMessageThreadId(ticket.getTopicId());
                message.setText("✅ Модератор " + modName + " взял тикет");
                execute(message);

                SendMessage mainTopicMessage = new SendMessage();
                mainTopicMessage.setChatId(moderatorGroupId);
                mainTopicMessage.setText("✅ Модератор " + modName + " взял тикет игрока "
                        + Bukkit.getOfflinePlayer(ticket.getPlayerUUID()).getName() + " (ID: " + ticket.getTicketId().toString().substring(0, 8) + ")");
                execute(mainTopicMessage);

                // A single row holding close and leave buttons whose callback data carries the
                // ticket UUID, which handleCallbackQuery parses back.
                InlineKeyboardMarkup markup = new InlineKeyboardMarkup();
                List<List<InlineKeyboardButton>> keyboard = new ArrayList<>();
                List<InlineKeyboardButton> row = new ArrayList<>();

                InlineKeyboardButton closeButton = new InlineKeyboardButton();
                closeButton.setText("Закрыть тикет");
                closeButton.setCallbackData("close_" + ticketId.toString());
                row.add(closeButton);

                InlineKeyboardButton leaveButton = new InlineKeyboardButton();
                leaveButton.setText("Покинуть тикет");
                leaveButton.setCallbackData("leave_" + ticketId.toString());
                row.add(leaveButton);

                keyboard.add(row);
                markup.setKeyboard(keyboard);

                SendMessage controlMessage = new SendMessage();
                controlMessage.setChatId(moderatorGroupId);
                controlMessage.setMessageThreadId(ticket.getTopicId());
                controlMessage.setText("Управление тикетом:");
                controlMessage.setReplyMarkup(markup);
                execute(controlMessage);

                Player player = Bukkit.getPlayer(ticket.getPlayerUUID());
                if (player != null && player.isOnline()) {
                    player.sendMessage("§6[Тикет] §fМодератор §e" + modName + " §fвзял ваш тикет в работу");
                    player.sendMessage("§6[Тикет] §fЧтобы ответить модератору, откройте /report и напишите новое сообщение");
                    // Открываем чат для игрока, если окно уже открыто
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (player.getOpenInventory() != null && player.getOpenInventory().getTopInventory().getHolder() instanceof TicketChatGUI) {
                            plugin.getTicketChatGUI().openChat(player, ticket);
                        }
                    });
                }
            }
        } catch (TelegramApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the assigned moderator can leave. The assignee is cleared but the status stays
     * IN_PROGRESS, and because handleTakeTicket checks only the assignee, another moderator can
     * take the ticket again.
     */
    private void handleLeaveTicket(UUID ticketId, String modName) {
        try {
            Ticket ticket = plugin.getTicketManager().getTicket(ticketId);
            if (ticket != null && modName.equals(ticket.getAssignedModName())) {
                ticket.setAssignedModName(null);

                SendMessage message = new SendMessage();
                message.setChatId(moderatorGroupId);
                message.setMessageThreadId(ticket.getTopicId());
                message.setText("↩️ Модератор " + modName + " покинул тикет");
                execute(message);
            }
        } catch (TelegramApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * The message is added to ticket history and counted in stats even when the player is offline
     * and sees nothing.
     */
    private void sendModeratorMessage(String modName, String text, Ticket ticket) {
        try {
            Player player = Bukkit.getPlayer(ticket.getPlayerUUID());
            if (player != null && player.isOnline()) {
                player.sendMessage("§6[Модератор] §f" + text);
            }

            ticket.addMessage("Модератор " + modName + ": " + text);
            plugin.getStatsManager().incrementModeratorMessages(modName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for player text. It does nothing without an active, non-closed ticket, and it
     * adds the text to history before sending it anywhere.
     */
    public void handleNewMessage(Player player, String message) {
        try {
            UUID playerUUID = player.getUniqueId();
            Ticket ticket = plugin.getTicketManager().getActiveTicket(playerUUID);
            if (ticket != null && ticket.getStatus() != TicketStatus.CLOSED) {
                ticket.addMessage("Игрок " + player.getName() + ": " + message);
                // A null topic id means no topic exists yet. This message is then carried by
                // createForumTopic instead of being posted to a thread.
                if (ticket.getTopicId() == null) {
                    createForumTopic(ticket, player.getName(), message);
                } else {
                    SendMessage playerMessage = new SendMessage();
                    playerMessage.setChatId(moderatorGroupId);
                    playerMessage.setMessageThreadId(ticket.getTopicId());
                    playerMessage.setText("👤 " + player.getName() + ": " + message);
                    execute(playerMessage);
                }
                // Sent as soon as the send is started or scheduled; with a new topic, delivery
                // happens later on an async task.
                player.sendMessage("§6[Тикет] §fВаше сообщение отправлено, чтобы посмотреть статус, введите /report снова");
            }
        } catch (TelegramApiException e) {
            e.printStackTrace();
            plugin.getLogger().warning("Failed to handle new message: " + e.getMessage());
            player.sendMessage("§6[Тикет] §cПроизошла ошибка при отправке сообщения");
        }
    }

    /**
     * Runs asynchronously and POSTs form-encoded chat_id and name to createForumTopic. It then
     * finds message_thread_id by searching the response text. For a body containing
     * "message_thread_id":42,"name":... the value is cut from after the colon to the next comma
     * (or to "}" if there is none), giving "42" and then 42. If the field is missing nothing more
     * happens and the ticket keeps a null topic id. An error status makes getInputStream throw,
     * and that exception is logged.
     */
    private void createForumTopic(Ticket ticket, String playerName, String message) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(apiUrl + "/bot" + token + "/createForumTopic").openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                con.setDoOutput(true);

                String chatId = URLEncoder.encode(moderatorGroupId, StandardCharsets.UTF_8);
                // The topic title is "🆕 player - type". URL-encoding keeps the emoji and spaces
                // intact in the form body.
                String name = URLEncoder.encode("🆕 " + playerName + " - " + ticket.getType().toString(), StandardCharsets.UTF_8);
                String params = String.format("chat_id=%s&name=%s", chatId, name);

                try (OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8)) {
                    wr.write(params);
                    wr.flush();
                }

                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                    String jsonResponse = response.toString();
                    int threadIdIndex = jsonResponse.indexOf("\"message_thread_id\":");
                    if (threadIdIndex != -1) {
                        int startIndex = threadIdIndex + "\"message_thread_id\":".length();
                        int endIndex = jsonResponse.indexOf(",", startIndex);
                        if (endIndex == -1) {
                            endIndex = jsonResponse.indexOf("}", startIndex);
                        }
                        String threadIdStr = jsonResponse.substring(startIndex, endIndex).trim();
                        int threadId = Integer.parseInt(threadIdStr);
                        // Stored before the first message is sent, so replies posted in the new
                        // topic can already be matched to this ticket.
                        ticket.setTopicId(threadId);

                        SendMessage firstMessage = new SendMessage();
                        firstMessage.setChatId(moderatorGroupId);
                        firstMessage.setMessageThreadId(threadId);
                        // Repeats the player's opening text under a take button, because the
                        // message was not posted anywhere else.
                        firstMessage.setText("👤 " + playerName + ": " + message + "\n\nЧтобы взять тикет в работу, нажмите кнопку ниже:");

                        InlineKeyboardMarkup markup = new InlineKeyboardMarkup();
                        List<List<InlineKeyboardButton>> keyboard = new ArrayList<>();
                        List<InlineKeyboardButton> row = new ArrayList<>();

                        InlineKeyboardButton takeButton = new InlineKeyboardButton();
                        takeButton.setText("Взять тикет");
                        // Carries the full ticket UUID so handleTakeTicket can look the ticket up
                        // after parsing.
                        takeButton.setCallbackData("take_" + ticket.getTicketId().toString());
                        row.add(takeButton);

                        keyboard.add(row);
                        markup.setKeyboard(keyboard);
                        firstMessage.setReplyMarkup(markup);

                        execute(firstMessage);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                plugin.getLogger().warning("Failed to create forum topic: " + e.getMessage());
            }
        });
    }

    /**
     * Sends a form-encoded deleteForumTopic request on an async task. Only a 400 response has its
     * error body read and logged; other status codes are not checked.
     */
    private void deleteForumTopic(Integer topicId) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(apiUrl + "/bot" + token + "/deleteForumTopic").openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                con.setDoOutput(true);

                String chatId = URLEncoder.encode(moderatorGroupId, StandardCharsets.UTF_8);
                String messageThreadId = URLEncoder.encode(String.valueOf(topicId), StandardCharsets.UTF_8);
                String params = String.format("chat_id=%s&message_thread_id=%s", chatId, messageThreadId);

                try (OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8)) {
                    wr.write(params);
                    wr.flush();
                }

                // Reading the response code also completes the request, so the deletion is sent
                // even though no success body is read.
                int responseCode = con.getResponseCode();
                if (responseCode == 400) {
                    try (BufferedReader er = new BufferedReader(
                            new InputStreamReader(con.getErrorStream(), StandardCharsets.UTF_8))) {
                        StringBuilder errorResponse = new StringBuilder();
                        String line;
                        while ((line = er.readLine()) != null) {
                            errorResponse.append(line);
                        }
                        plugin.getLogger().warning("Failed to delete forum topic: " + errorResponse);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                plugin.getLogger().warning("Failed to delete forum topic: " + e.getMessage());
            }
        });
    }

    /**
     * Lets other components, such as AdminCommands, target the same moderator group.
     */
    public String getModeratorGroupId() {
        return moderatorGroupId;
    }

    @Override
    public String getBotUsername() {
        // A fixed name is returned here.
        return "ReportPlugin Bot";
    }
}
