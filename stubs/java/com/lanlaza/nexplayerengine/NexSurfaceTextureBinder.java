/*
 * Stand-in for the engine's SurfaceTexture video view. On a device the native renderer draws each
 * decoded frame into the bound SurfaceTexture, which then signals the frame from native code. Here
 * no frame is decoded: for each frame of the player's clock this view tells the listeners and
 * signals the SurfaceTexture the way the device does, through its postEventFromNative.
 */
package com.lanlaza.nexplayerengine;

import android.graphics.Point;
import android.graphics.SurfaceTexture;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class NexSurfaceTextureBinder implements NexVideoViewFactory.INexVideoView {
    private static final String LOG_TAG = "NexSurfaceTextureBinder";

    private NexPlayer mPlayer;
    private NexVideoRenderer.IListener mListener;
    private NexEventReceiver mPostRenderListener;
    private SurfaceTexture mSurfaceTexture;
    private boolean mFirstFrameShown;

    @Override
    public void init(NexPlayer player) {
        mPlayer = player;
        player.mVideoView = this;
    }

    /**
     * Nothing is shown on a screen here.
     */
    @Override
    public void setVisibility(int visibility) {
    }

    @Override
    public void setListener(NexVideoRenderer.IListener listener) {
        mListener = listener;
    }

    @Override
    public void setPostNexPlayerVideoRendererListener(NexEventReceiver receiver) {
        mPostRenderListener = receiver;
    }

    /**
     * The current video track's width and height.
     */
    @Override
    public void getVideoSize(Point size) {
        mPlayer.getVideoSize(size);
    }

    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        mSurfaceTexture = surfaceTexture;
    }

    @Override
    public void release() {
        if (mPlayer != null && mPlayer.mVideoView == this) {
            mPlayer.mVideoView = null;
        }
        mSurfaceTexture = null;
    }

    void onContentOpened() {
        mFirstFrameShown = false;
    }

    void onVideoSizeChanged() {
        if (mListener != null) {
            mListener.onVideoSizeChanged();
        }
    }

    void onFrame() {
        if (!mFirstFrameShown) {
            mFirstFrameShown = true;
            if (mListener != null) {
                mListener.onFirstVideoRenderCreate();
            }
        }
        if (mPostRenderListener != null) {
            mPostRenderListener.onVideoRenderRender(mPlayer);
        }
        if (mSurfaceTexture != null) {
            try {
                Method postEvent = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
                postEvent.setAccessible(true);
                postEvent.invoke(null, new WeakReference<SurfaceTexture>(mSurfaceTexture));
            } catch (ReflectiveOperationException e) {
                NexLog.e(LOG_TAG, "Frame signal : " + e);
            }
        }
    }
}
