/*
 * Serves Bot API calls on loopback from an in-memory queue of updates and from counters, keeping
 * no chats, topics or messages, so any chat_id or thread id is accepted without the checks the Bot
 * API makes.
 */
package com.example.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for Telegram's Bot API on loopback: the methods the bot and its library call
 * (deleteWebhook, getUpdates, sendMessage, createForumTopic, deleteForumTopic). It keeps and
 * prints every call and hands out the updates queued with message and press.
 */
public class TelegramStandIn {
    private final ObjectMapper json = new ObjectMapper();
    private final HttpServer server;
    private final List<ObjectNode> calls = new CopyOnWriteArrayList<>();
    private final List<ObjectNode> updates = new ArrayList<>();
    private int nextUpdateId = 1;
    private int nextMessageId = 1;
    private int nextThreadId = 1;

    public TelegramStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Every call but getUpdates, each with its "method" and its parameters. */
    public List<ObjectNode> getCalls() {
        return calls;
    }

    /** A message in a chat: private when the chat is the user's own, else the supergroup. */
    public void message(long chatId, Integer threadId, long userId, String username, String text) {
        // Messages built here carry no date field, which the Bot API always sets on a Message.
        ObjectNode message = json.createObjectNode().put("message_id", nextMessageId()).put("text", text);
        message.set("from", user(userId, username));
        message.set("chat", chat(chatId, userId));
        if (threadId != null) {
            message.put("message_thread_id", threadId).put("is_topic_message", true);
        }
        queue("message", message);
    }

    /** A press on an inline button. */
    public void press(long userId, String username, String data) {
        ObjectNode query = json.createObjectNode()
                .put("id", String.valueOf(System.nanoTime()))
                .put("chat_instance", String.valueOf(userId))
                .put("data", data);
        query.set("from", user(userId, username));
        queue("callback_query", query);
    }

    private synchronized int nextMessageId() {
        return nextMessageId++;
    }

    private ObjectNode user(long userId, String username) {
        return json.createObjectNode().put("id", userId).put("is_bot", false)
                .put("first_name", username).put("username", username.equals("-") ? null : username);
    }

    private ObjectNode chat(long chatId, long userId) {
        return json.createObjectNode().put("id", chatId).put("type", chatId == userId ? "private" : "supergroup");
    }

    private synchronized void queue(String kind, ObjectNode content) {
        ObjectNode update = json.createObjectNode().put("update_id", nextUpdateId++);
        update.set(kind, content);
        updates.add(update);
        notifyAll();
    }

    /** Drops the updates below offset, then waits up to timeout seconds for any to answer. */
    private synchronized List<ObjectNode> poll(long offset, int timeout) throws InterruptedException {
        updates.removeIf(update -> update.get("update_id").asLong() < offset);
        long deadline = System.currentTimeMillis() + timeout * 1000L;
        while (updates.isEmpty() && System.currentTimeMillis() < deadline) {
            wait(Math.max(1, deadline - System.currentTimeMillis()));
        }
        return new ArrayList<>(updates);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Only the last path segment is read, so any token in the path is accepted, whereas the
        // Bot API answers an invalid token with 401.
        String name = path.substring(path.lastIndexOf('/') + 1);
        // Method names are case-insensitive, as in the Bot API; the library sends them in lower case
        String method = name.toLowerCase();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        ObjectNode params = contentType.startsWith("application/x-www-form-urlencoded") ? form(body)
                : body.isBlank() ? json.createObjectNode() : (ObjectNode) json.readTree(body);
        JsonNode result;
        try {
            result = answer(method, params);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (!method.equals("getupdates")) {
            System.out.println("[Telegram] " + name + " " + params);
            calls.add(params.put("method", name));
        }
        ObjectNode response = json.createObjectNode().put("ok", result != null);
        int status = result == null ? 404 : 200;
        if (result == null) {
            response.put("error_code", status).put("description", "Not Found: method " + method);
        } else {
            response.set("result", result);
        }
        byte[] bytes = json.writeValueAsBytes(response);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The result of a call, or null for an unknown method. */
    private JsonNode answer(String method, ObjectNode params) throws InterruptedException {
        switch (method) {
            case "deletewebhook":
            case "deleteforumtopic":
                return json.getNodeFactory().booleanNode(true);
            case "getupdates":
                // Only offset and timeout are read; limit and allowed_updates are ignored, so
                // every pending update comes back at once.
                return json.valueToTree(poll(params.path("offset").asLong(0), params.path("timeout").asInt(0)));
            case "createforumtopic":
                synchronized (this) {
                    // The Bot API's ForumTopic also carries icon_color, which this result leaves
                    // out.
                    return json.createObjectNode().put("message_thread_id", nextThreadId++)
                            .put("name", params.get("name").asText());
                }
            case "sendmessage":
                // A missing chat_id or text throws here instead of giving the Bot API's 400 error.
                long chatId = params.get("chat_id").asLong();
                // The Bot API's result also has date and from. Here the chat type comes only from
                // the sign of chat_id, so a negative id is always supergroup and never group.
                ObjectNode message = json.createObjectNode().put("message_id", nextMessageId())
                        .put("text", params.get("text").asText());
                message.set("chat", json.createObjectNode().put("id", chatId).put("type", chatId < 0 ? "supergroup" : "private"));
                if (params.hasNonNull("message_thread_id")) {
                    message.put("message_thread_id", params.get("message_thread_id").asInt());
                }
                return message;
            default:
                return null;
        }
    }

    private ObjectNode form(String body) {
        ObjectNode params = json.createObjectNode();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
