package com.lanlaza.nexplayerengine;

/**
 * Carried by a NexEventReceiver callback; the plugin only passes it by.
 */
public final class NexDateRangeData {
}
