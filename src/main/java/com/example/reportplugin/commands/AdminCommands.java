/*
 * Dispatches Telegram text commands to handlers that query the database manager and reply in the
 * same chat through the bot. handleAdminCommand splits the text into a lowercased command word and
 * arguments, looks the word up in a fixed table and runs the matching handler; each handler checks
 * its own arguments and builds one reply string. Every reply goes through sendMessage, and only
 * the dispatcher catches its TelegramApiException, after which it tries to send a generic error
 * reply.
 */
package com.example.reportplugin.commands;

import com.example.reportplugin.ReportBot;
import com.example.reportplugin.database.MongoDBManager;
import com.example.reportplugin.ticket.Ticket;

import java.util.List;
import java.util.Map;

import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;

public class AdminCommands {
    private final MongoDBManager mongoDBManager;
    private final ReportBot bot;

    /**
     * An immutable table whose keys are all lowercase, matching the lowercasing in
     * handleAdminCommand; a new command needs an entry here.
     */
    private final Map<String, CommandHandler> commands = Map.of(
            "/help", this::handleHelpCommand,
            "/modtickets", this::handleModTicketsCommand,
            "/ticket", this::handleTicketCommand,
            "/stats", this::handleStatsCommand,
            "/statsmod", this::handleStatsModCommand
    );

    public AdminCommands(ReportBot bot, MongoDBManager mongoDBManager) {
        this.mongoDBManager = mongoDBManager;
        this.bot = bot;
    }

    /**
     * Matches the handler methods' signature so they can be stored as method references that may
     * throw TelegramApiException.
     */
    @FunctionalInterface
    private interface CommandHandler {
        void handle(Message message, String[] args) throws TelegramApiException;
    }

    public void handleAdminCommand(Message message) {
        String text = message.getText();
        if (text == null || text.isEmpty()) return;

        // Splitting on runs of whitespace turns '/TICKET  abc' into command '/ticket' and args
        // ['abc']. Leading whitespace gives an empty first part, which matches no command.
        String[] parts = text.split("\\s+");
        String command = parts[0].toLowerCase();
        // A bare command gives a zero-length args array, never null, so handlers only check its
        // length.
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);

        CommandHandler handler = commands.get(command);
        if (handler != null) {
            try {
                handler.handle(message, args);
            } catch (TelegramApiException e) {
                e.printStackTrace();
                // A failure to report the error is itself only printed, so the dispatcher never
                // passes a TelegramApiException on to its caller.
                try {
                    sendMessage(message.getChatId(), "❌ Произошла ошибка при выполнении команды");
                } catch (TelegramApiException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            try {
                sendMessage(message.getChatId(), "❌ Неизвестная команда. Используйте /help для списка команд.");
            } catch (TelegramApiException e) {
                e.printStackTrace();
            }
        }
    }

    private void handleHelpCommand(Message message, String[] args) throws TelegramApiException {
        String helpText = """
            Доступные команды:
            /modtickets [ник] - показать закрытые тикеты модератора
            /ticket [id] - показать сообщения конкретного тикета
            /stats - общая статистика по закрытым тикетам
            /statsmod [ник] - статистика закрытых тикетов модератора
            """;
        sendMessage(message.getChatId(), helpText);
    }

    private void handleModTicketsCommand(Message message, String[] args) throws TelegramApiException {
        if (args.length < 1) {
            sendMessage(message.getChatId(), "❌ Укажите ник модератора");
            return;
        }
        // Any arguments after the nickname are ignored.
        handleModTicketsCommand(args[0], message.getChatId());
    }

    private void handleModTicketsCommand(String modName, Long chatId) throws TelegramApiException {
        // The reply texts describe the 7 passed here as the last 7 days; an empty result gets its
        // own reply instead of a bare header.
        List<Ticket> tickets = mongoDBManager.getClosedTicketsByModerator(modName, 7);
        if (tickets.isEmpty()) {
            sendMessage(chatId, "❌ Тикетов не найдено для модератора " + modName + " за последние 7 дней");
            return;
        }

        StringBuilder response = new StringBuilder("📊 Тикеты модератора " + modName + " за последние 7 дней:\n\n");
        for (Ticket ticket : tickets) {
            response.append("🎫 ID: ").append(ticket.getTicketId()).append("\n")
                    .append("👤 Игрок: ").append(ticket.getPlayerName()).append("\n")
                    .append("📅 Дата: ").append(ticket.getClosedAt()).append("\n")
                    .append("🔧 Модератор: ").append(ticket.getAssignedModName()).append("\n\n");
        }
        sendMessage(chatId, response.toString());
    }

    private void handleTicketCommand(Message message, String[] args) throws TelegramApiException {
        if (args.length < 1) {
            sendMessage(message.getChatId(), "❌ Укажите ID тикета");
            return;
        }

        String ticketId = args[0];
        Ticket ticket = mongoDBManager.getTicketById(ticketId);

        if (ticket == null) {
            sendMessage(message.getChatId(), "❌ Тикет не найден");
            return;
        }

        // Messages are listed in the order getMessages returns them, one per line, followed by the
        // closing time.
        StringBuilder response = new StringBuilder("📝 Сообщения тикета " + ticketId + ":\n\n");
        for (String msg : ticket.getMessages()) {
            response.append(msg).append("\n");
        }
        response.append("\n📅 Закрыт: ").append(ticket.getClosedAt());
        sendMessage(message.getChatId(), response.toString());
    }

    private void handleStatsCommand(Message message, String[] args) throws TelegramApiException {
        Map<String, Integer> stats = mongoDBManager.getOverallStats();
        StringBuilder response = new StringBuilder("📊 Общая статистика:\n\n");

        // An empty stats map still sends the header on its own.
        for (Map.Entry<String, Integer> entry : stats.entrySet()) {
            response.append("👤 ").append(entry.getKey()).append(": ").append(entry.getValue()).append(" тикетов\n");
        }
        sendMessage(message.getChatId(), response.toString());
    }

    private void handleStatsModCommand(Message message, String[] args) throws TelegramApiException {
        if (args.length < 1) {
            sendMessage(message.getChatId(), "❌ Укажите ник модератора");
            return;
        }

        String modName = args[0];
        // Only the size of the returned collection is reported; its contents are not used.
        int totalTickets = mongoDBManager.getModeratorStats(modName).size();
        StringBuilder response = new StringBuilder("📊 Статистика модератора " + modName + ":\n\n");
        response.append("Всего закрыто тикетов: ").append(totalTickets);
        sendMessage(message.getChatId(), response.toString());
    }

    /**
     * Sends through the bot given to the constructor; a failure reaches the caller as
     * TelegramApiException.
     */
    private void sendMessage(Long chatId, String text) throws TelegramApiException {
        SendMessage message = new SendMessage();
        message.setChatId(chatId);
        message.setText(text);
        bot.execute(message);
    }
}
