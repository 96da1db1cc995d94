/*
 * Carries player events from the threads that report them to a consumer thread, through a fixed
 * ring of 100 slots. putEvent packs a type and five integers into a NexEvent and hands it to
 * putNewItem, which stores it under the object lock. Only when the event was stored does putEvent
 * release one semaphore permit. getEvent blocks on that semaphore and then takes the oldest unread
 * slot through getNextAvailableItem. The permit count and mUnread therefore rise and fall
 * together, one per stored event.
 */
package com.lanlaza.nexplayerunityplugin;

import com.lanlaza.nexplayerengine.NexLog;

import java.util.concurrent.Semaphore;

public class NexPlayerUnityEvent {
    public static final String LOG_TAG = "NexPlayerUnityEvent";
    private static final int MAX_AVAILABLE = 100;
    /**
     * Starts with no permits, so the first getEvent waits until an event has been stored. Since a
     * permit exists only for a stored event, a reader that gets past acquire always finds an
     * unread slot.
     */
    private final Semaphore available = new Semaphore(0, false);
    private int mReadPos = 0;
    private int mWritePos = 0;
    private int mUnread = 0;

    public NexEvent getEvent() throws InterruptedException {
        NexLog.d(LOG_TAG, "getEvent. start..");
        // Blocks the caller until a permit is free. An interrupt ends the wait with
        // InterruptedException, and no slot is consumed.
        available.acquire();
        NexLog.d(LOG_TAG, "getEvent. acquired..");
        NexEvent event = getNextAvailableItem();
        if(event != null)
            NexLog.d(LOG_TAG, "getEvent. Done. mType : "+event.mType);
        else
            NexLog.d(LOG_TAG, "getEvent. fail.");
        return event;
    }

    public static final int NEXUNITY_EVENT_ASYNC_COMPLETE = 1;
    public static final int NEXUNITY_EVENT_END_OF_CONTENT = 2;
    public static final int NEXUNITY_EVENT_UPDATE_CONTENT_INFO = 3;
    public static final int NEXUNITY_EVENT_TIME = 4;
    public static final int NEXUNITY_EVENT_BUFFERING = 5;
    public static final int NEXUNITY_EVENT_ERROR = 6;
    public static final int NEXUNITY_EVENT_LOADSTART = 7;
    public static final int NEXUNITY_EVENT_TEXT_INIT = 255;
    public static final int NEXUNITY_EVENT_TEXT_RENDER = 256;
    public static final int NEXUNITY_EVENT_TIMED_METADATA_RENDER = 589826;

    public void putEvent(int nType, int nParam1, int nParam2, int nParam3, int nParam4, int nParam5)
    {
        NexEvent evt = new NexEvent(nType);
        NexLog.d(LOG_TAG, "putEvent. nType:" + nType);
        evt.mParam1 = nParam1;
        evt.mParam2 = nParam2;
        evt.mParam3 = nParam3;
        evt.mParam4 = nParam4;
        evt.mParam5 = nParam5;
        if(putNewItem(evt)) {
            available.release();
        }
        NexLog.d(LOG_TAG, "putEvent. Done");
    }

    /**
     * Plain holder for an event type and five integer parameters. Being an inner class, each
     * instance belongs to the queue that created it.
     */
    public class NexEvent
    {
        int mType;
        int mParam1;
        int mParam2;
        int mParam3;
        int mParam4;
        int mParam5;

        NexEvent(int type)
        {
            mType = type;
            mParam5 = 0;
            mParam4 = 0;
            mParam3 = 0;
            mParam2 = 0;
            mParam1 = 0;
        }
    }

    protected NexEvent[] items = new NexEvent[MAX_AVAILABLE];

    protected synchronized NexEvent getNextAvailableItem() {
        NexLog.d(LOG_TAG, "[getNextAvailableItem] get Item at " + mReadPos);
        // Reads the slot and advances the index in one step. For example, reading slot 99 leaves
        // mReadPos at 100, which the check below wraps to 0.
        NexEvent evt = items[mReadPos++];
        mUnread--;

        if (mReadPos >= MAX_AVAILABLE) {
            mReadPos = 0;
        }
        return evt;
    }

    protected synchronized boolean putNewItem(NexEvent item) {
        NexLog.d(LOG_TAG, "[markAsUnused] put Item at " + mWritePos);

        // Slots are reused in ring order: with MAX_AVAILABLE at 100, the 101st event goes into
        // slot 0 again once that slot has been read. While all 100 are unread, a new event is
        // dropped and no permit is released for it.
        if (mUnread == MAX_AVAILABLE) {
            return false;
        }
        items[mWritePos++] = item;
        mUnread++;

        if (mWritePos >= MAX_AVAILABLE) {
            mWritePos = 0;
        }

        return true;
    }
}
