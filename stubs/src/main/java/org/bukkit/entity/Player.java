/*
 * Adds setOnline and the received list, which Paper's Player lacks. Opening and closing windows
 * fire no InventoryOpenEvent or InventoryCloseEvent here.
 */
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for the Paper API's Player (an interface there): keeps and prints what it is sent and
 * the window it has open.
 */
public class Player implements HumanEntity, OfflinePlayer, CommandSender {
    private final String name;
    private final UUID uniqueId;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile boolean online;
    private volatile InventoryView openInventory;

    public Player(String name, UUID uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /** Every message this player was sent, in order. */
    public List<String> getReceived() {
        return received;
    }

    @Override
    public void sendMessage(String message) {
        received.add(message);
        System.out.println("[" + name + "] " + message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(plain(message));
    }

    private static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public InventoryView getOpenInventory() {
        // Null when no window is open, whereas Paper returns a view of the player's own inventory
        // instead.
        return openInventory;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        openInventory = new InventoryView(this, inventory);
        System.out.println("[" + name + "] window: " + plain(openInventory.title()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                System.out.println("  slot " + slot + ": " + item.getType() + " " + plain(item.getItemMeta().displayName()));
            }
        }
        return openInventory;
    }

    @Override
    public void closeInventory() {
        if (openInventory != null) {
            System.out.println("[" + name + "] window closed");
        }
        openInventory = null;
    }
}
