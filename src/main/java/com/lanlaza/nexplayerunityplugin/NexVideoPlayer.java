/*
 * Drives one NexPlayer engine for one Unity player object and feeds its decoded video into a Unity
 * texture. setPlayer builds the engine, its AL factory, the event receiver and a surface-texture
 * video view. openPlayer, openFD and setCaptionStream then run their engine calls on a single
 * background thread, and the results come back through the receiver's callbacks. Those callbacks
 * store content, caption and metadata state in fields and announce each change to Unity as a
 * comma-separated message; Unity then reads the stored values through the getters. Rendered frames
 * raise flags that updateFrame checks on the GL thread before it copies the surface texture into
 * the Unity texture through the matrix setTransformMatrix builds.
 */
package com.lanlaza.nexplayerunityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.Matrix;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.lanlaza.nexplayerengine.INexDRMLicenseListener;
import com.lanlaza.nexplayerengine.NexABRController;
import com.lanlaza.nexplayerengine.NexALFactory;
import com.lanlaza.nexplayerengine.NexClosedCaption;
import com.lanlaza.nexplayerengine.NexContentInformation;
import com.lanlaza.nexplayerengine.NexDateRangeData;
import com.lanlaza.nexplayerengine.NexEventReceiver;
import com.lanlaza.nexplayerengine.NexID3TagInformation;
import com.lanlaza.nexplayerengine.NexID3TagText;
import com.lanlaza.nexplayerengine.NexLog;
import com.lanlaza.nexplayerengine.NexOfflineStoreController;
import com.lanlaza.nexplayerengine.NexPictureTimingInfo;
import com.lanlaza.nexplayerengine.NexPlayer;
import com.lanlaza.nexplayerengine.NexSessionData;
import com.lanlaza.nexplayerengine.NexStoredInfoFileUtils;
import com.lanlaza.nexplayerengine.NexStreamInformation;
import com.lanlaza.nexplayerengine.NexSurfaceTextureBinder;
import com.lanlaza.nexplayerengine.NexVideoRenderer;
import com.lanlaza.nexplayerengine.NexVideoViewFactory;
import com.lanlaza.nexplayerengine.NexWVDRM;
import com.lanlaza.nexplayerunityplugin.NexPlayerTypes.PlayerProperty;
import com.lanlaza.nexplayerunityplugin.NexPlayerTypes.ScaleMode;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances with different index values report to different Unity game objects and texture slots.
 * DRM setup, bandwidth control and offline download all use the engine made by setPlayer, so
 * setPlayer must run before any of them.
 */
public class NexVideoPlayer {
    private static final String LOG_TAG = "NexVideoPlayer";
    /**
     * Unity messages go to this name with index appended. With index 2 the target object is
     * NativeCallbackHandler2, and the method called there is NexPlayerListener.
     */
    private static String GAMEOBJECT_NAME = "NativeCallbackHandler";
    private Activity currentActivity;

    /**
     * Besides naming the Unity target object, it is passed to copyFrameToTexture as the slot to
     * write. In openPlayer only index 0 lets the opened URL replace mCurrentPath.
     */
    public int index;
    private NexPlayer mNexPlayer;
    private NexVideoViewFactory.INexVideoView mVideoView;
    private NexALFactory mNexALFactory;
    private NexEventReceiver mEventReceiver;
    private NexWVDRM mNexWVDRM = null;

    /**
     * Holds tuning values between calls. The constructor loads defaults, setProperty writes single
     * fields, and setProperties copies the whole set into the engine. downloadStart overwrites the
     * cache folders and DRM fields before each download.
     */
    public NexPreferenceData mPreferenceData = new NexPreferenceData();
    private String mCurrentPath = null;
    private boolean mMute = false;
    /**
     * applyVolume clamps the value into 0..1 only on the path where it reaches the engine.
     * setProperties sends the stored value as it is, so a value such as 1.5 set before the engine
     * started is passed on unclamped.
     */
    private float mVolumeSize = 0.5f;
    private boolean mAutoPlay = false;
    private boolean mShowFirstFrame;
    /**
     * The value -1 keeps engine logging off. setTextureFromUnity writes it and only setPlayer
     * reads it, so a level set after setPlayer has no effect until the next setPlayer. Any value
     * above 0 also turns NexLog debugging on.
     */
    private int mLogLevel = -1;
    private boolean mIsLive;
    /**
     * Tracks the open and error flow. openPlayer and openFD reset it to START_PLAY. onError moves
     * it to BEGINNING_OF_ONERROR, which blocks further onError handling; that state and
     * END_OF_ONERROR both block startPlayer(int).
     */
    private NexPlayerUnity.PLAYER_FLOW_STATE mPlayerState =
            NexPlayerUnity.PLAYER_FLOW_STATE.START_PLAY;


    private String mSubtitlePath = null;
    private AssetFileDescriptor mAssetSubtitleDescriptor = null;
    private String mDownloadSubtitlePath = null;
    /**
     * Caption state written by onTextRenderRender and read by the getCurrentSubtitle methods after
     * Unity receives the text-render event. Byte-type captions fill mCurrentSubtitleData and
     * string-type ones fill mCurrentSubtitleString, and each kind leaves the other field as it
     * was.
     */
    private byte[] mCurrentSubtitleData;
    private int mCurrentSubtitleStartTime = 0;
    private int mCurrentSubtitleEndTime = 0;
    private int mCurrentSubtitleRemoveTime = 0;
    private int mCurrentSubtitleEncodingType = 0;
    private String mCurrentSubtitleString;
    private int mCurrentSubtitleType;
    /**
     * setProperties sends it to the engine as MAX_CAPTION_LENGTH. setProperty replaces it only
     * with positive values, so 0 or a negative value keeps 8192 or the last positive value.
     */
    private int mMaxCaptionLength = 8192;

    /**
     * Set only through setmLicenseFilePath, which accepts only paths of existing files. setPlayer
     * hands it to the engine before init.
     */
    private String mLicenseFilePath = null;
    /**
     * Key server for offline downloads. downloadStart copies it into the preference data as the
     * DRM server for the store.
     */
    public String mStoreKeyServer = null;
    /**
     * Key server for streaming DRM, which setdrm passes to initDRMManagerMulti. setKeyServerUri
     * sets it, and openFD clears it when DRM content is opened without a connection.
     */
    private String mKeyServer = null;

    /**
     * A single worker thread. Opens and caption-stream changes run one at a time, in the order
     * submitted, and never on the caller's thread; an open queued behind another starts only after
     * the first one's task returns.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();


    /**
     * Prepares rendering state before any engine exists: an identity transform, a texture program,
     * and a placeholder SurfaceTexture on texture name 0. The placeholder lets isCreated and
     * updateFrame pass their null checks; setupGLProgram replaces it with the program's own
     * surface texture during setPlayer.
     */
    public NexVideoPlayer(){

        NexLog.d(LOG_TAG,"new NexVideoPlayer");

        Matrix.setIdentityM(mTransMatrix , 0);
        mTextureProgram = new NexTextureProgram(0);
        mSurfaceTexture = new SurfaceTexture(0);

        mPreferenceData.getDefaultPreferenceData();
    }

    /**
     * Packs four ints into one comma-separated string and sends it to the NexPlayerListener method
     * of the game object for this index. For example, type 7, subid 1500 and two zeros give
     * "7,1500,0,0". The receiving side splits on commas in this order.
     */
    private void SendEventToUnity(int type,int subid, int param1, int param2){
        String message = String.valueOf(type)+","+ String.valueOf(subid)+","
                +String.valueOf(param1) +","
                +String.valueOf(param2);

        UnityPlayer.UnitySendMessage(GAMEOBJECT_NAME+String.valueOf(index),"NexPlayerListener", message);
    }

    /**
     * Builds a fresh engine for the activity and returns 0 or the engine's init error code. The AL
     * factory and event receiver are set up before init; properties and extra HTTP headers are
     * applied only after a successful init; the video view is bound last so its GL program can
     * take the engine's output. Call setTextureFromUnity first if a log level is wanted, because
     * mLogLevel is read here.
     */
    public int setPlayer(Activity activity){
        currentActivity = activity;

        int play_result = 0;

        // Debug logging is reset on each call and turned back on below only when mLogLevel is
        // above 0.
        NexLog.Debug = false;

        // The view is created on the first call and reused by later ones, so a second setPlayer
        // binds the same view to the new engine.
        if(mVideoView == null) {
            mVideoView = NexVideoViewFactory.createNexVideoView(
                    currentActivity.getBaseContext(), NexVideoViewFactory.NexVideoViewType.NEXVIEW_SURFACETEXTURE);
        }

        System.gc();

        // Every call creates a new engine. Fields that belong to the previous engine, such as the
        // ABR controller, are reset or rebuilt afterwards.
        mNexPlayer = new NexPlayer();
        // enableABRAPI binds a new controller to this player.
        mABRController = null;
        mNexALFactory = new NexALFactory();
        // Stays -1 unless a positive level was supplied. The same value goes to both the AL
        // factory and engine init.
        int loglevel = -1;
        if (mLogLevel > 0) {
            NexLog.d(LOG_TAG, "loglevel for debugging : " + mLogLevel);
            loglevel = mLogLevel;
            NexLog.Debug = true;
        }
        // A failed factory init is only logged. Setup continues, and any resulting failure shows
        // up at engine init or at open.
        if (false == mNexALFactory.init(currentActivity.getBaseContext(),
                Build.MODEL, "Auto", loglevel, 1)) {

            NexLog.d(LOG_TAG, "ALFactory initialization failed");
        }
        // Needs mNexPlayer to exist, because the receiver is registered on it. Registering here
        // means events from the first open can reach Unity.
        addEventReceiver();

        // Only a path that setmLicenseFilePath found to exist gets this far. It is applied before
        // the engine is initialized.
        if (null != mLicenseFilePath) {
            NexLog.d(LOG_TAG, "license file path : " + mLicenseFilePath);
            mNexPlayer.setLicenseFile(mLicenseFilePath);
        }

        mNexPlayer.setNexALFactory(mNexALFactory);


        // Initialize the player
        NexPlayer.NexErrorCode errorcode =
                mNexPlayer.init(currentActivity.getBaseContext(), loglevel);

        // Check for any potential errors
        if (errorcode != NexPlayer.NexErrorCode.NONE) {

            // On init failure Unity gets the error event with the engine's code as subid, and the
            // same code is returned. No properties, headers or video view are set up.
            SendEventToUnity(NexPlayerUnityEvent.NEXUNITY_EVENT_ERROR, errorcode.getIntegerCode(),0,0);
            play_result = errorcode.getIntegerCode();
        } else {
            // Sends the stored preferences. This is also where the first ABR controller for the
            // new engine is created, through enableABRAPI.
            setProperties();

            int result = 0;

            // Each non-empty header line is added to the engine. closeInternal empties this list,
            // so headers must be added again before the next setPlayer.
            if (mAdditionalHttpHeaders != null) {
                for (String additionalHeadersValue : mAdditionalHttpHeaders) {
                    if (!TextUtils.isEmpty(additionalHeadersValue)) {
                        result = mNexPlayer.addHTTPHeaderFields(additionalHeadersValue);
                        NexLog.d(LOG_TAG, "XXXXX YYYY Add Additional Header : " + result);
                    }
                }
            }

            // Unity hears load start only after a successful init.
            SendEventToUnity(NexPlayerUnityEvent.NEXUNITY_EVENT_LOADSTART, 0, 0,0);

            if(mVideoView != null) {
                mVideoView.init(mNexPlayer);
                mVideoView.setVisibility(0);

                // On the first rendered frame and on every size change, the video size is re-read
                // and the matrix is rebuilt for the Unity texture's size.
                mVideoView.setListener(new NexVideoRenderer.IListener() {
                    @Override
                    public void onSizeChanged() {
                    }

                    @Override
                    public void onFirstVideoRenderCreate() {
                        // The renderer knows the decoded size only at this point. Storing it
                        // before rebuilding the matrix keeps the fit modes from working with the
                        // 0x0 size the fields start with.
                        Point videoSize = new Point();
                        mVideoView.getVideoSize(videoSize);
                        mVideoWidth = videoSize.x;
                        mVideoHeight = videoSize.y;

                        setTransformMatrix(mViewPortWidth, mViewPortHeight);
                    }

                    @Override
                    public void onDisplayedRectChanged() {
                    }

                    @Override
                    public void onVideoSizeChanged() {
                        Point videoSize = new Point();
                        mVideoView.getVideoSize(videoSize);
                        mVideoWidth = videoSize.x;
                        mVideoHeight = videoSize.y;

                        setTransformMatrix(mViewPortWidth, mViewPortHeight);
                    }
                });
                mVideoView.setPostNexPlayerVideoRendererListener(mEventReceiver);
                // Runs after the view is bound to the engine. It swaps the placeholder surface
                // texture for the program's own, which the view then renders into.
                setupGLProgram();
            }
        }
        return play_result;
    }

    /**
     * True once setPlayer has run. releasePlayer clears the factory and shutDownPlayer clears the
     * surface texture, and either one makes this false again.
     */
    public boolean isCreated(){
        if(mNexALFactory == null || mNexPlayer ==null || mSurfaceTexture == null) {
            return false;
        }
        return true;
    }

    public NexPlayer getNexPlayer(){
        return mNexPlayer;
    }


    /**
     * A non-empty URI both stores the key server and marks the next open as DRM content. Null or
     * empty only clears the flag and keeps the previous mKeyServer.
     */
    public void setKeyServerUri(String keyServerUri){
        if(keyServerUri != null && !TextUtils.isEmpty(keyServerUri)){
            mKeyServer = keyServerUri;
            mIsDRMContent = true;
        }else{
            mIsDRMContent = false;
        }
    }

    /**
     * openPlayer replaces mCurrentPath with its URL only for index 0. For other indexes, the path
     * stored here is what gets opened.
     */
    public void setPath(String path){
        mCurrentPath = path;

    }

    /**
     * Stores the path and queues the open. The call returns before the engine has opened anything.
     */
    public void startPlayer(String mediaPath){
        setPath(mediaPath);
        openPlayer(mediaPath);
    }

    /**
     * Stores one setting and then calls setProperties, which resends every stored value when an
     * engine exists. Settings made before setPlayer are kept and applied when setPlayer calls
     * setProperties. Unknown ids are logged and still trigger the resend.
     */
    public void setProperty(int id,int val){

        NexLog.d(LOG_TAG, "setProperty : "+ id + " value : "+ val);
        boolean bval = false;

        switch (id)
        {
            // AutoPlay treats only exactly 1 as true, while mute and the other switches below
            // treat any positive value as true. For example, val 2 turns mute on but leaves
            // autoplay off.
            case PlayerProperty.PLAYER_PROEPERTY_AutoPlay:
                bval = val==1;
                setAutoPlayback(bval);
                break;

            case PlayerProperty.PLAYER_PROPERTY_MUTEPLAY:
                bval = val>0;
                setMute(bval);
                break;

            case PlayerProperty.PLAYER_PROPERTY_InitialBufferingDuration:
                mPreferenceData.mBufferTime = val;
                break;

            // Both buffering properties share mBufferTime. Whichever is set last applies to both
            // initial buffering and re-buffering in setProperties.
            case PlayerProperty.PLAYER_PROPERTY_ReBufferingDuration:
                mPreferenceData.mBufferTime = val;
                break;

            // The timeout arrives in seconds and is kept in milliseconds, so 20 becomes 20000.
            // This case also empties the optional DRM headers. An existing DRM module gets the new
            // timeout at once; otherwise setdrm applies it later.
            case PlayerProperty.PLAYER_PROPERTY_DRMLicenseTimeout:
                if(optionalHeaders !=null){
                    optionalHeaders.clear();
                }

                mLicenseRequestTimeout=val*1000;
                if(mNexWVDRM != null)
                    mNexWVDRM.setLicenseRequestTimeout(mLicenseRequestTimeout);
                break;

            case PlayerProperty.PLAYER_PROPERTY_TimestampDifferenceVDispWait:
                mPreferenceData.mVideoDisplayWait = val;
                break;

            case PlayerProperty.PLAYER_PROPERTY_TimestampDifferenceVDispSkip:
                mPreferenceData.mVideoDisplaySkip = val;
                break;

            // These ids are accepted and ignored, but they still trigger the resend below.
            case PlayerProperty.PLAYER_PROEPERTY_AutoLoop:
            case PlayerProperty.PLAYER_PROPERTY_PreferBandwidth:
            case PlayerProperty.PLAYER_PROPERTY_PreferLanguage_Audio:
                break;

            case PlayerProperty.PLAYER_PROEPERTY_SupportABR:
                if (val > 0)
                    mPreferenceData.mIsABREnabled = true;
                else
                    mPreferenceData.mIsABREnabled = false;
                break;
            case PlayerProperty.PLAYER_PROPERTY_MinBW:
                mPreferenceData.mMinBandWidth = val;
                break;

            case PlayerProperty.PLAYER_PROPERTY_MaxBW:
                mPreferenceData.mMaxBandWidth = val;
                break;

            case PlayerProperty.PLAYER_PROPERTY_EnableTrackdown:
                if (val > 0)
                    mPreferenceData.mIsTrackdownEnabled = true;
                else
                    mPreferenceData.mIsTrackdownEnabled = false;
                break;

            case PlayerProperty.PLAYER_PROPERTY_TrackdownVideoRatio:
                mPreferenceData.mTrackdownThreshold = val;
                break;

            case PlayerProperty.PLAYER_PROPERTY_AVSyncOffset:
                mPreferenceData.mAVSyncOffset = val;
                break;
            case PlayerProperty.PLAYER_PROEPERTY_IsAutoLowLatency:
                if (val > 0)
                    mPreferenceData.mIsAutoLowLatencyEnabled = true;
                else
                    mPreferenceData.mIsAutoLowLatencyEnabled = false;
                break;
            case PlayerProperty.PLAYER_PROPERTY_StartNearestBW:
                mPreferenceData.mStartNearestBW = val;
                break;
            case PlayerProperty.PLAYER_PROPERTY_MaxCaptionLength:
                if(val > 0)
                    mMaxCaptionLength = val;
                break;
            // The SPD time values are accepted only while localSPDEnable is positive, so Enable
            // must be set first. Sending SPDTime 6000 before SPDEnable 1 drops the 6000 and keeps
            // 8000. setProperties sends SPD settings only when both enable and time are non-zero.
            case PlayerProperty.PLAYER_PROPERTY_SPDEnable:
                localSPDEnable = val;
            break;
            case PlayerProperty.PLAYER_PROPERTY_SPDTime:
                if (localSPDEnable > 0)
                    localSPDTime = val;
                break;
            case PlayerProperty.PLAYER_PROPERTY_SPDSpeedUpSyncTime:
                if (localSPDEnable > 0)
                    localSPDSpeedUpSyncTime = val;
                break;
            case PlayerProperty.PLAYER_PROPERTY_SPDJumpSyncTime:
                if (localSPDEnable > 0)
                    localSPDJumpSyncTime = val;
                break;
            default:
                NexLog.d(LOG_TAG, "setProperty | property not found");
                break;
        }

        setProperties();
    }

    /**
     * Only stores the mode. It takes effect at the next setTransformMatrix, which runs on texture
     * updates and on video size changes.
     */
    public void setScaleMode(int scaleMode){
        mScaleMode = scaleMode;
    }

    /**
     * Marks a frame as pending and tries a copy at once. The copy still needs a newly rendered
     * frame and a current GL context.
     */
    public void setOutPlayPosition(){
        mUpdateST = true;
        updateFrame();
    }

    /**
     * Builds mTransMatrix, a column-major 4x4 OpenGL matrix that scales and moves the full-screen
     * quad into the rectangle the scale mode picks inside the Unity object. Sizes are in pixels;
     * the result is in normalized coordinates from -1 to 1. Until the video size is known, both
     * video fields are 0, so the fit modes produce a zero width or height, because (int) of 0
     * times infinity is 0. An unknown mode leaves the display size at 0.
     */
    public void setTransformMatrix(int UnityObjectWidth, int UnityObjectHeight)
    {
        int
                videoDisplayWidth = 0,
                videoDisplayHeight = 0,
                videoX = 0,
                videoY = 0;

        // ORIGINAL keeps the video's pixel size and centres it. A video larger than the object
        // gets negative offsets and extends past its edges.
        if (mScaleMode == ScaleMode.PLAYER_SCALE_MODE_ORIGINAL) {
            videoDisplayWidth = mVideoWidth;
            videoDisplayHeight = mVideoHeight;
            videoY = (UnityObjectHeight - mVideoHeight) / 2;
            videoX = (UnityObjectWidth - mVideoWidth) / 2;
            mTextureProgram.useIdentityMatrix = false;
        }else if (mScaleMode == ScaleMode.PLAYER_SCALE_MODE_FIT_TO_SCREEN){
            // Calculate the ratio in accordance with the player size.
            float factor = Math.min((float) UnityObjectHeight / mVideoHeight, (float) UnityObjectWidth / mVideoWidth);

            // Calculate the size of the view of the player.
            videoDisplayWidth = (int) (mVideoWidth * factor);
            // FIT_TO_SCREEN takes the smaller of the two ratios, so the whole video fits. Example:
            // a 1000x1000 object and a 1920x1080 video give min(0.926, 0.521) = 0.521, a display
            // of 1000x562, and offsets x 0 and y (1000-562)/2 = 219.
            videoDisplayHeight = (int) (mVideoHeight * factor);

            // Calculate the offset.
            videoY = (UnityObjectHeight - videoDisplayHeight) / 2;
            videoX = (UnityObjectWidth - videoDisplayWidth) / 2;
            mTextureProgram.useIdentityMatrix = false;
        } else if (mScaleMode == ScaleMode.PLAYER_SCALE_MODE_STRETCH_TO_SCREEN) {
            // STRETCH fills the object exactly and ignores the aspect ratio, so the scale is 1 on
            // both axes and the translation is 0.
            videoDisplayWidth = UnityObjectWidth;
            videoDisplayHeight = UnityObjectHeight;
            videoY = 0;
            videoX = 0;
            mTextureProgram.useIdentityMatrix = false;
        } else if (mScaleMode == ScaleMode.PLAYER_SCALE_MODE_FIT_VERTICALLY) {
            // FIT_VERTICALLY matches the object's height and centres horizontally, so the width
            // may exceed the object. The program's identity flag is set only for objects taller
            // than they are wide.
            float factor = (float) UnityObjectHeight / mVideoHeight;
            videoDisplayWidth = (int) (mVideoWidth * factor);
            videoDisplayHeight = UnityObjectHeight;
            videoY = 0;
            videoX = (UnityObjectWidth - videoDisplayWidth) / 2;
            mTextureProgram.useIdentityMatrix = (UnityObjectHeight > UnityObjectWidth);
        } else if (mScaleMode == ScaleMode.PLAYER_SCALE_MODE_FIT_HORIZONTALLY) {
            // FIT_HORIZONTALLY is the mirror case: the width matches and the height follows the
            // ratio. The identity flag is set only for objects wider than they are tall.
            float factor = (float) UnityObjectWidth / mVideoWidth;
            videoDisplayWidth = UnityObjectWidth;
            videoDisplayHeight =(int) (mVideoHeight * factor);
            videoY = (UnityObjectHeight - videoDisplayHeight) / 2;
            videoX = 0;
            mTextureProgram.useIdentityMatrix = (UnityObjectHeight < UnityObjectWidth);
        } else if (mScaleMode == ScaleMode.PLAYER_SCALE_MODE_TEST) {
            // TEST draws a square half the object's height, centred. A 1920x1080 object gets
            // 540x540 at x 690, y 270.
            videoDisplayWidth = UnityObjectHeight/2;
            videoDisplayHeight = UnityObjectHeight/2;
            videoY = (UnityObjectHeight - videoDisplayHeight) / 2;
            videoX = (UnityObjectWidth - videoDisplayWidth) / 2;
            mTextureProgram.useIdentityMatrix = false;
        }

        // The diagonal holds the scale, which is display size over object size on each axis. In
        // the FIT_TO_SCREEN example the height scale is 562/1000 = 0.562.
        mTransMatrix[0] = (float) videoDisplayWidth / UnityObjectWidth;

        mTransMatrix[1 * 4 + 1] = (float) videoDisplayHeight / UnityObjectHeight;

        mTransMatrix[2 * 4 + 2] = 1.f;

        // Elements 12 and 13 are the translation of a column-major matrix: the centre of the
        // display rectangle in normalized coordinates. It is (2x + w)/W - 1 for x and 1 - (2y +
        // h)/H for y, with y flipped because pixel offsets count down from the top. The
        // FIT_TO_SCREEN example gives 1000/1000 - 1 = 0 and 1 - (438 + 562)/1000 = 0, a centred
        // picture.
        mTransMatrix[3 * 4 + 0] = (float) videoDisplayWidth / UnityObjectWidth + videoX * 2f / UnityObjectWidth - 1f;
        mTransMatrix[3 * 4 + 1] = 1f - (float) videoDisplayHeight / UnityObjectHeight - videoY * 2f / UnityObjectHeight ;
        mTransMatrix[3 * 4 + 3] = 1.f;
    }

    /**
     * Copies the newest decoded frame into the Unity texture, and must run on a thread with a
     * current GL context. Each guard below returns silently. Nothing is copied when there is no
     * surface or context, no pending frame, the engine state fails the check below, no frame was
     * rendered since the last copy, or buffering is in progress.
     */
    public void updateFrame(){
        if(mSurfaceTexture == null) {
            NexLog.d(LOG_TAG, "It must be set to Surface");
            return;

        }

        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLContext eglContext = egl.eglGetCurrentContext();
        // updateTexImage below needs a current context on this thread. Without one, the copy is
        // skipped instead of failing.
        if (eglContext.equals(EGL10.EGL_NO_CONTEXT)) {
            NexLog.d(LOG_TAG, "It it not set up GL correctly");
            return;
        }


        // The frame-available listener or setOutPlayPosition raises mUpdateST, and it is not
        // lowered here. The per-frame gate is hasNewFrame below.
        if (mUpdateST) {

            if (mSurfaceTexture == null)
                return;

            if (null == mTextureProgram)
                return;

            if (mNexPlayer == null)
                return;

            // 3 is the playing state
            if (mNexPlayer.getState() != 3)
                return;

            // onVideoRenderRender sets hasNewFrame to 1 and a copy resets it to 0, so each
            // rendered frame is copied at most once.
            if (hasNewFrame != 1) {
                return;
            }

            // isBuffering is set between onBufferingBegin and onBufferingEnd, and frames are held
            // back during that time.
            if (isBuffering == 1)
                return;

            // Latches the most recent frame into the external texture. This must follow the
            // context check above.
            mSurfaceTexture.updateTexImage();

            if (mSurfaceTexture.getTimestamp() == lastSurfaceTextureTimestamp) {
                lastSurfaceTextureTimestamp = mSurfaceTexture.getTimestamp();
                NexLog.d(LOG_TAG, "It it previus frame");
            }
            // The surface texture's own matrix maps texture coordinates for the latched frame. The
            // copy combines it with mTransMatrix and draws at the Unity viewport size.
            mSurfaceTexture.getTransformMatrix(texMatrix);

            if (mTextureProgram != null) {
                mTextureProgram.copyFrameToTexture(index, mTransMatrix, texMatrix, mViewPortWidth, mViewPortHeight);

            }
            hasNewFrame = 0;
        }
    }

    public void setOpenGLVersion(boolean isOpenGL3){
        mTextureProgram.setOpenGL3(isOpenGL3);
    }

    /**
     * Stores the volume and applies it only when the engine exists and its state is above 2;
     * otherwise setProperties sends the stored value later. Mute wins over volume. The clamp to
     * 0..1 also rewrites the stored value, so 1.4 becomes 1.0.
     */
    public void applyVolume(float vol) {
        mVolumeSize = vol;

        if (mNexPlayer != null && mNexPlayer.getState() > 2) {
            if (mMute)
                mNexPlayer.setVolume(0f);
            else {
                mVolumeSize = Util.clamp(mVolumeSize, 0f, 1f);
                mNexPlayer.setVolume(mVolumeSize);
            }
        }
    }

    /**
     * Reapplies the current volume, so muting or unmuting takes effect at once when the engine
     * state allows it.
     */
    public void setMute(boolean mute) {
        mMute = mute;
        applyVolume(mVolumeSize);
    }

    public void setAutoPlayback(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    /**
     * setThumbnail reads this when an open completes, so it must be set before the open finishes.
     */
    public void setFirstFrame(boolean thumbnail) {
        mShowFirstFrame = thumbnail;
    }

    /**
     * Stops and closes the engine when its state is above 1. In every case it empties the optional
     * DRM headers and the extra HTTP header list and drops a custom license listener, so all of
     * those must be set again before the next session. Engine exceptions are logged and swallowed.
     * shutDownPlayer calls this, and so does onError when the engine is in state 2.
     */
    public void closeInternal()
    {
        NexLog.d(LOG_TAG, "closePlayer called");
        if(optionalHeaders !=null){
            optionalHeaders.clear();
        }
        try {
            if (mNexPlayer != null) {
                // Drops the asset subtitle so the next open does not reapply it. mSubtitlePath is
                // kept and is applied again at the next successful open.
                mAssetSubtitleDescriptor = null;
                if (mNexPlayer.getState() > 1) {
                    mNexPlayer.stop();
                    mNexPlayer.close();
                }
            }
        }
        catch (Exception ex) {
            NexLog.e(LOG_TAG, "Exception occurred when player is close : " + ex.getMessage());
        }
        if (mAdditionalHttpHeaders != null) {
            mAdditionalHttpHeaders.clear();
        }
        if (mLicenseRequestListener != null) {
            mLicenseRequestListener = null;
        }
    }

    /**
     * Maps a level to the engine. 0 turns logging off; 1, 2, 4 and 8 pass through and also enable
     * the engine's extra debug logs; any other value becomes 1. NexLog debugging is switched on in
     * every case, even for 0. Nothing happens before setPlayer.
     */
    public void setLogLevel(int log_level)
    {

        if (mNexPlayer != null) {
            switch (log_level)
            {
                case 0:
                    mNexPlayer.setProperty(NexPlayer.NexProperty.LOG_LEVEL, 0);
                    break;
                case 1:
                case 2:
                case 4:
                case 8:
                    mNexPlayer.setProperty(NexPlayer.NexProperty.LOG_LEVEL, log_level);
                    mNexPlayer.setDebugLogs(5, -1, 11);
                    break;
                default:
                    mNexPlayer.setProperty(NexPlayer.NexProperty.LOG_LEVEL, 1);
                    break;
            }
            NexLog.Debug = true;
        }
    }

    HashMap<String, String> mWVOptionalHeaders = new HashMap<String, String>();
    /**
     * Headers for license requests. setdrm hands a non-empty map to the DRM module, the signature
     * helper reads fixed keys from it, and the built-in license listener adds license-signature.
     * closeInternal and the DRMLicenseTimeout property empty it.
     */
    public HashMap<String, String> optionalHeaders = new HashMap<String, String>();
    public ArrayList<String> mAdditionalHttpHeaders = new ArrayList<String>();


    private boolean isABREnabled = false;
    /**
     * Last bitrate seen by onTime: -1 when none was found, and 0 before the first check.
     */
    private long mCurrBitrate = 0;
    /**
     * setTrack sets this flag and getCurrentBitrate clears it once it re-enables ABR.
     * getCurrentBitrate compares against targetBW only while the flag is set.
     */
    private boolean targetBWSetted = false;
    /**
     * Null until a setProperties call with an engine present. setTrack checks for null, but
     * setMaxBandwidth uses the controller directly.
     */
    private NexABRController mABRController;

    /**
     * The controller is created once for each player that setPlayer makes, bound to it, and kept
     * afterwards. setProperties calls this on every settings change.
     */
    public void enableABRAPI(boolean enable) {

        // The listener only logs the results of bandwidth changes.
        if (mABRController == null) {
            mABRController = new NexABRController(mNexPlayer);
            mABRController.setIABREventListener(new NexABRController.IABREventListener() {
                @Override
                public void onMinMaxBandWidthChanged(NexPlayer.NexErrorCode result, int minBwBps, int maxBwBps) {
                    if (result == NexPlayer.NexErrorCode.NONE) {
                    }
                    NexLog.d(LOG_TAG, "onMinMaxBandWidthChanged (Result : " + result + ", Min : " + minBwBps + ",  Max : " + maxBwBps + ")");
                }

                @Override
                public void onTargetBandWidthChanged(NexPlayer.NexErrorCode result, int reqBwBps, int selBwBps) {
                    NexLog.d(LOG_TAG, "onTargetBandwidthChanged (Result : " + result + ", Min : " + reqBwBps + ",  Max : " + selBwBps + ")");
                }

            });
        }
        // The flag is kept only for the log line in setTrack. The controller's own state is what
        // turns ABR on or off.
        isABREnabled = enable;
        mABRController.setABREnabled(enable);

    }

    /**
     * Pins playback near one bandwidth. It caps the maximum at that value, turns ABR off, then
     * requests a target with QUICKMIX segments and TargetOption.BELOW. The value is passed through
     * unscaled, unlike in setMinBandwidth. targetBW and the flag let getCurrentBitrate turn ABR
     * back on later. Does nothing before an ABR controller exists.
     */
    public void setTrack(int nBandwidth)
    {
        if (mABRController != null) {
            NexLog.d(LOG_TAG, "setTrack(" + nBandwidth + ") with ABR set to:" + isABREnabled);

            mABRController.changeMaxBandWidth(nBandwidth);
            mABRController.setABREnabled(false);
            NexPlayer.NexErrorCode result = mABRController.setTargetBandWidth(nBandwidth, NexABRController.SegmentOption.QUICKMIX, NexABRController.TargetOption.BELOW);
            NexLog.d(LOG_TAG, "onTargetBandwidthUpdated setTargetBandWidth result error: " + result);
            targetBWSetted = true;
            targetBW = nBandwidth;
        }


    }

    /**
     * Returns 0 until an open completes, because createStreamAndTrack builds the list at that
     * point.
     */
    public int getTrackCount()
    {
        int ret = 0;

        if (null != mTrackList)
            if (mTrackList.size() > 0)
                ret = mTrackList.size();

        return  ret;
    }

    /**
     * nIndex must be in 0..getTrackCount()-1; once the list exists, ArrayList.get throws for
     * anything else. Before the first open the result is 0. The same rule holds for the other
     * indexed track and stream getters below.
     */
    public int getTrackID(int nIndex)
    {
        NexLog.d(LOG_TAG, "ID index : " + nIndex);
        int ret = 0;

        if(null != mTrackList)
            ret = mTrackList.get(nIndex).getId();

        NexLog.d(LOG_TAG, "java getTrackID : " + ret);

        return ret;
    }

    public int getTrackBitrate(int nIndex)
    {
        NexLog.d(LOG_TAG, "ID index : " + nIndex);
        int ret = 0;

        if(null != mTrackList)
            ret = mTrackList.get(nIndex).getBitrate();

        NexLog.d(LOG_TAG, "java getTrackBitrate : " + ret);

        return ret;
    }

    public int getTrackFrameRate(int nIndex)
    {
        NexLog.d(LOG_TAG, "ID index : " + nIndex);
        int ret = 0;

        if(null != mTrackList)
            ret = mTrackList.get(nIndex).getFrameRate();

        NexLog.d(LOG_TAG, "java getTrackFrameRate : " + ret);

        return ret;
    }

    public int getTrackWidth(int nIndex)
    {
        NexLog.d(LOG_TAG, "ID index : " + nIndex);
        int ret = 0;

        if(null != mTrackList)
            ret = mTrackList.get(nIndex).getWidth();

        NexLog.d(LOG_TAG, "java getTrackWidth : " + ret);

        return ret;
    }

    public int getTrackHeight(int nIndex){
        NexLog.d(LOG_TAG, "ID index : " + nIndex);
        int ret = 0;

        if(null != mTrackList)
            ret = mTrackList.get(nIndex).getHeight();

        NexLog.d(LOG_TAG, "java getTrackHeight : " + ret);

        return ret;
    }

    /**
     * Reads the current track of the current video stream from mContentInfo. That value is
     * refreshed on open, on SET_MEDIA_STREAM and on status report 9.
     */
    public int getCurrentTrackID()
    {
        NexLog.d(LOG_TAG, "getting current track ID");

        int ret = 0;
        // The guard checks mTrackList but the loop reads mContentInfo; both are set together when
        // an open completes. The ID comes from the stream whose ID matches the current video
        // stream, and stays 0 if none matches.
        if(null != mTrackList)
            for (NexStreamInformation stream : mContentInfo.mArrStreamInformation)
                if (stream.mID == mContentInfo.mCurrVideoStreamID)
                    ret = stream.mCurrTrackID;


        NexLog.d(LOG_TAG, "java getCurrentTrackID : " + ret);

        return ret;
    }

    /**
     * Recomputes the ID from the current content info on each call and caches it in mAudioStream.
     * Returns 0 before the first completed open, while mAudioStream is still null.
     */
    public int getCurrentAudioStreamID()
    {
        int ret = 0;

        if (null != mAudioStream) {
            if (null != mContentInfo) {
                mAudioStream.setId(StreamHelper.getAudioStreamID(mContentInfo));
                ret = mAudioStream.getId();
            }
        }
        NexLog.d(LOG_TAG, "java getCurrentAudioStreamID : " + ret);

        return ret;
    }

    /**
     * Same pattern as the ID getter, returning "UnknownName" before the first completed open.
     */
    public String getCurrentAudioStreamName()
    {
        String ret = "UnknownName";

        if (null != mAudioStream) {
            if (null != mContentInfo) {
                mAudioStream.setName(StreamHelper.getAudioStreamName(mContentInfo));
                ret = mAudioStream.getName();
            }
        }

        NexLog.d(LOG_TAG, "java getCurrentAudioStreamName : " + ret);
        return ret;
    }


    /**
     * Same pattern, with its own fallback text while no open has completed.
     */
    public String getCurrentAudioStreamLanguage()
    {
        String ret = "unKnownLanguage";

        if (null != mAudioStream) {
            if (null != mContentInfo) {
                mAudioStream.setLanguageType(StreamHelper.getAudioStreamLanguage(mContentInfo));
                ret = mAudioStream.getLanguageType();
            }
        }

        NexLog.d(LOG_TAG, "java getCurrentAudioStreamLanguage : " + ret);
        return ret;
    }


    public int getAudioStreamCount()
    {
        int ret = 0;

        if(null != mAudioStreamList)
            if (mAudioStreamList.size() > 0)
                ret = mAudioStreamList.size();

        return  ret;
    }

    /**
     * The parameter hides the field index, so this reads list position index, not the player's
     * slot.
     */
    public int getAudioStreamID(int index)
    {
        NexLog.d(LOG_TAG, "ID index : " + index);
        int ret = 0;

        if(null != mAudioStreamList)
            ret = mAudioStreamList.get(index).getId();

        return ret;
    }

    public String getAudioStreamName(int index)
    {
        String ret = "UnknownName";

        if(null != mAudioStreamList)
            ret = mAudioStreamList.get(index).getName();

        NexLog.d(LOG_TAG, "java getAudioStreamName : " + ret);

        return ret;
    }

    public String getAudioStreamLanguage(int index)
    {
        String ret = "UnknownLanguage";

        if(null != mAudioStreamList)
            ret = mAudioStreamList.get(index).getLanguageType();

        NexLog.d(LOG_TAG, "java getAudioStreamLanguage : " + ret);

        return ret;
    }

    public int getCaptionStreamCount()
    {
        int ret = 0;

        if(null != mCaptionStreamList)
            if(mCaptionStreamList.size() > 0)
                ret = mCaptionStreamList.size();

        return ret;
    }

    public int getCaptionStreamID(int index)
    {
        NexLog.d(LOG_TAG, "CaptionStream ID index : " + index);


        int ret = 0;

        if(null != mCaptionStreamList)
            ret = mCaptionStreamList.get(index).getId();

        return ret;
    }

    public String getCaptionStreamName(int index)
    {
        NexLog.d(LOG_TAG, "CaptionStream Name index : " + index);

        String ret = "UnknownName";

        if(null != mCaptionStreamList)
            ret = mCaptionStreamList.get(index).getName();

        NexLog.d(LOG_TAG, "CaptionStream Name : " + ret);

        return ret;
    }

    public String getCaptionStreamLanguage(int index)
    {
        NexLog.d(LOG_TAG, "CaptionStream Language index : " + index);

        String ret = "UnknownLanguage";

        if(null != mCaptionStreamList)
            ret = mCaptionStreamList.get(index).getLanguageType();

        NexLog.d(LOG_TAG, "CaptionStream Language : " + ret);

        return ret;
    }


    /**
     * For live content the end of the seekable range is used, cast to int. mIsLive is set on each
     * completed open, true when the duration is negative.
     */
    public int getTotalTime(){

        // For live content this is the end of the seekable range. For other content it is the same
        // content-info field whose sign decided mIsLive. Calling it before setPlayer fails on the
        // null engine.
        if (mIsLive) {
            return (int)mNexPlayer.getSeekableRangeInfo()[1];
        } else {
            return mNexPlayer.getContentInfoInt(1);
        }

    }


    /**
     * Unity calls this with its texture and size. It sets both the current and the new texture id
     * of slot 0, stores the viewport size used by the matrix and the frame copy, records the log
     * level for the next setPlayer, and rebuilds the matrix.
     */
    public void setTextureFromUnity(int textureID,int videoWidth,int videoHeight, int loglevel){

        if (null == mTextureProgram) {
            mTextureProgram = new NexTextureProgram(0);
        }
        mTextureProgram.setTextureId(0, textureID);
        mTextureProgram.setTextureNewId(0, textureID);


        mViewPortWidth = videoWidth;
        mViewPortHeight = videoHeight;
        mLogLevel = loglevel;
        NexLog.d(LOG_TAG, "setTextureFromUnity : "+ videoWidth +","+videoHeight);
        setTransformMatrix(mViewPortWidth, mViewPortHeight);
    }

    /**
     * Like setTextureFromUnity, but updates only the current texture id and leaves the log level
     * alone.
     */
    public void updateTextureFromUnity(int textureID,int videoWidth,int videoHeight){

        if (null == mTextureProgram) {
            mTextureProgram = new NexTextureProgram(0);
        }
        mTextureProgram.setTextureId(0, textureID);

        mViewPortWidth = videoWidth;
        mViewPortHeight = videoHeight;
        NexLog.d(LOG_TAG, "updateTextureFromUnity : " + videoWidth + "," + videoHeight);
        setTransformMatrix(mViewPortWidth, mViewPortHeight);
    }

    /**
     * Stored as an int and handed to the engine by the next openPlayer or openFD when it is
     * non-zero. 0 means no callback is set.
     */
    public void setExtKeyCallback(int pointerAddress){

        mAESKeyFuncPtr = pointerAddress;
    }

    /**
     * Reads buffer info for stream 1 when the content's media type is 2, and for stream 0
     * otherwise.
     */
    public int getBufferInfo(){
        int retStreamID = mNexPlayer.getContentInfo().mMediaType == 2 ? 1 : 0;
        return mNexPlayer.getBufferInfo(retStreamID, 6);
    }

    public void setSecretValueForSignature(String secret){
        mAlticastSecret = secret;
    }

    public void setmUseLicenseCache(boolean UseLicenseCache){
        mUseLicenseCache = UseLicenseCache;
    }

    /**
     * Accepts the path only when the file exists; otherwise it returns false and the previous path
     * stays. setPlayer reads it, so call this before setPlayer.
     */
    public boolean setmLicenseFilePath(String path){
        boolean bSuccess = false;
        File persistentPath_license = new File(path);
        if(persistentPath_license.exists()){
            mLicenseFilePath = path;
            bSuccess = true;
        }
        return bSuccess;

    }

    /**
     * Empty paths are ignored. The path is applied when the next open completes, and only if no
     * asset subtitle descriptor is waiting.
     */
    public void setSubtitlePath(String path){

        if(!TextUtils.isEmpty(path)) {
            NexLog.d(LOG_TAG, "subtitle uri path : " + path);
            mSubtitlePath = path;
        }
    }

    /**
     * Opens a subtitle from the app's assets or from an expansion file. A path containing the
     * package name followed by .obb! is split into the entry inside the archive and the archive
     * name, whose first two dot-separated parts give its type and version. Any failure, including
     * a malformed name or a call before setPlayer, is printed and leaves the previous descriptor.
     */
    public void setSubtitleFD(String path){
        if(!TextUtils.isEmpty(path)) {
            NexLog.d(LOG_TAG, "subtitle asset path : " + path);
            try{
            if(path.contains(currentActivity.getBaseContext().getPackageName()+".obb!")){
                // Example: with package pkg, "/obb/pkg/main.3.pkg.obb!/subs/en.srt" splits into
                // "/obb/pkg/main.3." and "subs/en.srt". The last folder part, "main.3.", gives
                // type main and version 3.
                String[] splitArray = path.split(currentActivity.getBaseContext().getPackageName()+".obb!/");
                String subtitlePath = splitArray[splitArray.length-1];

                splitArray = splitArray[0].split("/");
                String[] splitVersion = splitArray[splitArray.length-1].split("\\.");
                String versionType = splitVersion[0];
                String version = splitVersion[1];
                int main = 0;
                int patch = 0;
                // Any type other than main is taken as a patch version, so the archive lookup gets
                // main 0 and that patch number.
                if(versionType.equals("main")){
                    main = Integer.parseInt(version);
                }else{
                    patch = Integer.parseInt(version);
                }

                ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(currentActivity.getBaseContext(),main, patch);
                if (expansionFile != null) {
                    mAssetSubtitleDescriptor = expansionFile.getAssetFileDescriptor(subtitlePath);
                }
            }else {
                mAssetSubtitleDescriptor = currentActivity.getBaseContext().getAssets().openFd(NexUtil.getAssetFilePath(path));
            }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Switches the text stream on or off through setMediaStream, keeping the audio and video
     * arguments computed from content info. Does nothing until an open has completed and filled
     * mContentInfo.
     */
    public void OnOffSubtitle(boolean val){
        if(mNexPlayer != null && mContentInfo != null ) {
            if(val) {
                NexLog.d(LOG_TAG, "Turn On text stream");
                mNexPlayer.setMediaStream((mContentInfo.mCurrAudioStreamID == -2) ? -2 : -1,
                        -1,
                        (mContentInfo.mCurrVideoStreamID == -2) ? -2 : -1,
                        -1);
            }else{
                NexLog.d(LOG_TAG, "Turn Off text stream");
                mNexPlayer.setMediaStream((mContentInfo.mCurrAudioStreamID == -2) ? -2 : -1,
                        -2,
                        (mContentInfo.mCurrVideoStreamID == -2) ? -2 : -1,
                        -1);
            }
        }
    }

    /**
     * Applies at once to the running engine, unlike setSubtitlePath, which waits for the next
     * open.
     */
    public void changeSubtitlePath(String path){

        if(mNexPlayer != null && !TextUtils.isEmpty(path)) {
            mNexPlayer.changeSubtitlePath(path);
        }
    }

    /**
     * Opens the file from the app's assets only. Unlike setSubtitleFD, it does not handle
     * expansion-file paths.
     */
    public void changeSubtitleFD(String path){

        if(mNexPlayer != null && !TextUtils.isEmpty(path)){
            NexLog.d(LOG_TAG, "subtitle asset path : " + path);
            AssetFileDescriptor assetSubtitleDescriptor = null;
            try {
                assetSubtitleDescriptor = currentActivity.getBaseContext().getAssets().openFd(NexUtil.getAssetFilePath(path));
                mNexPlayer.changeSubtitleFD(assetSubtitleDescriptor);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
    private String CUSTOM_TAGS     = null;

    /**
     * Only stores the tags. setProperties sends them as TIMED_ID3_META_KEY the next time it runs,
     * at setPlayer or on any setProperty call.
     */
    public void setTimedMetadata_CustomTags(String path){
        NexLog.d(LOG_TAG, "Custom Tags : "+path);
        CUSTOM_TAGS = path;
    }

    /**
     * Latest tag from onTimedMetaRenderRender; each new tag replaces the previous one.
     */
    NexID3TagInformation mTimedMetadata = null;

    /**
     * nType picks one tag field. Type 12 searches the extra-data frames for one whose ID, decoded
     * with that frame's own encoding name, equals TagID. Returns the encoding type of the field
     * found, or 0 when there is no tag yet, nType is not handled, nothing matches, the field has
     * no text data, or an exception occurs.
     */
    public int getTimedMetadata_EncodingType(int nType, String TagID)
    {
        int ret = 0;
        if(mTimedMetadata == null)
            return ret;

        NexID3TagText tempNexID3TagText = null;

        NexLog.d(LOG_TAG,"getTimedMetadata_EncodingType( nType : "+nType+" TagID : "+TagID+" )");

        try {
            switch(nType){
                case 0:
                    tempNexID3TagText = mTimedMetadata.getTitle();
                    break;
                case 1:
                    tempNexID3TagText = mTimedMetadata.getAlbum();
                    break;
                case 2:
                    tempNexID3TagText = mTimedMetadata.getArtist();
                    break;
                case 10:
                    tempNexID3TagText = mTimedMetadata.getComment();
                    break;
                case 4:
                    tempNexID3TagText = mTimedMetadata.getGenre();
                    break;
                case 6:
                    tempNexID3TagText = mTimedMetadata.getTrackNumber();
                    break;
                case 7:
                    tempNexID3TagText = mTimedMetadata.getYear();
                    break;
                case 9:
                    tempNexID3TagText = mTimedMetadata.getPrivateFrame();
                    break;
                case 11:
                    tempNexID3TagText = mTimedMetadata.getText();
                    break;
                case 12:
                    {
                        boolean bFlag = false;
                        ArrayList<NexID3TagText> tempNexID3TagTextArrayList = mTimedMetadata.getArrExtraData();

                        if (tempNexID3TagTextArrayList != null) {
                            for (int j = 0;j < tempNexID3TagTextArrayList.size(); j++) {
                                tempNexID3TagText = tempNexID3TagTextArrayList.get(j);
                                // A frame whose encoding name is not supported throws here, and
                                // the catch below turns that into a 0 result.
                                String extraDataID = new String(tempNexID3TagText.getExtraDataID(), 0, tempNexID3TagText.getExtraDataID().length, tempNexID3TagText.getEncodingTypeName());
                                NexLog.d(LOG_TAG, "Extra ID : "+extraDataID+" , " + TagID);
                                if (TagID.equals(extraDataID)) {
                                    bFlag = true;
                                    break;
                                } else
                                    tempNexID3TagText = null;
                            }
                        }

                        if(!bFlag)
                            tempNexID3TagText = null;
                    }
                    break;
            }
        }catch (Throwable e) {
            NexLog.d(LOG_TAG,"Exception - onTimedMetaRenderRender() : "+e.getMessage());
        }

        if(tempNexID3TagText != null && tempNexID3TagText.getTextData() != null){
            ret = tempNexID3TagText.getEncodingType();
            tempNexID3TagText = null;
        }else
            tempNexID3TagText = null;

        return ret;
    }

    /**
     * Uses the same field selection as getTimedMetadata_EncodingType and returns the field's raw
     * text bytes. It returns null in every case where that method returns 0.
     */
    public byte[] getTimedMetadata_Data(int nType, String TagID)
    {
        byte[] ret = null;
        if(mTimedMetadata == null)
            return ret;

        NexID3TagText tempNexID3TagText = null;

        NexLog.d(LOG_TAG,"getTimedMetadata( nType : "+nType+" TagID : "+TagID+" )");

        try {
            switch(nType){
                case 0:
                    tempNexID3TagText = mTimedMetadata.getTitle();
                    break;
                case 1:
                    tempNexID3TagText = mTimedMetadata.getAlbum();
                    break;
                case 2:
                    tempNexID3TagText = mTimedMetadata.getArtist();
                    break;
                case 10:
                    tempNexID3TagText = mTimedMetadata.getComment();
                    break;
                case 4:
                    tempNexID3TagText = mTimedMetadata.getGenre();
                    break;
                case 6:
                    tempNexID3TagText = mTimedMetadata.getTrackNumber();
                    break;
                case 7:
                    tempNexID3TagText = mTimedMetadata.getYear();
                    break;
                case 9:
                    tempNexID3TagText = mTimedMetadata.getPrivateFrame();
                    break;
                case 11:
                    tempNexID3TagText = mTimedMetadata.getText();
                    break;
                case 12:
                    {
                        boolean bFlag = false;
                        ArrayList<NexID3TagText> tempNexID3TagTextArrayList = mTimedMetadata.getArrExtraData();

                        if (tempNexID3TagTextArrayList != null) {
                            for (int j = 0;j < tempNexID3TagTextArrayList.size(); j++) {
                                tempNexID3TagText = tempNexID3TagTextArrayList.get(j);
                                String extraDataID = new String(tempNexID3TagText.getExtraDataID(), 0, tempNexID3TagText.getExtraDataID().length, tempNexID3TagText.getEncodingTypeName());
                                if (TagID.equals(extraDataID)) {
                                    bFlag = true;
                                    break;
                                } else
                                    tempNexID3TagText = null;
                            }
                        }

                        if(!bFlag)
                            tempNexID3TagText = null;
                    }
                    break;
            }
        }catch (Throwable e) {
            NexLog.d(LOG_TAG,"Exception - onTimedMetaRenderRender() : "+e.getMessage());
        }

        if(tempNexID3TagText != null && tempNexID3TagText.getTextData() != null){
            ret = tempNexID3TagText.getTextData();
            tempNexID3TagText = null;
        }else
            tempNexID3TagText = null;

        return ret;
    }

    public byte[] getCurrentSubtitleByteArray(){
        return mCurrentSubtitleData;
    }

    /**
     * mCurrentSubtitleData is null before the first byte-type caption and after an unknown caption
     * type; the length is then 0.
     */
    public int getCurrentSubtitleDataLength(){
        int result = 0;
        if (mCurrentSubtitleData != null)
            result = mCurrentSubtitleData.length;
        return result;
    }

    /**
     * The remove time is the caption's start time, so this returns the same value as
     * getCurrentSubtitleStartTime.
     */
    public int getCurrentSubtitleStartTime(){
        return mCurrentSubtitleStartTime;
    }
    public int getCurrentSubtitleRemoveTime(){
        return mCurrentSubtitleRemoveTime;
    }
    public int getCurrentSubtitleEndTime(){
        return mCurrentSubtitleEndTime;
    }

    public int getCurrentSubtitleEncodingType(){
        return mCurrentSubtitleEncodingType;
    }


    /**
     * May hold the string of an earlier caption, because byte-type captions do not clear it.
     * Unknown caption types and failures set it to an empty string.
     */
    public String getCurrentSubtitleString(){
        if(mCurrentSubtitleString == null){
            NexLog.d(LOG_TAG, "subtitleString is null");
        }
        return mCurrentSubtitleString;
    }

    public int getCurrentSubtitleType(){
        return mCurrentSubtitleType;
    }

    /**
     * Copies the percentage from the store listener when one exists and keeps it, so the last
     * known value is returned otherwise.
     */
    public int getDownloadPercentage(){
        if(mNexListenerObject != null) {
            percentageDownload = mNexListenerObject.mDownloadPercentage;
        }
        return percentageDownload;
    }

    public void setToOfflineMode(){
        mNexPlayer.setOfflineMode(true, true);
    }


    private boolean downloaded = false;
    protected NxbInfo           mNxbInfo     = null;
    protected File              mStoreInfoFile    = null;
    private String              mStoreInfoPath    = null;
    private NexOfflineStoreController mStoreController;
    /**
     * Receives store events and exposes mDownloadPercentage. It is created once with the player
     * and shared with every store controller that downloadStream builds.
     */
    public NexListenerObject mNexListenerObject = new NexListenerObject();
    public int percentageDownload = 0;

    /**
     * Starts an offline download. It puts the engine in offline mode, installs a key listener that
     * stores and restores the offline key ID through the store info file, and builds a store
     * controller wired to mNexListenerObject. It then configures and starts the store. Needs
     * setPlayer first, for both the engine and the activity context.
     */
    public void downloadStream(String uri){

        mNexPlayer.setOfflineMode(true, true);
        mNexPlayer.setOfflineKeyListener(new NexPlayer.IOfflineKeyListener() {
            // Returns the stored offline key: Offline_Key_ID read from the store info JSON
            // recorded by a successful start, then Base64-decoded. Returns null when no store has
            // started, or when the key is missing, since getString throws JSONException for a
            // missing key.
            @Override
            public byte[] onOfflineKeyRetrieveListener(NexPlayer mp) {

                byte[] result = null;
                if ( mStoreInfoFile != null ) {
                    JSONObject info = NexStoredInfoFileUtils.parseJSONObject( mStoreInfoFile );
                    try
                    {
                        String value = info.getString( "Offline_Key_ID" );
                        if ( value != null )
                        {
                            result = Base64.decode(value, Base64.DEFAULT);
                        }
                    }
                    catch ( JSONException e )
                    {
                        e.printStackTrace();
                    }
                }
                return result;
            }

            @Override
            public void onOfflineKeyStoreListener(NexPlayer mp, byte[] keyid) {

                // Keeps the key ID as Base64 text in the store settings, the form the retrieve
                // callback decodes.
                if (null != keyid) {
                    NexLog.d(LOG_TAG,"NexPlayerUnity.java - onOfflineKeyStoreListener keyId : " + Base64.encodeToString( keyid, Base64.DEFAULT ));
                    mStoreController.setOfflineStoreSetting(NexOfflineStoreController.NexOfflineStoreSetting.STRING_OFFLINE_KEY_ID, Base64.encodeToString(keyid, Base64.DEFAULT));
                }
            }

            @Override
            public void onOfflineKeyExpiredListener(NexPlayer mp) {
            }
        });


        // Created after the key listener is installed but before downloadStart, which configures
        // it. The store callback reads mStoreController only when the engine invokes it.
        mStoreController = new NexOfflineStoreController(mNexPlayer, currentActivity.getBaseContext());
        mStoreController.setListener(mNexListenerObject);
        mNexListenerObject.storeController = mStoreController;

        downloadStart(uri);
    }

    /**
     * Marks the content as DRM so openPlayer runs setdrm, which it does only while a network is
     * connected.
     */
    public void playOffline(String uri){
        mIsDRMContent = true;
        NexLog.d(LOG_TAG, "NexPlayerUnity.java - Starting offline playback : " + uri + ", " + mIsDRMContent);
        openPlayer(uri);
        // setPlayer has added the receiver already; a second one would send every event twice.
        if (mEventReceiver == null)
            addEventReceiver();
    }

    /**
     * Queues the open on the worker thread and returns at once. On the worker, DRM is prepared
     * first when flagged and a network is present, and then the engine opens mCurrentPath. A
     * non-zero return or an exception is reported through the event receiver; success arrives
     * later as onAsyncCmdComplete.
     */
    public void openPlayer(String url){
        final String urlPath = url;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    NexLog.d(LOG_TAG, "Content Uri : " + urlPath);
                    int result = 0;
                    try {
                            if (mIsDRMContent) {
                                            if (isConnectedToNetwork(currentActivity.getBaseContext())) {
                                                setdrm();
                                            }
                            }

                            // Only player 0 takes the URL here; other players open whatever
                            // setPath stored.
                            if (index == 0)
                            mCurrentPath = urlPath;

                            // Resetting the flow state lets onError handle errors again and lets
                            // startPlayer(int) run after a previous failure.
                            mPlayerState = NexPlayerUnity.PLAYER_FLOW_STATE.START_PLAY;

                            // The AES key callback is applied before each open whenever one was
                            // registered.
                            if (mNexPlayer != null)
                                if (mAESKeyFuncPtr != 0) {
                                    mNexPlayer.setAESKeyCallback(mAESKeyFuncPtr);

                                }

                        // Paths not starting with http, such as file paths, are opened with one
                        // flag combination, and http or https URLs with the other. The two open
                        // calls differ only in their last two arguments.
                        if (!mCurrentPath.startsWith("http")) {
                            result = mNexPlayer.open(mCurrentPath, null, null, 0, 1);
                            if (result != 0) {
                                mEventReceiver.onError(mNexPlayer, NexPlayer.NexErrorCode.fromIntegerValue(result));
                            }
                        } else {
                            result = mNexPlayer.open(mCurrentPath, null, null, 1, 0);
                        }
                        if (result != 0) {
                            mEventReceiver.onError(mNexPlayer, NexPlayer.NexErrorCode.fromIntegerValue(result));
                        }
                    } catch (Exception e) {
                        // A null engine or a null path surfaces as an exception here. It is
                        // reported to Unity as PLAYER_ERROR_INIT when a receiver exists.
                        if (mNexPlayer == null)
                            NexLog.e(LOG_TAG, "mNexPlayer is null");

                        if (TextUtils.isEmpty(mCurrentPath))
                            NexLog.e(LOG_TAG, "Media URL/path not set for playback");

                        NexLog.e(LOG_TAG, "Exception occurred while opening the player: " + e.getMessage());
                        if (mEventReceiver != null) {
                            mEventReceiver.onError(mNexPlayer,
                                    NexPlayer.NexErrorCode.PLAYER_ERROR_INIT);
                        }
                    }
                }
            };
        executorService.execute(r);
    }


    /**
     * Opens a local asset or expansion-file entry by file descriptor on the worker thread. Unlike
     * openPlayer, it runs setdrm whenever DRM is flagged, without a network check.
     */
    public int openFD(String path){
        final String filePath = path;
        final Runnable r = new Runnable() {
            @Override
            public void run() {

                NexLog.d(LOG_TAG, "AssetFile Name : " + filePath);
                int result = 0;
                if (mNexPlayer == null) {
                    NexLog.d(LOG_TAG, "mNexPlayer is null");
                    return;
                }
                if (mIsDRMContent) {
                    NexLog.d(LOG_TAG, "Local DRM content");
                    setdrm();
                }

                mPlayerState = NexPlayerUnity.PLAYER_FLOW_STATE.START_PLAY;
                try
                {
                    AssetFileDescriptor fd = null;
                    // Uses the same expansion-file path parsing as setSubtitleFD.
                    if(filePath.contains(currentActivity.getBaseContext().getPackageName()+".obb!")){
                        String[] splitArray = filePath.split(currentActivity.getBaseContext().getPackageName()+".obb!/");

                        String videoPath = splitArray[splitArray.length-1];

                        splitArray = splitArray[0].split("/");
                        String[] splitVersion = splitArray[splitArray.length-1].split("\\.");
                        String versionType = splitVersion[0];
                        String version = splitVersion[1];
                        int main = 0;
                        int patch = 0;
                        if(versionType.equals("main")){
                            main = Integer.parseInt(version);
                        }else{
                            patch = Integer.parseInt(version);
                        }

                        ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(currentActivity.getBaseContext(), main, patch);

                        if (expansionFile != null) {
                            fd = expansionFile.getAssetFileDescriptor(videoPath);
                        }
                    }else {
                        fd = currentActivity.getBaseContext().getAssets().openFd(NexUtil.getAssetFilePath(filePath));
                    }

                    if (mNexPlayer != null)
                        if (mAESKeyFuncPtr != 0) {
                            mNexPlayer.setAESKeyCallback(mAESKeyFuncPtr);

                        }
                    NexLog.d(LOG_TAG, "Opening MP4");
                    // If no descriptor was found, fd is null. The resulting exception is caught
                    // below and reported.
                    mNexPlayer.openFD(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    // After opening, if DRM is flagged and there is no connection or airplane mode
                    // is on, the key server and the DRM flag are cleared so later opens skip
                    // setdrm. result then holds DRM_INIT_FAILED for the catch below.
                    if (!isAirplaneModeOn(currentActivity)) {
                        if (!isConnectedToNetwork(currentActivity.getBaseContext())) {
                            if (mIsDRMContent) {
                                mKeyServer = null;
                                mIsDRMContent = false;
                                result = NexPlayer.NexErrorCode.DRM_INIT_FAILED.getIntegerCode();
                            }
                        }
                    } else {
                        if (isAirplaneModeOn(currentActivity)) {
                            if (mIsDRMContent) {
                                mKeyServer = null;
                                mIsDRMContent = false;
                                result = NexPlayer.NexErrorCode.DRM_INIT_FAILED.getIntegerCode();
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    NexLog.d(LOG_TAG, "Open FD Error" + ex.getMessage());
                    // A missing entry or a failed open becomes PLAYER_ERROR_INIT, as in openPlayer.
                    if (result == 0)
                        result = NexPlayer.NexErrorCode.PLAYER_ERROR_INIT.getIntegerCode();
                    mEventReceiver.onError(mNexPlayer, NexPlayer.NexErrorCode.fromIntegerValue(result));
                }
            }
        };

        int result = 0;
        try{
            executorService.execute(r);
        }
        catch (Exception ex){
            NexLog.d(LOG_TAG, " Open FD Error" + ex.getMessage());
            if (result != 0)
                mEventReceiver.onError(mNexPlayer, NexPlayer.NexErrorCode.fromIntegerValue(result));
        }

        // Always 0 here, because the open runs later on the worker and reports through the event
        // receiver.
        return result;
    }



    /**
     * Starts playback at msec only when the engine state is 2 and no error is being handled or has
     * been handled; otherwise the call does nothing. A successful open already calls start itself,
     * so this is for starting later.
     */
    public void startPlayer(int msec){

            NexLog.d(LOG_TAG, "StartPlay");
            if (mNexPlayer.getState() == 2
                    && mPlayerState != NexPlayerUnity.PLAYER_FLOW_STATE.BEGINNING_OF_ONERROR
                    && mPlayerState != NexPlayerUnity.PLAYER_FLOW_STATE.END_OF_ONERROR) {

                NexLog.d(LOG_TAG,"StartPlay Called");
                mNexPlayer.start(msec);
            }
    }

    /**
     * Releases the engine, the factory and the DRM module, in that order. It needs setPlayer to
     * have run, because the engine and factory are used without null checks. The engine reference
     * is kept, so isCreated turns false only because the factory is null.
     */
    public void releasePlayer(){
        mNexPlayer.release();
        mNexALFactory.release();
        mNexALFactory = null;

        if (mNexWVDRM != null) {
            NexLog.d(LOG_TAG, "DRM module is released");
            mNexWVDRM.releaseDRMManager();
            mNexWVDRM = null;
        }

    }

    /**
     * Tears down rendering first: the texture program's framebuffer and the surface binding go
     * even when no engine exists. The engine is then closed and dropped only when its state is
     * above 1. The video view is released whenever an engine and an activity exist.
     */
    public void shutDownPlayer(){
        NexLog.d(LOG_TAG, "shutDownPlayer");
        if(mTextureProgram != null){
            mTextureProgram.destroyFBO();
            mTextureProgram = null;
        }

        if(mSurfaceTexture != null){
            ((NexSurfaceTextureBinder) mVideoView).release();
            mSurfaceTexture = null;
        }

        // Without setPlayer there is no engine or view to release, so only the rendering state is
        // cleared.
        if (mNexPlayer == null || currentActivity == null) return;

        if(mNexPlayer != null){
            if (mNexPlayer.getState() > 1) {
                closeInternal();
                mNexPlayer = null;
            }
            NexLog.d(LOG_TAG, "mNexPlayer release : ");
            mVideoView.release();
        }

    }

    /**
     * Runs on the caller's thread, unlike setCaptionStream. It reads mContentInfo without a check,
     * so it needs a completed open.
     */
    public void setAudioStream(int id){

        if (mNexPlayer != null)
            mNexPlayer.setMediaStream(id, (mContentInfo.mCurrTextStreamID == -2) ? -2 : -1,
                    (mContentInfo.mCurrVideoStreamID == -2) ? -2 : -1,
                    -1);
    }

    /**
     * Queued on the worker, so it runs after any pending open. It reads mContentInfo when it runs,
     * so an open must have completed by then.
     */
    public void setCaptionStream(final int id){

        NexLog.d(LOG_TAG, "setCaptionStream set id : "+id);

        Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (mNexPlayer != null)
                        mNexPlayer.setMediaStream((mContentInfo.mCurrAudioStreamID == -2) ? -2 : -1,
                                id,
                                (mContentInfo.mCurrVideoStreamID == -2) ? -2 : -1,
                                -1);


            }
        };
        executorService.execute(r);


    }

    /**
     * Takes kbps and sends bps, so 500 becomes 500000. Values above 2147483 overflow int.
     */
    public int setMinBandwidth(final int minBW){

        NexLog.d(LOG_TAG, "setMinBandwidth(" + minBW + " kbps)");
        return mNexPlayer.changeMinBandWidthBps(minBW * 1000);
    }

    /**
     * Passes the value to the ABR controller without scaling, unlike the other two bandwidth
     * setters, and needs the controller to exist.
     */
    public int setMaxBandwidth(final int maxBW){

        NexLog.d(LOG_TAG, "setMaxBandwidth(" + maxBW + " kbps)");
        NexPlayer.NexErrorCode result = mABRController.changeMaxBandWidth(maxBW);
        NexLog.d(LOG_TAG, "setMaxBandwidth(" + maxBW + " kbps) result error: " + result);
        return result.getIntegerCode();


    }

    /**
     * Uses the same kbps-to-bps scaling and int range as setMinBandwidth, for both bounds.
     */
    public int setMinMaxBandwidth(final int minBW, final int maxBW){

        NexLog.d(LOG_TAG, "setMinMaxBandwidth(" + minBW + ", "+maxBW+" kbps)");
        return mNexPlayer.changeMinMaxBandWidthBps(minBW * 1000, maxBW * 1000);
    }





    /**
     * createStreamAndTrack builds these from content info each time an open completes; they are
     * null before that.
     */
    private ArrayList<AudioStream> mAudioStreamList;
    private ArrayList<Track> mTrackList;
    private ArrayList<CaptionStream> mCaptionStreamList;
    private NexContentInformation mContentInfo = null;

    /**
     * Scratch objects recreated on each completed open. The current-audio getters refill
     * mAudioStream from content info on every call.
     */
    private AudioStream mAudioStream;
    private Track mTrack;
    private CaptionStream mCaptionStream;

    /**
     * Decides whether opens run setdrm. setKeyServerUri and playOffline set it, and openFD clears
     * it when offline.
     */
    private boolean mIsDRMContent = false;
    private String mPersistentLicenseDataPath = null;
    private INexDRMLicenseListener mLicenseRequestListener = null;
    /**
     * Set by setSecretValueForSignature. When it is non-null, the built-in license listener signs
     * each challenge.
     */
    private String mAlticastSecret = null;
    private boolean mUseLicenseCache = false;
    /**
     * SPD settings from setProperty. The times keep these defaults unless they are set while SPD
     * is enabled.
     */
    private int localSPDEnable = 0;
    private int localSPDTime = 8000;
    private int localSPDSpeedUpSyncTime = 500;
    private int localSPDJumpSyncTime = 2000;
    /**
     * License request timeout in milliseconds, 30 seconds by default.
     */
    private int mLicenseRequestTimeout = 30000;
    private int mAESKeyFuncPtr = 0;

    private NexTextureProgram	mTextureProgram;
    public boolean mUpdateST = false;
    private SurfaceTexture mSurfaceTexture;
    private long lastSurfaceTextureTimestamp = 0;
    /**
     * Column-major 4x4 transform from setTransformMatrix, starting as identity.
     */
    private float[] mTransMatrix = new float[16];
    /**
     * Filled from the surface texture on each copy.
     */
    private float[] texMatrix = new float[16];
    /**
     * Public, so callers may set it directly. As with setScaleMode, a change shows only after the
     * next setTransformMatrix.
     */
    public int mScaleMode = ScaleMode.PLAYER_SCALE_MODE_FIT_TO_SCREEN;
    /**
     * Decoded video size, 0 until the renderer reports it.
     */
    private int mVideoWidth 	  	= 0;
    private int mVideoHeight  		= 0;
    /**
     * Unity texture size from setTextureFromUnity or updateTextureFromUnity.
     */
    private int mViewPortWidth 		= 0;
    private int	mViewPortHeight 	= 0;
    /**
     * 0-or-1 flags written by engine callbacks and read by updateFrame.
     */
    private int hasNewFrame;
    private int isBuffering;

    /**
     * Connects the engine's video output to the texture program. The view renders into the
     * program's surface texture, and every new frame raises mUpdateST for updateFrame.
     */
    private void setupGLProgram() {
        if(mVideoView != null) {

            mSurfaceTexture = mTextureProgram.getSurfaceTexture();
            ((NexSurfaceTextureBinder) mVideoView).setSurfaceTexture(mSurfaceTexture);

            mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    mUpdateST = true;
                }
            });
        }
    }

    /**
     * Resends every stored setting to the engine; setPlayer calls it after init and setProperty
     * after each change. Some settings are sent only while enabled: SPD, trackdown, low latency, a
     * positive buffer time and custom tags. Turning one of these off later sends nothing for it.
     * The low-latency buffering values are sent after the plain buffer time, so they override it.
     */
    private void setProperties() {

        if (mNexPlayer != null) {
            if (mMute)
                mNexPlayer.setVolume(0f);
            else
                mNexPlayer.setVolume(mVolumeSize);

            // SPD needs both a non-zero enable and a non-zero time; otherwise nothing SPD-related
            // is sent.
            if(localSPDEnable == 0 || localSPDTime == 0) {

            }else {
                mNexPlayer.setProperty(NexPlayer.NexProperty.ENABLE_SPD_SYNC_TO_GLOBAL_TIME, 1);
                mNexPlayer.setProperty(NexPlayer.NexProperty.ENABLE_SPD_SYNC_TO_DEVICE_TIME, 1);
                mNexPlayer.setProperty(NexPlayer.NexProperty.SET_PRESENTATION_DELAY , localSPDTime);
                mNexPlayer.setProperty(NexPlayer.NexProperty.SET_SPD_SYNC_DIFF_TIME , localSPDSpeedUpSyncTime);
                mNexPlayer.setProperty(NexPlayer.NexProperty.SET_SPD_TOO_MUCH_DIFF_TIME , localSPDJumpSyncTime);
            }

            // Fixed values sent on every call, independent of setProperty.
            mNexPlayer.setProperty(NexPlayer.NexProperty.PREFER_BANDWIDTH,100);
            mNexPlayer.setProperty(NexPlayer.NexProperty.PREFER_AV,1);
            mNexPlayer.setProperty(NexPlayer.NexProperty.MAX_BW, mPreferenceData.mMaxBandWidth);
            mNexPlayer.setProperty(NexPlayer.NexProperty.MIN_BW, mPreferenceData.mMinBandWidth);
            mNexPlayer.setProperty(NexPlayer.NexProperty.AV_SYNC_OFFSET, mPreferenceData.mAVSyncOffset);

            // Trackdown is sent only when enabled, together with its threshold as the video ratio.
            if(mPreferenceData.mIsTrackdownEnabled){
                NexLog.d(LOG_TAG,"enable TrackDown :  "+ mPreferenceData.mIsTrackdownEnabled +" threshold value : "+mPreferenceData.mTrackdownThreshold);
                mNexPlayer.setProperty(NexPlayer.NexProperty.ENABLE_TRACKDOWN,1);
                mNexPlayer.setProperty(NexPlayer.NexProperty.TRACKDOWN_VIDEO_RATIO, mPreferenceData.mTrackdownThreshold);
            }


            mNexPlayer.setProperty(NexPlayer.NexProperty.TIMESTAMP_DIFFERENCE_VDISP_WAIT, mPreferenceData.mVideoDisplayWait);
            mNexPlayer.setProperty(NexPlayer.NexProperty.TIMESTAMP_DIFFERENCE_VDISP_SKIP, mPreferenceData.mVideoDisplaySkip);
            mNexPlayer.setProperty(NexPlayer.NexProperty.START_NEARESTBW, mPreferenceData.mStartNearestBW);
            // A buffer time of 0 or less sends nothing, leaving whatever durations the engine last
            // had.
            if (mPreferenceData.mBufferTime > 0) {
                NexLog.d(LOG_TAG, "Buffering Time : mPreferenceData.mBufferTime " + mPreferenceData.mBufferTime + " msec");
                mNexPlayer.setProperty(NexPlayer.NexProperty.INITIAL_BUFFERING_DURATION, mPreferenceData.mBufferTime);
                mNexPlayer.setProperty(NexPlayer.NexProperty.RE_BUFFERING_DURATION, mPreferenceData.mBufferTime);
            }

            // Low latency setting
            if (mPreferenceData.mIsLowLatencyEnabled) {
                NexLog.d(LOG_TAG, "set LowLatency : "+ mPreferenceData.mIsLowLatencyEnabled+" value : "+ mPreferenceData.mLowLatencyValue);
                mNexPlayer.setProperty(NexPlayer.NexProperty.LIVE_VIEW_OPTION, 3);
                mNexPlayer.setProperty(NexPlayer.NexProperty.PARTIAL_PREFETCH, 1);

                // Auto control fixes both buffering durations at 500, replacing mLowLatencyValue.
                if (mPreferenceData.mIsAutoLowLatencyEnabled) {
                    NexLog.d(LOG_TAG, "set LowLatency AutoControl");
                    mNexPlayer.setProperties(75, 1);
                    mNexPlayer.setProperty(NexPlayer.NexProperty.INITIAL_BUFFERING_DURATION,500);
                    mNexPlayer.setProperty(NexPlayer.NexProperty.RE_BUFFERING_DURATION, 500);
                } else {
                    mNexPlayer.setProperty(NexPlayer.NexProperty.INITIAL_BUFFERING_DURATION, mPreferenceData.mLowLatencyValue);
                    mNexPlayer.setProperty(NexPlayer.NexProperty.RE_BUFFERING_DURATION, mPreferenceData.mLowLatencyValue);
                }
            }

            // These caption switches are sent unconditionally on every call.
            mNexPlayer.setProperty(NexPlayer.NexProperty.ENABLE_CEA708, 1);
            mNexPlayer.setProperty(NexPlayer.NexProperty.IGNORE_CEA608_TEXTMODE_COMMAND, 0);
            mNexPlayer.setProperty(NexPlayer.NexProperty.ENABLE_ID3_TTML, 1);
            mNexPlayer.setProperty(NexPlayer.NexProperty.ENABLE_WEBVTT, 1);
            if (CUSTOM_TAGS != null && !TextUtils.isEmpty(CUSTOM_TAGS)) {
                mNexPlayer.setProperty(NexPlayer.NexProperty.TIMED_ID3_META_KEY, CUSTOM_TAGS);
            }

            // Creates the ABR controller for this engine on the first call, then sets its ABR
            // switch from the preference.
            enableABRAPI(mPreferenceData.mIsABREnabled);
            mNexPlayer.setProperty(NexPlayer.NexProperty.MAX_CAPTION_LENGTH, mMaxCaptionLength);
        }
    }

    /**
     * Returns the folder wvcert under the app's files directory, creating it when neither a folder
     * nor a file exists there. A failure to create it is logged or ignored, and the path is
     * returned either way.
     */
    private String setDRMFolder(){
        File cacheFileDir = currentActivity.getFilesDir();// /data/data/CURRENTPACKAGENAME/files

        String drmFolderPath = "";

        drmFolderPath = cacheFileDir.getAbsolutePath() + "/wvcert";
        NexLog.d(LOG_TAG, "Set DRM Folder Path : " + drmFolderPath);

        File curCacheDir = new File(drmFolderPath);
        try {
            if(false == curCacheDir.isDirectory() && false == curCacheDir.isFile()) {
                NexLog.d(LOG_TAG, "make DRM cache folder: " + drmFolderPath);
                curCacheDir.mkdirs();
            }
        }catch(Exception e){
            NexLog.e(LOG_TAG, "Set DRM Folder Path : " + e.getMessage());
            e.printStackTrace();
        }
        NexLog.d(LOG_TAG, " drmFolderPath : " + drmFolderPath);
        return drmFolderPath;
    }

    /**
     * Prepares DRM for the next open. The NexWVDRM module is created once and reused until
     * releasePlayer, or an open result of 44, releases it. The method sets the timeout, optional
     * headers and a license listener, then initializes with the key server. Success enables media
     * DRM on the engine; failure reports DRM_INIT_FAILED through the receiver.
     */
    private void setdrm(){
        NexLog.d(LOG_TAG, "DRM module is created");

        String	strProviderName = "libnexplayerengine.so";

        int drmType = 2;
        int drmMode = 0;
        // License caching selects mode 3 instead of 0.
        if(mUseLicenseCache) {
            drmMode = 3;
        }

        String strCertPath = setDRMFolder();

        if(mNexWVDRM == null)
            mNexWVDRM = new NexWVDRM(mNexPlayer);

        if(mNexWVDRM != null)
            mNexWVDRM.setLicenseRequestTimeout(mLicenseRequestTimeout);

        if(optionalHeaders.size()>0) {
            if (mNexWVDRM != null) {
                mNexWVDRM.setNexWVDrmOptionalHeaderFields(optionalHeaders);
            }
        }


        // Without a custom listener from the caller, a built-in one is installed.
        if(mLicenseRequestListener == null) {
            if(mNexWVDRM != null) {
                mNexWVDRM.setLicenseRequestListener(
                        new INexDRMLicenseListener() {
                            @Override
                            public byte[] onLicenseRequest(byte[] licenseChallenge) {


                                // With a secret set, the challenge is Base64-encoded without line
                                // breaks, hashed together with the header values, and added as
                                // license-signature. The headers are passed to the module again so
                                // later requests carry the signature. The listener always returns
                                // an empty array.
                                if (mAlticastSecret != null) {
                                    NexLog.d(LOG_TAG, "license request data : " + licenseChallenge);

                                    String challange = Base64.encodeToString(licenseChallenge, Base64.NO_WRAP);

                                    String sign = generateHashForAlticast(challange);
                                    optionalHeaders.put("license-signature",sign);

                                    mNexWVDRM.setNexWVDrmOptionalHeaderFields(optionalHeaders);

                                }

                                return new byte[0];
                            }
                        }
                );
            }

        }
        else {
            if(mNexWVDRM != null) {
                mNexWVDRM.setLicenseRequestListener(mLicenseRequestListener);
            }
        }




        int initFlag = -1;
        if(mNexWVDRM != null) {
            initFlag = mNexWVDRM.initDRMManagerMulti(mNexPlayer, strProviderName, strCertPath, mKeyServer, drmMode);
        }

        NexLog.d(LOG_TAG, "init DRM result : " + initFlag);

        if(initFlag == 0){

            if(mNexWVDRM != null)
                mNexWVDRM.enableWVDRMLogs(true);

            if(mNexPlayer != null)
                mNexPlayer.setProperties(PlayerProperty.NEXPLAYER_PROPERTY_ENABLE_MEDIA_DRM, drmType);
        }
        else
        {
            NexLog.d(LOG_TAG, "init DRM is fail : " + initFlag);
            mEventReceiver.onError(mNexPlayer, NexPlayer.NexErrorCode.DRM_INIT_FAILED);

        }
    }

    /**
     * Turns bytes into lowercase hex, two digits per byte with the high nibble first; the do-while
     * runs exactly twice per byte. Example: (byte) 0xA5 is -91; after sign extension, >>> 4 and
     * the 0x0F mask it gives 10, so 'a'. Then b & 0x0F gives 5, producing "a5". A 20-byte SHA-1
     * digest gives 40 characters.
     */
    private String convertToHex(byte[] data) {

        StringBuilder buf = new StringBuilder();
        for (byte b : data) {

            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {

                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;

            } while (two_halfs++ < 1);

        }
        return buf.toString();
    }

    /**
     * Builds the text to hash in a fixed order. It concatenates whichever of the gamecode, pid,
     * system-id, content-id and content-type header values are present, then the secret, the
     * timestamp header and the Base64 challenge. A missing timestamp header is appended as the
     * text "null", as Java string concatenation does with null. Returns the hex SHA-1, or an empty
     * string if SHA-1 is unavailable.
     */
    private String generateHashForAlticast(String challange) {
        String secret = "";

        if (optionalHeaders.containsKey("license-gamecode")) {
            secret += optionalHeaders.get("license-gamecode");
        }

        if (optionalHeaders.containsKey("license-pid")) {
            secret += optionalHeaders.get("license-pid");
        }

        if (optionalHeaders.containsKey("license-system-id")) {
            secret += optionalHeaders.get("license-system-id");
        }

        if (optionalHeaders.containsKey("license-content-id")) {
            secret += optionalHeaders.get("license-content-id");
        }

        if (optionalHeaders.containsKey("license-content-type")) {
            secret += optionalHeaders.get("license-content-type");
        }

        secret += mAlticastSecret;

        secret += optionalHeaders.get("license-timestamp");
        secret += challange;

        String sha1 = "";
        try
        {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            // getBytes uses the platform default charset, which on Android is UTF-8.
            byte[] buffer = secret.getBytes();
            crypt.update(buffer, 0, buffer.length);
            byte[] sha1hash = crypt.digest();

            sha1 = convertToHex(sha1hash);

        }
        catch(NoSuchAlgorithmException e)
        {
            NexLog.e(LOG_TAG, "SHA1 error : " + e.toString());
        }
        return sha1;
    }

    /**
     * Pushes the track, stream and language choices plus the cache path into the store controller,
     * then starts the store. Returns the start result; 0 also records mStoreInfoPath and mStoreInfoFile.
     */
    private int downloadStream(NexOfflineStoreController storeController, String wantedURL, NexPreferenceData prefData){

        String cacheTitle = NexFileIO.getContentTitle(wantedURL);
        // Scales the stored bandwidth by 1000, e.g. 500 becomes 500000. The preference keeps its
        // own value, so a second download asks for the same track.
        int bandWidth = prefData.mStoreTrackBW * 1000;

        // The cache folder path takes the folder preference, the content title and the scaled
        // bandwidth as inputs.
        String cacheFolderPath = NexFileIO.getCacheFolderPath(prefData.mCacheFolder, cacheTitle, bandWidth);

        NexLog.d(LOG_TAG, "NexPlayerUnity.java - cacheFolder : " + cacheFolderPath);
        storeController.setOfflineStoreSetting(
                NexOfflineStoreController.NexOfflineStoreSetting.INTEGER_BANDWIDTH, bandWidth);
        storeController.setOfflineStoreSetting(
                NexOfflineStoreController.NexOfflineStoreSetting.INTEGER_AUDIO_STREAM_ID, prefData.mStoreStreamIDAudio);
        storeController.setOfflineStoreSetting(
                NexOfflineStoreController.NexOfflineStoreSetting.INTEGER_AUDIO_TRACK_ID, prefData.mStoreTrackIDAudio);
        storeController.setOfflineStoreSetting(
                NexOfflineStoreController.NexOfflineStoreSetting.INTEGER_VIDEO_STREAM_ID, prefData.mStoreStreamIDVideo);
        storeController.setOfflineStoreSetting(
                NexOfflineStoreController.NexOfflineStoreSetting.INTEGER_TEXT_STREAM_ID, prefData.mStoreStreamIDText);
        storeController.setOfflineStoreSetting(
                NexOfflineStoreController.NexOfflineStoreSetting.INTEGER_CUSTOM_ATTRIBUTE_ID, prefData.mStoreStreamIDCustomAttr);
        storeController.setOfflineStoreSetting(
                NexOfflineStoreController.NexOfflineStoreSetting.STRING_PREFER_LANGUAGE_AUDIO, prefData.mStorePrefLanguageAudio);

        storeController.setOfflineStoreSetting(
                NexOfflineStoreController.NexOfflineStoreSetting.STRING_PREFER_LANGUAGE_TEXT, prefData.mStorePrefLanguageText);
        storeController.setOfflineStoreSetting(
                NexOfflineStoreController.NexOfflineStoreSetting.STRING_STORE_PATH, cacheFolderPath);

        // drmType is a bit set: 1 when media DRM is enabled and 2 when the software DRM branch
        // below applies, so both together give 3.
        int drmType = 0;
        String nexMediaDrmKeyServerUri = "";
        if (prefData.mEnableMediaDRM) {
            nexMediaDrmKeyServerUri = prefData.mWidevineDRMServerKey;
            // An NxbInfo of type mediadrm supplies its own key server in extra 0, replacing the
            // preference.
            if (mNxbInfo != null) {
                if (mNxbInfo.getType().equals("mediadrm")) {
                    nexMediaDrmKeyServerUri = mNxbInfo.getExtra(0);
                }
            }
            NexLog.d(LOG_TAG,"NexPlayerUnity.java - setNexMediaDrmKeyServerUri ( "+nexMediaDrmKeyServerUri+" )");
            storeController.setOfflineStoreSetting(NexOfflineStoreController.NexOfflineStoreSetting.STRING_MEDIA_DRM_KEY_SERVER_URL, nexMediaDrmKeyServerUri);

            drmType |= 1;
        }
        // Starts as the media DRM URI, so the log line shows a value even when the branch below is
        // skipped. Both branches write the same STRING_MEDIA_DRM_KEY_SERVER_URL setting, so when
        // both run the later value is the one stored.
        String nexWVKeyServerUri = nexMediaDrmKeyServerUri;
        if((NexPlayer.NexSDKType.DEFAULT == NexPlayer.getSDKType() || NexPlayer.NexSDKType.VM == NexPlayer.getSDKType()) && prefData.mEnableWVSWDRM) {
            nexWVKeyServerUri = prefData.mWidevineDRMServerKey;
            if (mNxbInfo != null) {
                if (mNxbInfo.getType().equals("wvdrm") || mNxbInfo.getType().equals("mediadrm")) {
                    nexWVKeyServerUri = mNxbInfo.getExtra(0);
                }
            }

            NexLog.d(LOG_TAG,"NexPlayerUnity.java - setNexWVKeyServerUri ( "+nexWVKeyServerUri+" )");
            storeController.setOfflineStoreSetting(NexOfflineStoreController.NexOfflineStoreSetting.STRING_MEDIA_DRM_KEY_SERVER_URL, nexWVKeyServerUri);
            drmType |= 2;
        }
        NexLog.d(LOG_TAG, "NexPlayerUnity.java - OfflineStoreSettings : "+bandWidth+", "+prefData.mStoreStreamIDAudio+", "+prefData.mStoreTrackIDAudio+", "+prefData.mStoreStreamIDVideo+", "+prefData.mStoreStreamIDText+", "+prefData.mStoreStreamIDCustomAttr+", "+prefData.mStorePrefLanguageAudio+", "+prefData.mStorePrefLanguageText+", "+drmType+", "+nexWVKeyServerUri+", "+cacheFolderPath);
        storeController.setOfflineStoreSetting(
                NexOfflineStoreController.NexOfflineStoreSetting.INTEGER_DRM_TYPE, drmType);

        // The store info file path is made from the folder, the URL and the bandwidth. On a
        // successful start it is kept so the offline key callbacks can read it.
        String uniqueStoreFilePath = NexFileIO.makeUniqueStoreInfoFileName(prefData.mStoreInfoFolder, wantedURL, bandWidth);
        String storeInfoFile = prefData.mStoreInfoFolder + uniqueStoreFilePath;


        int result = storeController.startOfflineStore(wantedURL, storeInfoFile, (prefData.mUseUDP) ? 1 : 0);
        if(result == 0){
            mStoreInfoPath = storeInfoFile;
            mStoreInfoFile = new File(storeInfoFile);
            NexLog.d(LOG_TAG,"NexPlayerUnity.java - startOfflineStore result v1 : "+result+" mStoreInfoPath : "+mStoreInfoPath);
        }

        return result;
    }

    /**
     * Overwrites the cache folders with fixed paths, enables both DRM kinds and takes the key
     * server from mStoreKeyServer. It then normalizes the URL and starts the store for streams. A
     * non-zero start result is only logged.
     */
    private void downloadStart(String wantedURL){
        int downloadResult;

        mPreferenceData.mCacheFolder = "/sdcard/NexPlayerCache/";
        mPreferenceData.mStoreInfoFolder = "/sdcard/NexPlayerCache/";
        mPreferenceData.mEnableMediaDRM = true;
        mPreferenceData.mEnableWVSWDRM = true;
        mPreferenceData.mWidevineDRMServerKey = mStoreKeyServer;

        try {
            // Decoding and then rebuilding the URL through the multi-argument URI constructor
            // re-quotes characters that are illegal in a URI: "a%20b" decodes to "a b", and
            // toASCIIString turns it back into "a%20b". If a step throws, the URL keeps whatever
            // the earlier steps produced, such as the decoded form.
            wantedURL = URLDecoder.decode(wantedURL, "UTF-8");

            URL url = new URL(wantedURL);
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            wantedURL = uri.toASCIIString();

        } catch (UnsupportedEncodingException e) {
            NexLog.d(LOG_TAG,"Exception during the url encoding");
            e.printStackTrace();
        } catch (MalformedURLException e) {
            NexLog.d(LOG_TAG,"Exception during the url encoding");
            e.printStackTrace();
        } catch( URISyntaxException e){
            NexLog.d(LOG_TAG,"Exception during the url encoding");
            e.printStackTrace();
        }

        NexLog.d(LOG_TAG,"NexPlayerUnity.java - downloadStart : wantedURL : " + wantedURL+", wantedKeyServer : " + mPreferenceData.mWidevineDRMServerKey);

        // URLs ending in .mp4 skip the store entirely and count as success; nothing is downloaded
        // for them here.
        if(wantedURL.endsWith(".mp4")){
            NexLog.d(LOG_TAG,"NexPlayerUnity.java - downloadStart {MP4} : " + wantedURL+", wantedKeyServer : "+ mPreferenceData.mWidevineDRMServerKey);
            downloadResult = 0;
        }
        else{
            NexLog.d(LOG_TAG,"NexPlayerUnity.java - downloadStart {Stream} : " + wantedURL +", wantedKeyServer : "+ mPreferenceData.mWidevineDRMServerKey);
            downloadResult = downloadStream(mStoreController, wantedURL, mPreferenceData);
        }

        if(downloadResult != 0) {
            NexLog.d(LOG_TAG,"NexPlayerUnity.java - errorOnDownloadStart : "+NexPlayer.NexErrorCode.fromIntegerValue(downloadResult));
        }
    }

    /**
     * These need mStoreController, which downloadStream creates.
     */
    private void StopDownload(){
        mStoreController.stopOfflineStore();
    }
    private void PauseDownload(){
        mStoreController.pauseOfflineStore();
    }
    private void ResumeDownload(){
        mStoreController.resumeOfflineStore();
    }

    /**
     * A network that is still connecting counts as connected. No active network, or no
     * connectivity service, means not connected.
     */
    private boolean isConnectedToNetwork(Context context){
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isConnected = false;

        if (cm != null)
        {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();
        }

        return isConnected;
    }

    /**
     * A missing setting reads as 0, which means airplane mode is off.
     */
    private boolean isAirplaneModeOn(Activity activity){

        return Settings.System.getInt(activity.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    long targetBW;
    /**
     * Returns the bandwidth of the current track: of the current audio stream when the media type
     * is 1, otherwise of the current video stream. Returns -1 when nothing is found or the value
     * is not positive. While a setTrack target is pending, it also re-enables ABR when the current
     * track is below the target and the next track in the array is lower still. Example: tracks
     * 3000, 2000, 1000, target 2500 and current 2000 give 2000 < 2500 and 1000 < 2000, so ABR is
     * re-enabled and the flag cleared.
     */
    private long getCurrentBitrate() {
        NexContentInformation contentInfo = mNexPlayer.getContentInfo();
        long retValue = 0;
        int retStreamID = -1;

        if (contentInfo != null) {
            if (contentInfo.mMediaType == 1)
                retStreamID = contentInfo.mCurrAudioStreamID;
            else
                retStreamID = contentInfo.mCurrVideoStreamID;

            for (int i = 0; i < contentInfo.mStreamNum; i++) {
                if (retStreamID == contentInfo.mArrStreamInformation[i].mID) {
                    for (int j = 0; j < contentInfo.mArrStreamInformation[i].mArrTrackInformation.length; j++) {
                        if (contentInfo.mArrStreamInformation[i].mCurrTrackID == contentInfo.mArrStreamInformation[i].mArrTrackInformation[j].mTrackID) {
                            retValue = contentInfo.mArrStreamInformation[i].mArrTrackInformation[j].mBandWidth;
                            if (targetBWSetted) {
                                if (retValue < targetBW &&  (j+1 < contentInfo.mArrStreamInformation[i].mArrTrackInformation.length &&
                                        retValue > contentInfo.mArrStreamInformation[i].mArrTrackInformation[j+1].mBandWidth)) {
                                    mABRController.setABREnabled(true);
                                    targetBWSetted = false;
                                }
                            }

                            break;
                        }
                    }
                }
            }
        } else {
            Log.d(LOG_TAG, "GET CURRENT BITRATE - Content info is NULL");
        }

        if (retValue <= 0) {
            Log.d(LOG_TAG, "GET CURRENT BITRATE - Current bitrate is not expected");
        }

        return (retValue > 0) ? retValue : -1;
    }

    private void addEventReceiver(){

        // A single receiver handles every engine callback for this player. Most callbacks forward
        // a status to Unity or update the fields that the getters and updateFrame read.
        mEventReceiver = new NexEventReceiver() {
            @Override
            public void onEndOfContent(NexPlayer mp) {
                SendEventToUnity(NexPlayerUnityEvent.NEXUNITY_EVENT_END_OF_CONTENT, 0,0,0);
                NexLog.d(LOG_TAG, " onEndOfContent");
            }

            @Override
            public void onRTSPCommandTimeOut(NexPlayer mp) {
            }

            @Override
            public void onStartVideoTask(NexPlayer mp) {
                NexLog.d(LOG_TAG, " onStartVideoTask");
            }

            @Override
            public void onStartAudioTask(NexPlayer mp) {
                NexLog.d(LOG_TAG, " onStartAudioTask");
            }

            @Override
            public void onTime(NexPlayer mp, int msec) {

                SendEventToUnity(NexPlayerUnityEvent.NEXUNITY_EVENT_TIME, msec,0,0);
                NexLog.d(LOG_TAG, " onTime"+msec);
                // When the value changed, getCurrentBitrate runs twice, once to compare and once
                // to store, so its ABR check can run twice per tick. The log shows the old value.
                if(mCurrBitrate != getCurrentBitrate()) {
                    Log.d(LOG_TAG, "BITRATE CHANGED " + mCurrBitrate);
                    mCurrBitrate = getCurrentBitrate();
                }
            }
            @Override
            public void onRecording(NexPlayer mp, int Msec, int Byte) {
            }
            @Override
            public void onRecordingEnd(NexPlayer mp, int Result) {
            }
            @Override
            public void onRecordingErr(NexPlayer mp, int Error) {
            }

            @Override
            public void onProgramTime(NexPlayer mp, String date_time, long milliSecond) {
                NexLog.d(LOG_TAG, " onProgramTime");
            }

            @Override
            public void onError(NexPlayer mp, NexPlayer.NexErrorCode errorcode) {
                NexLog.e(LOG_TAG, "onError: " + errorcode);

                // Re-entry guard: while an error is being handled, further errors are ignored. The
                // state leaves BEGINNING_OF_ONERROR only when the runnable below finds engine
                // state 2 or 1, or when the next open resets it. After a stop in state 3 or 4 it
                // stays, so later errors are dropped until the next open.
                if(mPlayerState == NexPlayerUnity.PLAYER_FLOW_STATE.BEGINNING_OF_ONERROR){
                    return;
                }
                mPlayerState = NexPlayerUnity.PLAYER_FLOW_STATE.BEGINNING_OF_ONERROR;

                // Unity gets event 6 with the integer code (0 without one) before any local
                // handling.
                SendEventToUnity(NexPlayerUnityEvent.NEXUNITY_EVENT_ERROR, (errorcode == null) ? 0 : errorcode.getIntegerCode(),0,0);
                if (errorcode == null) {
                    NexLog.d(LOG_TAG, "onError : Unknown Error Occured with Invalid errorcode object");
                } else {

                    // The category switch only chooses log text.
                    switch (errorcode.getCategory()) {
                        case AUTH:
                            NexLog.d(LOG_TAG, "You are not authorized to view this content, or it was not possible to verify your authorization, for the following reason:\n\n" + errorcode.getDesc());
                            break;
                        case GENERAL:
                            NexLog.d(LOG_TAG, "The content cannot be played back for the following reason:\n\n" + errorcode.getDesc());
                            break;
                        case NETWORK:
                            NexLog.d(LOG_TAG, "The content cannot be played back because of a problem with the network.  This may be temporary, and trying again later may resolve the problem.\n\n(" + errorcode.getDesc() + ")");
                            break;
                        case PROTOCOL:
                            NexLog.d(LOG_TAG, "The content cannot be played back because of a protocol error.  This may be due to a problem with the network or a problem with the server you are trying to access.  Trying again later may resolve the problem.\n\n(" + errorcode.name() + ")");
                            break;
                        case CONTENT_ERROR:
                            NexLog.d(LOG_TAG, "The content cannot be played back, probably because of an error in the format of the content (0x" +
                                    Integer.toHexString(errorcode.getIntegerCode()) + ": " + errorcode.name() + ").");
                            break;
                        case NOT_SUPPORT:
                            NexLog.d(LOG_TAG, "The content cannot be played back because it uses a feature which is not supported by NexPlayer.\n\n(" + errorcode.getDesc() + ")");
                            break;
                        case INTERNAL:
                        case API:
                        case BASE:
                        case NO_ERROR:
                            NexLog.d(LOG_TAG, "An internal error occurred while attempting to open the media: " + errorcode.name());
                            break;
                        case DOWNLOADER:
                            NexLog.d(LOG_TAG, "Download has the problem\n\n(" + errorcode.name() + ")");
                            break;
                        case SYSTEM:
                            NexLog.d(LOG_TAG, "SYSTEM has the problem\n\n(" + errorcode.name() + ")");
                            break;
                        default:
                            break;
                    }

                    // Engine cleanup is posted to the UI thread. States 3 and 4 are stopped and
                    // state 2 is closed. In states 2 and 1 the flow moves to END_OF_ONERROR, which
                    // still blocks startPlayer(int) until the next open resets it.
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mNexPlayer == null) {
                                return;
                            }

                            int state = mNexPlayer.getState();
                            if (state == 4
                                    || state == 3) {
                                mNexPlayer.stop();
                            } else if (state == 2) {
                                closeInternal();
                                mPlayerState = NexPlayerUnity.PLAYER_FLOW_STATE.END_OF_ONERROR;
                            } else if (state == 1) {
                                mPlayerState = NexPlayerUnity.PLAYER_FLOW_STATE.END_OF_ONERROR;
                            }
                        }
                    });
                }
            }

            @Override
            public void onSignalStatusChanged(NexPlayer mp, int oldStatus,
                                              int newStatus) {
            }

            @Override
            public void onStateChanged(NexPlayer mp, int oldState, int newState) {
                NexLog.d(LOG_TAG, " onStateChanged: " + newState);
            }

            @Override
            public void onTimeshiftErr(NexPlayer mp, int what) {
            }

            @Override
            public void onTimeshift(NexPlayer mp, int currBufferTime,
                                    int totalBufferTime) {
            }

            @Override
            public void onAsyncCmdComplete(NexPlayer mp, int cmd, int result, int param1, int param2) {
                // Every completion goes to Unity, with the command as subid plus the result and
                // param1, before any local handling.
                SendEventToUnity(NexPlayerUnityEvent.NEXUNITY_EVENT_ASYNC_COMPLETE, cmd,result,param1);
                switch (cmd) {
                    case 11:
                        NexLog.d(LOG_TAG, "onAsyncCmdComplete : SEEK");
                        break;
                    case 9:
                        NexLog.d(LOG_TAG, "onAsyncCmdComplete : PAUSE");
                        break;
                    case 1:
                    case 2:
                        NexLog.d(LOG_TAG, "onAsyncCmdComplete : OPEN");
                        // On a successful open, content info and the stream lists are refreshed
                        // and a pending asset subtitle or subtitle path is applied. The
                        // first-frame property is then set and playback starts at 0, with the
                        // autoplay choice passed as its negation. mIsLive is computed after start.
                        if (result == 0) {
                            NexLog.d(LOG_TAG, " onAsyncCmdComplete going to START!! PLAYER_ERROR_NONE");
                            mContentInfo = mNexPlayer.getContentInfo();
                            createStreamAndTrack();
                            debugArrayList();

                            if (mAssetSubtitleDescriptor != null) {
                                mNexPlayer.changeSubtitleFD(mAssetSubtitleDescriptor);
                            }
                            else {
                                if(mSubtitlePath != null) {
                                    mNexPlayer.changeSubtitlePath(mSubtitlePath);
                                }
                            }
                            setThumbnail();

                            mNexPlayer.start(0, !mAutoPlay);
                            // A negative duration after open marks the content as live for
                            // getTotalTime; any other duration marks it as not live.
                            mIsLive = mNexPlayer.getContentInfoInt(1) < 0;
                        }
                        else if(result == 44){
                            // On this result the DRM module is released, so the next setdrm builds
                            // a new one, and then the error is reported.
                            if(mNexWVDRM != null) {
                                NexLog.d(LOG_TAG, "DRM module is released");
                                mNexWVDRM.releaseDRMManager();
                                mNexWVDRM = null;
                            }

                            if (result == 6) {
                                onError(mp, NexPlayer.NexErrorCode.fromIntegerValue(10));
                            } else
                                onError(mp, NexPlayer.NexErrorCode.fromIntegerValue(result));
                        }
                        else {
                            if (result == 6) {
                                onError(mp, NexPlayer.NexErrorCode.fromIntegerValue(10));
                            } else
                                onError(mp, NexPlayer.NexErrorCode.fromIntegerValue(result));
                        }
                        break;
                    case 15:
                        NexLog.d(LOG_TAG,"onAsynCmdComplete : Set ExtSubtitle");
                        break;

                    // Refreshes content info after a stream switch; the current track and stream
                    // getters read it.
                    case 49:
                        NexLog.d(LOG_TAG, "onAsyncCmdComplete : SET_MEDIA_STREAM");
                        if (result == 0) {
                            mContentInfo = mNexPlayer.getContentInfo();
                        } else {
                            onError(mp, NexPlayer.NexErrorCode.fromIntegerValue(result));
                        }
                        break;

                    case 8:
                        NexLog.d(LOG_TAG, "onAsyncCmdComplete : Stop");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onSessionData(NexPlayer mp, NexSessionData[] data) {
            }

            @Override
            public void onDataInactivityTimeOut(NexPlayer mp) {
            }

            @Override
            public void onPauseSupervisionTimeOut(NexPlayer mp) {
            }

            // Buffering events use subid 0 for begin, 1 for progress with the percent, and 2 for
            // end with 100.
            @Override
            public void onBuffering(NexPlayer mp, int percent) {
                SendEventToUnity(NexPlayerUnityEvent.NEXUNITY_EVENT_BUFFERING, 1,percent,0);
            }

            @Override
            public void onBufferingBegin(NexPlayer mp) {
                isBuffering = 1;
                SendEventToUnity(NexPlayerUnityEvent.NEXUNITY_EVENT_BUFFERING, 0,0,0);
                NexLog.d(LOG_TAG, " onBufferingBegin");
            }

            @Override
            public void onBufferingEnd(NexPlayer mp) {
                isBuffering = 0;
                SendEventToUnity(NexPlayerUnityEvent.NEXUNITY_EVENT_BUFFERING, 2,100,0);
                NexLog.d(LOG_TAG, " onBufferingEnd");
            }

            @Override
            public void onAudioRenderCreate(NexPlayer mp, int sampleRate,
                                            int channels) {
            }

            @Override
            public void onAudioRenderPrepared(NexPlayer mp) {
            }

            @Override
            public void onAudioRenderDelete(NexPlayer mp) {
            }

            @Override
            public void onVideoRenderCreate(NexPlayer mp, int videoWidth,
                                            int videoHeight, Object colorInformation) {
                NexLog.d(LOG_TAG, " onVideoRenderCreate");
            }

            @Override
            public void onVideoRenderPrepared(NexPlayer mp) {

                NexLog.d(LOG_TAG, " onVideoRenderPrepared");
            }

            @Override
            public void onVideoRenderRender(NexPlayer mp) {
                // Tells updateFrame that a new frame is ready to copy.
                hasNewFrame = 1;
                NexLog.d(LOG_TAG, " onVideoRenderRender");
            }

            @Override
            public void onVideoRenderDelete(NexPlayer mp) {


            }

            @Override
            public void onVideoRenderCapture(NexPlayer mp, int width,
                                             int height, int nPixelByte, Object objectByteCaptureBuffer) {
            }

            @Override
            public void onTextRenderInit(NexPlayer nexPlayer, int totalTextTrackNum) {
            }

            // Stores the caption's times, encoding and type, then fills the data field or the
            // string field according to the type. Whatever happens, the finally block sends the
            // text-render event so Unity reads the fields, even after a failure.
            @Override
            public void onTextRenderRender(NexPlayer mp,
                                           int TextTrackNum, NexClosedCaption textInfo) {

                try {
                    mCurrentSubtitleStartTime = textInfo.getCaptionTime()[0];
                    mCurrentSubtitleEndTime = textInfo.getCaptionTime()[1];
                    mCurrentSubtitleRemoveTime = textInfo.getCaptionTime()[0];

                    mCurrentSubtitleEncodingType = textInfo.getEncodingType();
                    mCurrentSubtitleType =  textInfo.getCaptionType();

                    switch(mCurrentSubtitleType){
                        case 2:
                        case 3:
                        case 4:
                            mCurrentSubtitleData = textInfo.getTextData();
                            break;
                        // Each of these caption types has its own byte getter.
                        case 1342177282:
                            mCurrentSubtitleData = textInfo.getTextDataforTTML();
                            break;
                        case 1342177280:
                            mCurrentSubtitleData = textInfo.getTextDataFor3GPPTT();
                            break;
                        case 1342177281:
                            mCurrentSubtitleString = textInfo.getTextStringForWebVTT();
                            break;
                        case 1342177296:
                        case 1342177297:
                        case 1342177298:
                            mCurrentSubtitleString = textInfo.getString();
                            //TextInfo contain string type subtitle
                            break;
                        // Unknown types clear the data and set an empty string, so Unity reads
                        // length 0 and "".
                        default:
                            mCurrentSubtitleData = null;
                            mCurrentSubtitleString = "";
                            //UnknownType
                            break;
                    }

                } catch (Exception e){
                    e.printStackTrace();
                    mCurrentSubtitleString = "";
                } finally {
                    SendEventToUnity(NexPlayerUnityEvent.NEXUNITY_EVENT_TEXT_RENDER, 0,0,0);
                }
            }

            @Override
            public void onDownloaderError(NexPlayer mp, int event_type,int status_code) {

            }

            @Override
            public void onDownloaderEventBegin(NexPlayer mp, int current_task_count, int active_task_count) {

            }

            @Override
            public void onDownloaderEventProgress(NexPlayer mp, int strid, int percentage, long position, long datasize){
            }

            @Override
            public void onDownloaderEventComplete(NexPlayer mp, int result) {

            }

            @Override
            public void onDownloaderEventState(NexPlayer mp, int state, int error) {

            }

            @Override
            public void onDownloaderAsyncCmdComplete(NexPlayer mp, int type, int result, int param1) {

            }

            // Keeps the tag for the two getTimedMetadata getters and tells Unity to read it.
            @Override
            public void onTimedMetaRenderRender(NexPlayer mp, NexID3TagInformation mtag) {
                mTimedMetadata = mtag;
                SendEventToUnity(NexPlayerUnityEvent.NEXUNITY_EVENT_TIMED_METADATA_RENDER, 0,0,0);
            }

            @Override
            public void onPictureTimingInfo(NexPlayer mp, NexPictureTimingInfo[] arrPictureTimingInfo) {
            }

            @Override
            public void onHTTPResponse(NexPlayer mp, String strHTTPResponse) {
                NexLog.d(LOG_TAG, " onHTTPResponse");
            }

            @Override
            public void onStatusReport(NexPlayer mp, int _nType, int _nValue) {
                switch (_nType)
                {
                    // Status 9 refreshes content info and tells Unity to read it again.
                    case 9:
                    {
                        mContentInfo = mNexPlayer.getContentInfo();
                        SendEventToUnity(NexPlayerUnityEvent.NEXUNITY_EVENT_UPDATE_CONTENT_INFO, 0,0,0);
                    }break;
                }
            }

            @Override
            public void onHTTPRequest(NexPlayer mp, String strHTTPRequest) {
                NexLog.d(LOG_TAG, " onHTTPRequest");
            }

            @Override
            public String onModifyHttpRequest(NexPlayer nexPlayer, int not_used, Object input_obj) {
                return null;
            }

            @Override
            public void onDateRangeData(NexPlayer nexPlayer, NexDateRangeData[] NexDateRangeData) {

            }
        };

        // Registers on the engine current at the time of the call, so it must follow engine
        // creation.
        mNexPlayer.addEventReceiver(mEventReceiver);
    }

    /**
     * Rebuilds the three stream lists from the current content info and creates fresh scratch
     * objects; runs after each successful open.
     */
    private void createStreamAndTrack(){
        mAudioStreamList = StreamHelper.getAudioStreamList(mContentInfo);
        mTrackList = StreamHelper.getTrackList(mContentInfo);
        mCaptionStreamList = StreamHelper.getCaptionStreamList(mContentInfo);

        mAudioStream = new AudioStream();
        mTrack= new Track();
        mCaptionStream = new CaptionStream();
    }

    /**
     * Sends 1 or 0 for the first-frame option; runs at open completion, before start.
     */
    private void setThumbnail() {
        int showFirstFrame = 0;

        if (mShowFirstFrame) {
            showFirstFrame = 1;
        } else {
            showFirstFrame = 0;
        }
        mNexPlayer.setProperties(PlayerProperty.PLAYER_PROPERTY_FirstDisplayVideoFrame, showFirstFrame);
    }

    /**
     * Logs only the caption streams.
     */
    private void debugArrayList(){
        if(mCaptionStreamList != null) {

            NexLog.d(LOG_TAG, "mCaptionStreamList size : " + mCaptionStreamList.size());
            for (int i =0; i< mCaptionStreamList.size(); i++){
                NexLog.d(LOG_TAG, "mCaptionStreamList id : "+mCaptionStreamList.get(i).getId());
                NexLog.d(LOG_TAG, "mCaptionStreamList name : "+mCaptionStreamList.get(i).getName());
                NexLog.d(LOG_TAG, "mCaptionStreamList language : "+mCaptionStreamList.get(i).getLanguageType());
            }
        }

    }

}
