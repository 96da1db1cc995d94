package com.lanlaza.nexplayerunityplugin;

import android.app.Activity;

import com.lanlaza.nexplayerengine.NexOfflineStoreController;
import com.lanlaza.nexplayerengine.NexPlayer;

/**
 * Receives offline-store download callbacks. Only progress and the end of a download are acted on;
 * the other callbacks do nothing.
 */
public class NexListenerObject  extends Activity implements com.lanlaza.nexplayerengine.NexOfflineStoreController.IOfflineStoreListener {

    public int mDownloadPercentage = 0;

    /**
     * Has to be assigned before onDownloadEnd(true) arrives, because that callback calls
     * stopOfflineStore on it.
     */
    public NexOfflineStoreController storeController;

    /*
    Constructor
     */
    public NexListenerObject() {

    }

    //Offline Download
    //offlineStoreStarted Ready to start download
    @Override
    public void offlineStoreStarted() {


    }

    //Downloading
    @Override
    public void onDownloading(int downloadPercentage) {
        // Holds the last reported percentage until a successful end resets it.
        mDownloadPercentage = downloadPercentage;
    }

    //Download done
    //download state change
    @Override
    public void onDownloadEnd(boolean state) {
        // Only a true state stops the store and resets progress to 0. False leaves both unchanged.
        if(state) {
            storeController.stopOfflineStore();
            mDownloadPercentage = 0;
        }
    }

    //called when start download ...ex)check the local secure time
    @Override
    public boolean onContentInfoReady() {
        return true;
    }

    //offlineStoreResumed ready to resume
    //ex) start download
    @Override
    public void offlineStoreResumed() {

    }

    //offlineStorePaused staring pause
    //ex) playing video
    @Override
    public void offlineStorePaused() {

    }

    //called when offlineStoreStopped
    @Override
    public void offlineStoreStopped() {

    }

    //download error
    @Override
    public void onError(NexPlayer.NexErrorCode nexErrorCode) {

    }

    //begin of download
    @Override
    public void onDownloadBegin ()  {

    }

}
