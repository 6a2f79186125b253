package com.example.reportplugin.ticket;

/**
 * The kind of ticket the player picks in the /report menu.
 */
public enum TicketType {
    REPORT,
    QUESTION
}
