package com.example.reportplugin.gui;

import com.example.reportplugin.ReportPlugin;
import com.example.reportplugin.ticket.Ticket;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The ticket chat window and the chat input for new messages. It is the holder of every chat
 * window it opens, so ReportBot can tell those windows apart from others.
 */
public class TicketChatGUI implements InventoryHolder, Listener {
    private static final int MESSAGES_PER_PAGE = 10;

    private final ReportPlugin plugin;
    // Players whose next chat message goes to their ticket
    private final Set<UUID> awaitingInput = ConcurrentHashMap.newKeySet();

    public TicketChatGUI(ReportPlugin plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void openChat(Player player, Ticket ticket) {
        openChatPage(player, ticket, 0);
    }

    /**
     * The title carries the page number that onInventoryClick reads back, and the last row holds
     * close (45), back (48), send (49) and forward (50).
     */
    public void openChatPage(Player player, Ticket ticket, int page) {
        Inventory chat = Bukkit.createInventory(this, 54, Component.text("Тикет #"
                + ticket.getTicketId().toString().substring(0, 8) + " (Страница " + (page + 1) + ")"));

        List<String> messages = ticket.getMessages();
        int first = page * MESSAGES_PER_PAGE;
        for (int i = first; i < Math.min(messages.size(), first + MESSAGES_PER_PAGE); i++) {
            chat.setItem(i - first, item(Material.PAPER, messages.get(i)));
        }

        int lastRow = chat.getSize() - 9;
        chat.setItem(lastRow, item(Material.BARRIER, "§cЗакрыть"));
        if (page > 0) {
            chat.setItem(lastRow + 3, item(Material.ARROW, "§eНазад"));
        }
        chat.setItem(lastRow + 4, item(Material.WRITABLE_BOOK, "§aНаписать сообщение"));
        if (first + MESSAGES_PER_PAGE < messages.size()) {
            chat.setItem(lastRow + 5, item(Material.ARROW, "§eВперед"));
        }

        player.openInventory(chat);
    }

    private ItemStack item(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name));
        item.setItemMeta(meta);
        return item;
    }

    public int getMessagesPerPage() {
        return MESSAGES_PER_PAGE;
    }

    public void openMessageInput(Player player, Ticket ticket) {
        player.closeInventory();
        awaitingInput.add(player.getUniqueId());
        player.sendMessage(Component.text("§6[Тикет #" + ticket.getTicketId().toString().substring(0, 8)
                + "] §fНапишите ваше сообщение в чат"));
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        if (awaitingInput.remove(player.getUniqueId())) {
            event.setCancelled(true);
            String text = PlainTextComponentSerializer.plainText().serialize(event.message());
            plugin.getReportBot().handleNewMessage(player, text);
        }
    }

    /**
     * One holder serves every chat window, so there is no single inventory to return.
     */
    @Override
    public Inventory getInventory() {
        return null;
    }
}
