/*
 * Helpers shared by the tests: start a console server on ports the system picks, optionally with a
 * config that points the plug-in at the in-memory MongoDB and the Telegram server, and poll for
 * results produced by other threads.
 */
package com.example.reportplugin;

import static org.junit.jupiter.api.Assertions.fail;

import com.example.standin.ConsoleServer;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The console server on free loopback ports, enabling ReportPlugin from the test classpath.
 */
final class TestServer {
    static final String GROUP = "-1001";

    private TestServer() {
    }

    /** With the bot: the Telegram stand-in, group -1001 and admin 42; without: no config at all. */
    static ConsoleServer start(Path dir, boolean withBot) throws Exception {
        // Port 0 lets the system pick free ports, so concurrent test classes do not clash.
        ConsoleServer server = new ConsoleServer(dir.toFile(), 0, 0);
        if (withBot) {
            Path config = dir.resolve("plugins/ReportPlugin/config.yml");
            Files.createDirectories(config.getParent());
            // Token, group -1001, api_url on the local Telegram server and admin 42 are the values
            // the other tests rely on.
            Files.writeString(config, "mongodb:\n  connection_string: mongodb://127.0.0.1:" + server.getMongoPort()
                    + "\nbot:\n  token: 1:test\n  moderator_group: '" + GROUP + "'\n  api_url: http://127.0.0.1:"
                    + server.getTelegram().getPort() + "\nadmins: [42]\n");
        }
        // The test class loader finds the plug-in's plugin.yml and main class on the test
        // classpath.
        server.enable(TestServer.class.getClassLoader());
        return server;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms and fails the test after 15 seconds.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in time");
            }
            Thread.sleep(50);
        }
    }

    static ObjectNode awaitCall(ConsoleServer server, Predicate<ObjectNode> match) throws InterruptedException {
        await(() -> server.getTelegram().getCalls().stream().anyMatch(match));
        // Returns the earliest recorded call that matches, not the newest.
        return server.getTelegram().getCalls().stream().filter(match).findFirst().orElseThrow();
    }

    static Predicate<ObjectNode> text(String start) {
        return call -> call.path("text").asText().startsWith(start);
    }
}
