/*
 * Runs a ticket system inside a Bukkit server with a Telegram side: on enable it reads the config,
 * builds the database, ticket, stats and chat-GUI helpers and registers a Telegram bot, then
 * registers itself as an event listener and installs the report command. Players use report either
 * to reopen their active ticket chat or to get a two-item type menu; a click in that menu creates
 * a ticket and hands off to the chat GUI's message input. The same click handler drives the chat
 * view's buttons and tells both screens apart only by their plain-text inventory titles, so those
 * titles must stay in step wherever they are built. Other components reach the shared managers
 * through the getters.
 */
package com.example.reportplugin;

import com.example.reportplugin.commands.AdminCommands;
import com.example.reportplugin.database.MongoDBManager;
import com.example.reportplugin.gui.TicketChatGUI;
import com.example.reportplugin.stats.StatsManager;
import com.example.reportplugin.ticket.Ticket;
import com.example.reportplugin.ticket.TicketManager;
import com.example.reportplugin.ticket.TicketStatus;
import com.example.reportplugin.ticket.TicketType;

import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.telegram.telegrambots.meta.TelegramBotsApi;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;
import org.telegram.telegrambots.updatesreceivers.DefaultBotSession;

public class ReportPlugin extends JavaPlugin implements Listener {

    /**
     * Constructed on every enable, but registered with the Telegram API only when both the token
     * and the moderator group are configured.
     */
    private ReportBot reportBot;
    private TicketManager ticketManager;
    private StatsManager statsManager;
    private MongoDBManager mongoDBManager;
    private TicketChatGUI ticketChatGUI;
    /**
     * Left null unless the bot registered successfully, so callers of getAdminCommands must allow
     * for null.
     */
    private AdminCommands adminCommands;

    @Override
    public void onEnable() {
        // Writes the bundled config only if none exists, then reloads so the values read below
        // come from disk.
        saveDefaultConfig();
        reloadConfig();

        String mongoUrl = getConfig().getString("mongodb.connection_string");
        mongoDBManager = new MongoDBManager(this, mongoUrl);
        ticketManager = new TicketManager();
        statsManager = new StatsManager(this);
        ticketChatGUI = new TicketChatGUI(this);

        String botToken = getConfig().getString("bot.token");
        String moderatorGroupId = getConfig().getString("bot.moderator_group");

        reportBot = new ReportBot(this, botToken, moderatorGroupId);

        // Missing settings only log a warning and the plugin keeps running without the bot; a
        // registration error instead disables the plugin and returns before the listener and the
        // report command are registered.
        if (botToken != null && moderatorGroupId != null) {
            try {
                TelegramBotsApi botsApi = new TelegramBotsApi(DefaultBotSession.class);
                botsApi.registerBot(reportBot);
                getLogger().info("Telegram бот успешно запущен!");
                // Created only after registration succeeds, so admin commands exist only alongside
                // a registered bot.
                adminCommands = new AdminCommands(reportBot, mongoDBManager);
            } catch (TelegramApiException e) {
                getLogger().severe("Ошибка при запуске Telegram бота: " + e.getMessage());
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
        } else {
            getLogger().warning("Telegram bot token or moderator group ID not configured!");
        }

        getServer().getPluginManager().registerEvents(this, this);

        // requireNonNull makes enable fail at once if report is not declared for this plugin. With
        // no arguments the player goes through handleReportCommand, 'view' opens only an existing
        // active ticket, and any other argument still returns true, so no usage text is shown.
        Objects.requireNonNull(getCommand("report")).setExecutor((sender, command, label, args) -> {
            if (sender instanceof Player player) {
                if (args.length == 0) {
                    handleReportCommand(player);
                    return true;
                }
                if (args[0].equalsIgnoreCase("view")) {
                    Ticket activeTicket = ticketManager.getActiveTicket(player.getUniqueId());
                    if (activeTicket != null) {
                        ticketChatGUI.openChat(player, activeTicket);
                    } else {
                        player.sendMessage(Component.text("§cУ вас нет активных обращений!"));
                    }
                    return true;
                }
            } else {
                sender.sendMessage("§cЭта команда только для игроков!");
            }
            return true;
        });
    }


    @Override
    public void onDisable() {
         // Guards the case where enable stopped before the database manager was created.
         if (mongoDBManager != null) {
             mongoDBManager.close();
         }
    }
/**
 * A ticket whose status is CLOSED counts as no ticket, so the player gets the type menu and can
 * start a new one.
 */
private void handleReportCommand(Player player) {
    UUID playerUUID = player.getUniqueId();
    Ticket ticket = ticketManager.getActiveTicket(playerUUID);
    
    if (ticket != null && ticket.getStatus() != TicketStatus.CLOSED) {
        ticketChatGUI.openChat(player, ticket);
    } else {
        openReportMenu(player);
    }
}

    public TicketManager getTicketManager() {
        return ticketManager;
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    public ReportBot getReportBot() {
        return reportBot;
    }

    public TicketChatGUI getTicketChatGUI() {
        return ticketChatGUI;
    }

    public MongoDBManager getMongoDBManager() {
        return mongoDBManager;
    }

    public AdminCommands getAdminCommands() {
        return adminCommands;
    }

    private void openReportMenu(Player player) {
    // onInventoryClick compares against this exact title text, so the two must match; the single
    // 9-slot row puts the report book in slot 3 and the question paper in slot 5.
    Inventory menu = Bukkit.createInventory(null, 9, Component.text("Выберите тип обращения"));

    ItemStack reportItem = new ItemStack(Material.WRITABLE_BOOK);
    ItemMeta reportMeta = reportItem.getItemMeta();
    reportMeta.displayName(Component.text("§c📕 Жалоба"));
    reportItem.setItemMeta(reportMeta);

    ItemStack questionItem = new ItemStack(Material.PAPER);
    ItemMeta questionMeta = questionItem.getItemMeta();
    questionMeta.displayName(Component.text("§a📄 Вопрос"));
    questionItem.setItemMeta(questionMeta);

    menu.setItem(3, reportItem);
    menu.setItem(5, questionItem);

    player.openInventory(menu);
}

    @EventHandler
    public void onInventoryClick(org.bukkit.event.inventory.InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        // Titles are flattened to plain text so the comparisons below ignore component styling.
        String title = PlainTextComponentSerializer.plainText().serialize(event.getView().title());

        if (title.equals("Выберите тип обращения")) {
            // Cancelling comes before the empty-slot check, so no click in the menu can take or
            // move items.
            event.setCancelled(true);

            if (event.getCurrentItem() == null) return;

            // A player who already has an active ticket is sent to its chat instead of getting a
            // second ticket, whichever item was clicked.
            if (ticketManager.hasActiveTicket(player.getUniqueId())) {
                Ticket activeTicket = ticketManager.getActiveTicket(player.getUniqueId());
                if (activeTicket != null) {
                    ticketChatGUI.openChat(player, activeTicket);
                    return;
                }
            }

            // Only the two menu materials map to a type; any other item leaves type null and the
            // click does nothing more.
            TicketType type = null;
            if (event.getCurrentItem().getType() == Material.WRITABLE_BOOK) {
                type = TicketType.REPORT;
            } else if (event.getCurrentItem().getType() == Material.PAPER) {
                type = TicketType.QUESTION;
            }

            if (type != null) {
                player.closeInventory();
                Ticket ticket = ticketManager.createTicket(player.getUniqueId(), type);

                // Открываем ввод сообщения после закрытия инвентаря
                Bukkit.getScheduler().runTask(this, () -> {
                    ticketChatGUI.openMessageInput(player, ticket);
                });
            }
        } else if (title.startsWith("Тикет #")) {
            // Any title starting with this prefix is handled as the ticket chat view, and clicks
            // there are cancelled just like in the menu.
            event.setCancelled(true);

            if (event.getCurrentItem() == null) return;

            Ticket ticket = ticketManager.getActiveTicket(player.getUniqueId());
            if (ticket == null) return;

            int slot = event.getSlot();
            // Buttons sit in the last row. For a 54-slot chat, lastRow is 45: close is 45, back
            // 48, send 49, forward 50.
            int lastRow = event.getInventory().getSize() - 9;

            // Send is matched by slot alone, while back, forward and close also need the expected
            // material, so an item of another type on those slots does not act as a button.
            if (slot == lastRow + 4) { // Кнопка отправки
                ticketChatGUI.openMessageInput(player, ticket);
            } else if (slot == lastRow + 3 && event.getCurrentItem().getType() == Material.ARROW) { // Назад
                int currentPage = getCurrentPage(title);
                // Pages are zero-based, so back does nothing on the first page.
                if (currentPage > 0) {
                    ticketChatGUI.openChatPage(player, ticket, currentPage - 1);
                }
            } else if (slot == lastRow + 5 && event.getCurrentItem().getType() == Material.ARROW) { // Вперед
                int currentPage = getCurrentPage(title);
                // Ceiling division: with 25 messages and 10 per page, (25 + 9) / 10 = 3 pages, so
                // forward works from pages 0 and 1 but not from page 2.
                int maxPages = (ticket.getMessages().size() + ticketChatGUI.getMessagesPerPage() - 1) / ticketChatGUI.getMessagesPerPage();
                if (currentPage + 1 < maxPages) {
                    ticketChatGUI.openChatPage(player, ticket, currentPage + 1);
                }
            } else if (slot == lastRow && event.getCurrentItem().getType() == Material.BARRIER) {
                player.closeInventory();
            }
        }
    }



    /**
     * Reads the one-based number between '(Страница ' (10 characters) and the first ')' and
     * returns it zero-based, so '(Страница 2)' gives 1. A title without the marker, and any parse
     * failure, gives page 0.
     */
    private int getCurrentPage(String title) {
        try {
            if (!title.contains("(Страница ")) return 0;
            String pageStr = title.substring(title.indexOf("(Страница ") + 10, title.indexOf(")"));
            return Integer.parseInt(pageStr) - 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A message for a player who is offline or unknown is dropped, not queued.
     */
    public void notifyPlayer(UUID playerUUID, String message) {
        Player player = Bukkit.getPlayer(playerUUID);
        if (player != null && player.isOnline()) {
            player.sendMessage(Component.text(message));
        }
    }
}
