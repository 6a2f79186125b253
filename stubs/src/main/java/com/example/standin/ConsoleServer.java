/*
 * Runs a whole server from console lines: an in-memory MongoDB, a Telegram server and the plug-in
 * named in plugin.yml. handle turns each line into a command, a player action or a Telegram
 * update. After every line it blocks until the main thread has run the tasks left so far.
 */
package com.example.standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Minecraft server (the host): starts an in-memory MongoDB and the Telegram
 * stand-in, enables the plug-in that plugin.yml names, and lets the console act as players and
 * Telegram users.
 */
public class ConsoleServer implements Server {
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final List<String> consoleReceived = new CopyOnWriteArrayList<>();
    private final CommandSender console = message -> {
        consoleReceived.add(message);
        System.out.println("[Console] " + message);
    };
    private final File serverDir;
    private final MongoServer mongo = new MongoServer(new MemoryBackend());
    private final TelegramStandIn telegram;
    private JavaPlugin plugin;

    public ConsoleServer(File serverDir, int telegramPort, int mongoPort) throws Exception {
        this.serverDir = serverDir;
        mongo.bind("127.0.0.1", mongoPort);
        telegram = new TelegramStandIn(telegramPort);
        Bukkit.setServer(this);
    }

    /** Arguments: the plug-in jar and the server folder. */
    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer(new File(args[1]),
                Integer.getInteger("telegram.port", 8081), Integer.getInteger("mongo.port", 27017));
        server.enable(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, ConsoleServer.class.getClassLoader()));
        System.out.println("Ready: console lines as in the README");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.handle(line.trim());
        }
        server.stop();
        System.exit(0);
    }

    /** Loads the main class that plugin.yml names from this class loader and enables it. */
    public void enable(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, PluginCommand> commands = new HashMap<>();
        for (Object command : ((Map<?, ?>) description.getOrDefault("commands", Map.of())).keySet()) {
            commands.put(command.toString(), new PluginCommand());
        }
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(serverDir, "plugins/" + name), commands);
        onMainThread(() -> pluginManager.enablePlugin(plugin));
    }

    public void stop() throws Exception {
        onMainThread(() -> pluginManager.disablePlugin(plugin));
        telegram.stop();
        mongo.shutdownNow();
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public TelegramStandIn getTelegram() {
        return telegram;
    }

    public int getMongoPort() {
        return mongo.getLocalAddress().getPort();
    }

    public List<String> getConsoleReceived() {
        return consoleReceived;
    }

    public Player player(String name) {
        return players.get(name);
    }

    /** Runs one console line, then waits for the tasks it left on the main thread. */
    public void handle(String line) throws Exception {
        String[] words = line.split(" ", 3);
        String rest = words.length > 2 ? words[2] : "";
        if (line.startsWith("/")) {
            dispatch(console, line);
        } else if (words[0].equals("tg") && words.length == 3) {
            String[] args = rest.split(" ", words[1].equals("msg") ? 5 : 3);
            if (words[1].equals("msg") && args.length == 5) {
                telegram.message(Long.parseLong(args[0]), args[1].equals("-") ? null : Integer.valueOf(args[1]),
                        Long.parseLong(args[2]), args[3], args[4]);
            } else if (words[1].equals("press") && args.length == 3) {
                telegram.press(Long.parseLong(args[0]), args[1], args[2]);
            }
        } else if (words[0].equals("join") && words.length == 2) {
            players.computeIfAbsent(words[1], name -> new Player(name,
                    UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)))).setOnline(true);
            System.out.println(words[1] + " joined the game");
        } else if (words[0].equals("quit") && words.length == 2 && players.containsKey(words[1])) {
            players.get(words[1]).closeInventory();
            players.get(words[1]).setOnline(false);
            System.out.println(words[1] + " left the game");
        } else if (words.length >= 2 && players.containsKey(words[0]) && players.get(words[0]).isOnline()) {
            act(players.get(words[0]), words[1], line.substring(words[0].length() + 1));
        } else {
            System.out.println("Unknown command or player not online: " + line);
        }
        onMainThread(() -> { });
    }

    private void act(Player player, String verb, String rest) throws Exception {
        if (verb.startsWith("/")) {
            dispatch(player, rest);
        } else if (verb.equals("click") && rest.matches("click \\d+")) {
            InventoryView view = player.getOpenInventory();
            if (view == null) {
                return;
            }
            InventoryClickEvent event = new InventoryClickEvent(view, Integer.parseInt(rest.substring(6)));
            onMainThread(() -> pluginManager.callEvent(event));
        } else if (verb.equals("chat") && rest.length() > 5) {
            // Listeners run on the console thread before this returns, whereas Paper fires
            // AsyncChatEvent off the main thread. The broadcast is a plain line to every online
            // player.
            AsyncChatEvent event = new AsyncChatEvent(player, Component.text(rest.substring(5)));
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                players.values().stream().filter(Player::isOnline)
                        .forEach(other -> other.sendMessage("<" + player.getName() + "> " + rest.substring(5)));
            }
        } else {
            System.out.println("Unknown action: " + rest);
        }
    }

    private void dispatch(CommandSender sender, String commandLine) throws Exception {
        String[] parts = commandLine.substring(1).split(" +");
        PluginCommand command = plugin.getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        onMainThread(() -> command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length)));
    }

    private void onMainThread(Runnable task) throws Exception {
        scheduler.callSyncMethod(plugin, () -> {
            task.run();
            return null;
        }).get();
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Player getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.isOnline() && p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst()
                .orElseGet(() -> new Player(null, uuid));
    }
}
