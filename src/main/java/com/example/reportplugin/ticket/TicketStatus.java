/*
 * Lists the three stages of a ticket's life, each carrying a Russian display label.
 */
package com.example.reportplugin.ticket;

public enum TicketStatus {
    NEW("Новый"),
    IN_PROGRESS("В обработке"),
    CLOSED("Закрыт");

    private final String displayName;

    TicketStatus(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
