package com.lanlaza.nexplayerunityplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 17: events come out of the queue in order, and getEvent waits for one.
 */
public class NexPlayerUnityEventTest {
    @Test
    public void eventsComeOutInOrderAcrossTheRingsEnd() throws Exception {
        NexPlayerUnityEvent queue = new NexPlayerUnityEvent();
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

    @Test(timeout = 5000)
    public void getEventWaitsForAnEvent() throws Exception {
        NexPlayerUnityEvent queue = new NexPlayerUnityEvent();
        Thread writer = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            queue.putEvent(NexPlayerUnityEvent.NEXUNITY_EVENT_END_OF_CONTENT, 0, 0, 0, 0, 0);
        });
        writer.start();

        long start = System.nanoTime();
        assertEquals(NexPlayerUnityEvent.NEXUNITY_EVENT_END_OF_CONTENT, queue.getEvent().mType);
        assertEquals(true, System.nanoTime() - start >= 150_000_000L);
    }
}
