package org.bukkit;

/**
 * Stand-in for the Paper API's Material: only the materials the plug-in uses.
 */
public enum Material {
    ARROW,
    BARRIER,
    PAPER,
    WRITABLE_BOOK
}
