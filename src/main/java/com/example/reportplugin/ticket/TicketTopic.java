/*
 * Describes a discussion topic bound to a ticket id. It gets its own random id and a fixed title,
 * plus an optional chat id, a list of Telegram Message objects and a closed flag that starts
 * false.
 */
package com.example.reportplugin.ticket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.telegram.telegrambots.meta.api.objects.Message;

public class TicketTopic {
    /**
     * Generated separately, so it never equals ticketId.
     */
    private final UUID topicId;
    private final UUID ticketId;
    private final String title;
    /**
     * Left null by the constructor until setChatId is called.
     */
    private Integer chatId;
    private List<Message> messages;
    private boolean closed;

    public TicketTopic(UUID ticketId, String title) {
        this.topicId = UUID.randomUUID();
        this.ticketId = ticketId;
        this.title = title;
        this.messages = new ArrayList<>();
        this.closed = false;
    }

    public UUID getTopicId() {
        return topicId;
    }

    public UUID getTicketId() {
        return ticketId;
    }

    public String getTitle() {
        return title;
    }

    public Integer getChatId() {
        return chatId;
    }

    public void setChatId(Integer chatId) {
        this.chatId = chatId;
    }

    /**
     * Returns the live list, and since the class has no add method, callers append to it directly.
     */
    public List<Message> getMessages() {
        return messages;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }
}
