/*
 * Holds the mutable state of one player ticket: who opened it, its type and status, when it opened
 * and closed, a message log, the assigned moderator and the numeric ids of related chat messages
 * and topic. The constructor starts every ticket as NEW with a fresh random id and an empty log,
 * and leaves all assignment, message-id and closing fields null. TicketManager later moves the
 * status, sets the moderator name and fills the closing fields. The player name is not stored and
 * is looked up through Bukkit on each call.
 */
package com.example.reportplugin.ticket;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;

public class Ticket {
    /**
     * TicketManager stores the ticket under the id read at createTicket, so replacing it through
     * setTicketId afterwards leaves the manager's maps keyed by the old value.
     */
    private UUID ticketId;
    private UUID playerUUID;
    private TicketType type;
    private TicketStatus status;
    /**
     * Taken from the server's local clock with no zone attached.
     */
    private LocalDateTime createdAt;
    /**
     * getMessages hands out this same list, so callers can modify the log directly; setMessages
     * with null makes a later addMessage throw NullPointerException.
     */
    private List<String> messages;
    private String assignedModName;
    /**
     * Not set in the constructor, so it is null until setCurrentMessage is called.
     */
    private String currentMessage; // Текущее сообщение
    /**
     * Integer rather than int so that null can mean no group message has been recorded yet.
     */
    private Integer groupMessageId; // ID сообщения в группе
    private Integer modMessageId; // ID сообщения у модератора
    /**
     * TicketManager.getTicketByTopicId matches on this value to map a group topic back to its
     * ticket.
     */
    private Integer topicId; // ID темы в группе
    private String closedByMod; // Имя модератора, который закрыл тикет
    private Date closedAt; // Время закрытия тикета

    public Ticket(UUID playerUUID, TicketType type) {
        this.ticketId = UUID.randomUUID();
        this.playerUUID = playerUUID;
        this.type = type;
        this.status = TicketStatus.NEW;
        this.createdAt = LocalDateTime.now();
        this.messages = new ArrayList<>();
        this.assignedModName = null;
        this.groupMessageId = null;
        this.modMessageId = null;
        this.topicId = null;
        this.closedByMod = null;
        this.closedAt = null;
    }

    public UUID getTicketId() {
        return ticketId;
    }

    public void setTicketId(UUID ticketId) {
        this.ticketId = ticketId;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public TicketType getType() {
        return type;
    }

    public TicketStatus getStatus() {
        return status;
    }

    public void setStatus(TicketStatus status) {
        this.status = status;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    /**
     * Appends in call order and keeps duplicates.
     */
    public void addMessage(String message) {
        this.messages.add(message);
    }

    public String getAssignedModName() {
        return assignedModName;
    }

    public void setAssignedModName(String assignedModName) {
        this.assignedModName = assignedModName;
    }

    public String getCurrentMessage() {
        return currentMessage;
    }

    public void setCurrentMessage(String currentMessage) {
        this.currentMessage = currentMessage;
    }

    public void setGroupMessageId(Integer messageId) {
        this.groupMessageId = messageId;
    }

    public Integer getGroupMessageId() {
        return groupMessageId;
    }

    public void setModMessageId(Integer messageId) {
        this.modMessageId = messageId;
    }

    public Integer getModMessageId() {
        return modMessageId;
    }

    public Integer getTopicId() {
        return topicId;
    }

    public void setTopicId(Integer topicId) {
        this.topicId = topicId;
    }

    /**
     * Bukkit.getOfflinePlayer can return a player the server has never seen, and in that case
     * getName returns null.
     */
    public String getPlayerName() {
        return Bukkit.getOfflinePlayer(playerUUID).getName();
    }

    public String getClosedByMod() {
        return closedByMod;
    }

    public void setClosedByMod(String closedByMod) {
        this.closedByMod = closedByMod;
    }

    public Date getClosedAt() {
        return closedAt;
    }

    public void setClosedAt(Date closedAt) {
        this.closedAt = closedAt;
    }
}
