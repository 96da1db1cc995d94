/*
 * Tests NexPlayerUnityEvent's queue on its own, without the Robolectric runner. It checks that
 * events keep their order through many puts and gets, what a full queue does, and that getEvent
 * blocks until a put arrives. The numbers here show a capacity of 100 unread events.
 */
package com.lanlaza.nexplayerunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Events come out of the queue in order, and getEvent waits for one.
 */
public class NexPlayerUnityEventTest {
    @Test
    public void eventsComeOutInOrderAcrossTheRingsEnd() throws Exception {
        NexPlayerUnityEvent queue = new NexPlayerUnityEvent();
        // 150 puts, with two reads after every second put, never leave more than two events
        // unread, so the positions pass the ring's end while order is kept.
        for (int i = 0; i < 150; i++) {
            queue.putEvent(i, i + 1, 0, 0, 0, 0);
            if (i % 2 == 1) {
                assertEquals(i - 1, queue.getEvent().mType);
                NexPlayerUnityEvent.NexEvent event = queue.getEvent();
                assertEquals(i, event.mType);
                assertEquals(i + 1, event.mParam1);
            }
        }
    }

    @Test
    public void aFullQueueKeepsItsUnreadEventsAndDropsNewOnes() throws Exception {
        NexPlayerUnityEvent queue = new NexPlayerUnityEvent();
        for (int i = 0; i < 150; i++) {
            queue.putEvent(i, 0, 0, 0, 0, 0);
        }
        // After 150 puts only the first 100 come back, types 0 to 99; types 100 to 149 were
        // dropped.
        for (int i = 0; i < 100; i++) {
            assertEquals(i, queue.getEvent().mType);
        }
        queue.putEvent(150, 0, 0, 0, 0, 0);
        // Reading made room, so type 150 is accepted and is the next event read, with nothing from
        // 100 to 149 ahead of it.
        assertEquals(150, queue.getEvent().mType);
    }

    @Test(timeout = 5000)
    public void getEventWaitsForAnEvent() throws Exception {
        NexPlayerUnityEvent queue = new NexPlayerUnityEvent();
        AtomicReference<NexPlayerUnityEvent.NexEvent> taken = new AtomicReference<>();
        Thread reader = new Thread(() -> {
            try {
                taken.set(queue.getEvent());
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        reader.start();
        // Spins until the reader is parked inside getEvent, so the null check shows getEvent
        // didn't return early.
        while (reader.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        assertNull(taken.get());

        queue.putEvent(NexPlayerUnityEvent.NEXUNITY_EVENT_END_OF_CONTENT, 0, 0, 0, 0, 0);
        reader.join();
        assertEquals(NexPlayerUnityEvent.NEXUNITY_EVENT_END_OF_CONTENT, taken.get().mType);
    }
}
