/*
 * Checks that the plug-in starts and stops inside the console server, once with a config that
 * enables the Telegram bot and once with no config at all. With the bot, it must have contacted
 * the Telegram server and answer a private message. After stop, the MongoDB manager must refuse
 * work. Without the bot, the default config must still be written and /report must still open a
 * menu.
 */
package com.example.reportplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.standin.ConsoleServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 1 of shared/JOBS.md: the server enables ReportPlugin, with and without the bot's settings,
 * and disables it on stop.
 */
class ReportPluginStartTest {

    @Test
    void startRegistersTheBotAndStopClosesMongo(@TempDir Path dir) throws Exception {
        ConsoleServer server = TestServer.start(dir, true);
        ReportPlugin plugin = (ReportPlugin) server.getPlugin();
        assertNotNull(plugin.getAdminCommands());
        // deleteWebhook among the recorded calls shows the bot reached the Telegram server during
        // startup.
        assertTrue(server.getTelegram().getCalls().stream().anyMatch(call -> call.path("method").asText().equals("deleteWebhook")));
        // Polling: a private message gets its answer
        server.handle("tg msg 5 - 5 someone /help");
        TestServer.awaitCall(server, TestServer.text("❌ У вас нет прав"));
        assertTrue(plugin.getMongoDBManager().getOverallStats().isEmpty());

        server.stop();
        assertFalse(plugin.isEnabled());
        // Once the server has stopped, a query through the manager must throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> plugin.getMongoDBManager().getOverallStats());
    }

    @Test
    void withoutTokenOrGroupTheBotStaysOffAndReportWorks(@TempDir Path dir) throws Exception {
        // No config is written here, so the plug-in must create config.yml itself and keep the bot
        // and its admin commands off.
        ConsoleServer server = TestServer.start(dir, false);
        ReportPlugin plugin = (ReportPlugin) server.getPlugin();
        assertTrue(Files.exists(dir.resolve("plugins/ReportPlugin/config.yml")));
        assertNull(plugin.getAdminCommands());
        assertTrue(server.getTelegram().getCalls().isEmpty());

        server.handle("join Steve");
        server.handle("Steve /report");
        assertNotNull(server.player("Steve").getOpenInventory());
        server.stop();
    }
}
