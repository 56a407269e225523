package com.obvara.transit.event;

/**
 * An event to signal that the database has become corrupt
 */
public class DatabaseCorruptEvent {
}
