/*
 * Routes calls from Unity to a list of NexVideoPlayer wrappers, each holding a NexPlayer. The
 * constructor creates one player and setMultiStream appends more; most single-player calls go to
 * the player at InstanceToControl, while per-index and "All" methods pick players by position or
 * walk the whole list. Setup runs in order: setTextureFromUnity hands Unity's texture to every
 * player and then calls setPlayer(), which reads the Activity from Unity's player class by
 * reflection and sets each player up with it. releasePlayer tears every player down and leaves one
 * fresh player, and syncObj is the lock shared by the few methods that read or reposition the
 * controlled player.
 */
package com.lanlaza.nexplayerunityplugin;

import android.app.Activity;
import android.text.TextUtils;

import com.lanlaza.nexplayerengine.NexClosedCaption;
import com.lanlaza.nexplayerengine.NexLog;
import com.lanlaza.nexplayerengine.NexPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The list invariant is that each NexVideoPlayer's index field equals its position in playerList,
 * because players are only appended by addVideoPlayer and only removed all at once by
 * releasePlayer.
 */
public class NexPlayerUnity {
	public static final String LOG_TAG = "NexPlayerUnity|Java";

	/**
	 * Looked up by name in setPlayer(); its public static field currentActivity supplies the
	 * Activity handed to every player.
	 */
	private static final String DEFAULT_UNITY_ACTIVITY = "com.unity3d.player.UnityPlayer";
	/**
	 * Lock held by setOutPlayPosition, getContentInfoInt, getBufferInfo and, while posting its
	 * task, setAudioStream.
	 */
	private final Object syncObj = new Object();

	public static enum PLAYER_FLOW_STATE {
		START_PLAY,
		BEGINNING_OF_COMPLETE,
		END_OF_COMPLETE,
		FINISH_ACTIVITY,
		BEGINNING_OF_ONERROR,
		END_OF_ONERROR,
	}

	/**
	 * SDK version information
	 */
	static class SDKVersion {
		/**
		 * These values are what NativeGetVersionMajor, NativeGetVersionMinor and
		 * NativeGetVersionPatch return.
		 */
		public static int Major = 1;
		public static int Minor = 0;
		public static int Patch = 0;
	};

	private List<NexVideoPlayer> playerList = new ArrayList<NexVideoPlayer>();
	/**
	 * Starts at 0 and addVideoPlayer moves it to the newest player, so after setMultiStream(3) on
	 * a fresh instance it is 2 until ControlInstance changes it.
	 */
	private int InstanceToControl = 0;
	/**
	 * Set only through setInstanceToUpdate and read only by playerToUpdate, with the same bounds
	 * rule as InstanceToControl.
	 */
	private int InstanceToUpdate = 0;
	/**
	 * Assigned in setPlayer(Activity); setAudioStream posts work through it, so setup has to have
	 * run first.
	 */
	private Activity currentActivity;
	/**
	 * Holds the result of the last setPlayer(Activity) pass, 0 when every player was set up.
	 */
	private int isCreated;

	/**
	 * Accepts 0 to size-1, so with three players 2 passes while 3 and -1 fail.
	 */
	private boolean isValidIndex(int index) {
		if ((index >= 0) && (index < playerList.size())) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Returns null for an out-of-range index; the many pass-through methods below dereference the
	 * result directly, so they need InstanceToControl to point at an existing player.
	 */
	private NexVideoPlayer playerToControl() {
		if (isValidIndex(InstanceToControl)) {
			return playerList.get(InstanceToControl);
		}
		else {
			NexLog.d(LOG_TAG, "Player to control is null");
			return null;
		}
	}

	private NexVideoPlayer playerToUpdate() {
		if (isValidIndex(InstanceToUpdate)) {
			return playerList.get(InstanceToUpdate);
		}
		else {
			NexLog.d(LOG_TAG, "Player to update is null");
			return null;
		}
	}

	/**
	 * Calls playerToControl twice, so an invalid index logs both its message and this one.
	 */
	private NexPlayer currentNexPlayer() {
		if (playerToControl() != null) {
			return playerToControl().getNexPlayer();
		}
		else {
			NexLog.d(LOG_TAG, "currentPlayer is null");
			return null;
		}
	}

	/**
	 * The list is empty at this point, so one player is always created and index 0 is valid from
	 * the start.
	 */
	public NexPlayerUnity() {
		NexLog.d(LOG_TAG, "new NexPlayerUnity");
		if (playerList.size() == 0) {
			addVideoPlayer();
		}
	}

	/**
	 * Appends a player, records its list position as its index and makes it the control target.
	 */
	private void addVideoPlayer() {
		NexVideoPlayer newPlayer = new NexVideoPlayer();
		playerList.add(newPlayer);
		newPlayer.index = playerList.size() - 1;
		InstanceToControl = newPlayer.index;
	}

	// Multi API
	public void setMultiStream(int totalScreens) {
		// Adds players until the list holds totalScreens entries. A count at or below the current
		// size adds none.
		for (int i = playerList.size(); i < totalScreens; i++) {
			addVideoPlayer();
		}
	}

	/**
	 * Both getters return the control index; neither reads InstanceToUpdate.
	 */
	public int getMultiInitPlayer() {
		return InstanceToControl;
	}

	public int getMultiSubIndex() {
		return InstanceToControl;
	}

	/**
	 * Like the other per-index setters below, an out-of-range index only logs an error and changes
	 * nothing.
	 */
	public void setMultiKeyServers(int index, String keyServer) {
		if (isValidIndex(index)) {
			NexVideoPlayer player = playerList.get(index);
			player.setKeyServerUri(keyServer);
		}
		else {
			NexLog.e(LOG_TAG, "Error, index out of bounds");
		}
	}

	/**
	 * The header string is added as given, without the ':' check that setAdditionalHttpHeader
	 * applies.
	 */
	public void setMultiHTTPHeader(int index, String httpHeader) {
		if (isValidIndex(index)) {
			playerList.get(index).mAdditionalHttpHeaders.add(httpHeader);
		}
		else {
			NexLog.e(LOG_TAG, "Error, index out of bounds");
		}
	}

	/**
	 * Expects "key,value": "a,b" stores a mapped to b, and for "a,b,c" only the first two parts
	 * are used, so a maps to b.
	 */
	public void setWVDRMOptionalHeaders(String wvOptionalKeyValue) {
		String[] headerValue = wvOptionalKeyValue.split(",");
		playerToControl().optionalHeaders.put(headerValue[0], headerValue[1]);
	}

	public void setKeyServerUri(String keyServer) {
		playerToControl().setKeyServerUri(keyServer);
	}

	/**
	 * Only records the URI on the controlled player; nothing here starts a download.
	 */
	private void downloadKeyServer(String keyServer) {
		playerToControl().mStoreKeyServer = keyServer;
	}

	/**
	 * An invalid index resets the target to 0 rather than keeping the previous one: with two
	 * players, ControlInstance(5) selects player 0.
	 */
	public void ControlInstance(int index) {
		if (isValidIndex(index)) {
			NexLog.e(LOG_TAG, "Control Instance set to " + index);
			InstanceToControl = index;
		}
		else {
			NexLog.e(LOG_TAG, "Control Instance out of bounds (" + index + " out of [0-" + (playerList.size() - 1) + "]). " + "Setting index to zero.");
			InstanceToControl = 0;
		}
	}

	/**
	 * Uses the same fallback: an out-of-range index selects player 0.
	 */
	public void setInstanceToUpdate(int index) {
		if (isValidIndex(index)) {
			InstanceToUpdate = index;
		}
		else {
			NexLog.e(LOG_TAG, "Instance to update out of bounds (" + index + " out of [0-" + (playerList.size() - 1) + "]). " + "Setting index to zero.");
			InstanceToUpdate = 0;
		}
	}

	public void setMultiPath(int index, String multiPath) {
		if (isValidIndex(index)) {
			NexVideoPlayer player = playerList.get(index);
			player.setPath(multiPath);
		}
		else {
			NexLog.e(LOG_TAG, "Error, index out of bounds");
		}
	}

	/**
	 * Uses the URL overload of startPlayer, unlike startPlayer(int) below, which takes a start
	 * position.
	 */
	public void startChosenPlayer(int index, String url) {
		if (isValidIndex(index)) {
			NexLog.e(LOG_TAG, "Starting player: " + index);
			playerList.get(index).startPlayer(url);
		}
		else {
			NexLog.e(LOG_TAG, "Error, index out of bounds");
		}
	}

	public void setMultiProperty(int index, int type, int value) {
		if (isValidIndex(index)) {
			NexVideoPlayer player = playerList.get(index);
			player.setProperty(type, value);
		}
		else {
			NexLog.e(LOG_TAG, "Error, index out of bounds");
		}
	}

	public void setScaleMode(int scaleType) {
		playerToControl().setScaleMode(scaleType);

	}

	/**
	 * The transform is always applied, but the player is repositioned only when NexPlayer reports
	 * state 4, and that step runs under syncObj.
	 */
	public void setOutPlayPosition(int widthScale, int heightScale) {
		playerToControl().setTransformMatrix(widthScale, heightScale);

		int playerState = currentNexPlayer().getState();
		// 4: paused
		if (playerState == 4) {
			synchronized (syncObj) {
				playerToControl().setOutPlayPosition();
			}
		}
	}

	/**
	 * Advances every player in list order, whichever one is the control target.
	 */
	public void updateFrame() {
		for (int i = 0; i < playerList.size(); i++) {
			NexVideoPlayer player = playerList.get(i);
			player.updateFrame();
		}
	}

	/**
	 * Pauses only from state 3, while resumePlayer acts only from state 4, and seek and stop act
	 * only in states above 2; otherwise the call is a no-op.
	 */
	public void pausePlayer() {
		NexLog.d(LOG_TAG, "pausePlayer called");
		if (currentNexPlayer() != null) {
			if (currentNexPlayer().getState() == 3) {
				currentNexPlayer().pause();
			}
		}
	}

	public void resumePlayer() {
		NexLog.d(LOG_TAG, "resumePlayer called");
		if (currentNexPlayer() != null) {
			if (currentNexPlayer().getState() == 4) {
				currentNexPlayer().resume();
			}
		}
	}

	public void seekPlayer(int msec) {
		NexLog.d(LOG_TAG, "seekPlayer called.");
		if (currentNexPlayer() != null) {
			if (currentNexPlayer().getState() > 2) {
				currentNexPlayer().seek(msec);
			}
		}
	}

	public void stopPlayer() {
		NexLog.d(LOG_TAG, "stopPlayer called.");
		if (currentNexPlayer() != null) {
			if (currentNexPlayer().getState() > 2) {
				currentNexPlayer().stop();
			}
		}
	}

	/**
	 * Closes one player by position and silently ignores an invalid index; the player stays in the
	 * list.
	 */
	public void closeStream(int playerIndex) {
		if (isValidIndex(playerIndex)) {
			NexVideoPlayer player = playerList.get(playerIndex);
			player.closeInternal();
		}
	}

	/**
	 * These "All" variants act on every player in the list and ignore InstanceToControl.
	 */
	public void pauseAllPlayers() {
		NexLog.d(LOG_TAG, "pauseAllPlayers called");
		for (NexVideoPlayer player : playerList) {
			if (player != null) {
				if (player.getNexPlayer().getState() == 3) {
					player.getNexPlayer().pause();
				}
			}
		}
	}

	public void resumeAllPlayers() {
		NexLog.d(LOG_TAG, "resumeAllPlayers called");
		for (NexVideoPlayer player : playerList) {
			if (player != null) {
				if (player.getNexPlayer().getState() == 4) {
					player.getNexPlayer().resume();
				}
				else if (player.getNexPlayer().getState() == 2) {
					// A player in state 2 is started from position 0 rather than resumed.
					player.startPlayer(0);
				}
			}
		}
	}

	public void seekAllPlayers(int msec) {
		NexLog.d(LOG_TAG, "seekAllPlayers called.");
		for (NexVideoPlayer player : playerList) {
			if (player != null) {
				if (player.getNexPlayer().getState() > 2) {
					player.getNexPlayer().seek(msec);
				}
			}
		}
	}

	public void stopAllPlayers() {
		NexLog.d(LOG_TAG, "stopAllPlayers called.");
		for (NexVideoPlayer player : playerList) {
			if (player != null) {
				if (player.getNexPlayer().getState() > 2) {
					player.getNexPlayer().stop();
				}
			}
		}
	}

	/**
	 * Closes each player but keeps them in the list, so their indexes stay valid.
	 */
	public void closePlayer() {
		NexLog.d(LOG_TAG, "closePlayer");
		for (int i = 0; i != playerList.size(); i++) {
			NexVideoPlayer player = playerList.get(i);
			player.closeInternal();
		}
	}

	public void setOpenGLVersion(boolean isOpenGl3) {
		for (int i = 0; i != playerList.size(); i++) {
			NexVideoPlayer player = playerList.get(i);
			player.setOpenGLVersion(isOpenGl3);
		}
	}

	/**
	 * Only enabling is applied; passing false leaves the stored low-latency settings as they were.
	 */
	public void setLowLatency(boolean isLowLatency, int lowLatencyValue) {
		if (isLowLatency) {
			playerToControl().mPreferenceData.mIsLowLatencyEnabled = isLowLatency;
			playerToControl().mPreferenceData.mLowLatencyValue = lowLatencyValue;
		}
	}

	/**
	 * Empty input is ignored silently, and input without ':' is logged and dropped: "X-Id: 7" is
	 * added, "X-Id" is not.
	 */
	public void setAdditionalHttpHeader(String headerInput) {
		if (!TextUtils.isEmpty(headerInput)) {
			if (headerInput.contains(":")) {
				NexLog.d(LOG_TAG, "Additional Http Header : " + headerInput);

				playerToControl().mAdditionalHttpHeaders.add(headerInput);
			}
			else {
				NexLog.d(LOG_TAG, "Invalid Additional Http Header : " + headerInput);
			}
		}
	}

	public void setVolume(float volume) {
		NexLog.d(LOG_TAG, "Setting volume to " + volume);
		playerToControl().applyVolume(volume);
	}

	public void setMute(boolean mute) {
		NexLog.d(LOG_TAG, "Setting mute to " + mute);
		playerToControl().setMute(mute);
	}

	public void setAutoPlayback(boolean autoResume) {
		playerToControl().setAutoPlayback(autoResume);
	}

	/**
	 * Returns -10 for an out-of-range index; the position comes from NexPlayer directly, while
	 * getTotalTime asks the wrapper.
	 */
	public int getCurrentPosition(int playerIndex) {
		if (isValidIndex(playerIndex)) {
			return playerList.get(playerIndex).getNexPlayer().getCurrentPosition();
		}
		else {
			return -10;
		}
	}

	public int getTotalTime(int playerIndex) {
		if (isValidIndex(playerIndex)) {
			return playerList.get(playerIndex).getTotalTime();
		}
		else {
			return -10;
		}
	}

	public int NativeGetVersionMajor() {
		return SDKVersion.Major;
	}

	public int NativeGetVersionMinor() {
		return SDKVersion.Minor;
	}

	public int NativeGetVersionPatch() {
		return SDKVersion.Patch;
	}

	public void setFirstFrame(boolean _firstFrame) {
		playerToControl().setFirstFrame(_firstFrame);
	}

	/**
	 * Returns 0 when there is no controlled player, otherwise the NexPlayer state.
	 */
	public int getPlayerStatus() {
		int playerState = 0;

		if (currentNexPlayer() != null) {
			playerState = currentNexPlayer().getState();
		}

		return playerState;
	}

	/**
	 * An out-of-range index also yields 0, the same value returned when no player exists.
	 */
	public int getPlayerStatusWithIndex(int playerIndex) {
		int playerState = 0;
		if (isValidIndex(playerIndex)) {
			playerState = playerList.get(playerIndex).getNexPlayer().getState();
		}

		return playerState;
	}

	public void setLogLevel(int log_level) {
		NexLog.d(LOG_TAG, "setLogLevel : " + log_level);
		// Negative levels are logged but not applied.
		if (log_level > -1)
			playerToControl().setLogLevel(log_level);
	}

	/**
	 * Always returns 0, whatever the wrapper does with the property.
	 */
	public int setPlayerProperty(int property_id, int property_value) {
		NexLog.d(LOG_TAG, "setProperty : " + property_id + " value : " + property_value);
		playerToControl().setProperty(property_id, property_value);
		return 0;
	}

	public void enableABRAPI(boolean use) {
		NexLog.d(LOG_TAG, "enableABRAPI : " + use);
		playerToControl().enableABRAPI(use);
	}

	public void enableABRAPI_Index(int player, boolean use) {
		if (isValidIndex(player)) {
			NexVideoPlayer selectedPlayer = playerList.get(player);
			selectedPlayer.enableABRAPI(use);
		}
		else {
			NexLog.e(LOG_TAG, "Error, index out of bounds");
		}
	}

	public void setTrack(int trackIndex) {
		NexLog.d(LOG_TAG, "setTrack to " + trackIndex);
		playerToControl().setTrack(trackIndex);
	}

	public int getTrackCount() {
		return playerToControl().getTrackCount();
	}

	public int getTrackID(int trackIndex) {
		return playerToControl().getTrackID(trackIndex);
	}

	public int getTrackBitrate(int trackIndex) {
		return playerToControl().getTrackBitrate(trackIndex);
	}

	public int getTrackFrameRate(int trackIndex) {
		return playerToControl().getTrackFrameRate(trackIndex);
	}

	public int getTrackWidth(int trackIndex) {
		return playerToControl().getTrackWidth(trackIndex);
	}

	public int getTrackHeight(int trackIndex) {
		return playerToControl().getTrackHeight(trackIndex);
	}

	public int getCurrentTrackID() {
		return playerToControl().getCurrentTrackID();
	}

	public int getCurrentAudioStreamID() {
		return playerToControl().getCurrentAudioStreamID();
	}

	public String getCurrentAudioStreamName() {
		return playerToControl().getCurrentAudioStreamName();
	}

	public String getCurrentAudioStreamLanguage() {
		return playerToControl().getCurrentAudioStreamLanguage();
	}

	public int getAudioStreamCount() {
		return playerToControl().getAudioStreamCount();
	}

	public int getAudioStreamID(int audioTrackIndex) {
		return playerToControl().getAudioStreamID(audioTrackIndex);
	}

	public String getAudioStreamName(int audioTrackIndex) {
		return playerToControl().getAudioStreamName(audioTrackIndex);
	}

	public String getAudioStreamLanguage(int audioTrackIndex) {
		return playerToControl().getAudioStreamLanguage(audioTrackIndex);
	}

	public int getCaptionStreamCount() {
		return playerToControl().getCaptionStreamCount();
	}

	public int getCaptionStreamID(int captionIndex) {
		return playerToControl().getCaptionStreamID(captionIndex);
	}

	public String getCaptionStreamName(int captionIndex) {
		return playerToControl().getCaptionStreamName(captionIndex);
	}

	public String getCaptionStreamLanguage(int captionIndex) {
		return playerToControl().getCaptionStreamLanguage(captionIndex);
	}

	/**
	 * Hands the same texture to every player, then runs setPlayer() and returns its status, so
	 * this call is what triggers player setup once Unity has a texture.
	 */
	public int setTextureFromUnity(int textureName, int textureWidth, int textureHeight, int logLevel) {
		for (int i = 0; i != playerList.size(); i++) {
			NexVideoPlayer player = playerList.get(i);
			player.setTextureFromUnity(textureName, textureWidth, textureHeight, logLevel);
		}
		return setPlayer();
	}

	/**
	 * Addresses one player by list position, independent of InstanceToControl.
	 */
	public void updateTextureFromUnity(int player, int textureName, int textureWidth, int textureHeight) {
		if (player < playerList.size()) {
			NexVideoPlayer nexPlayer = playerList.get(player);
			nexPlayer.updateTextureFromUnity(textureName, textureWidth, textureHeight);
		}
	}

	public void setExtKeyCallback(int aesCallbackAddress) {
		playerToControl().setExtKeyCallback(aesCallbackAddress);
	}

	/**
	 * Returns -1 when there is no controlled player or it is not initialized; index 6 is answered
	 * by scanning the track list instead of asking NexPlayer.
	 */
	public int getContentInfoInt(int info_index) {
		int nValue = -1;
		NexLog.d(LOG_TAG, "getContentInfoInt. index:" + info_index);

		if (currentNexPlayer() != null) {
			if (currentNexPlayer().isInitialized()) {
				synchronized (syncObj) {
					// 6: current video track bitrate
					if (info_index == 6) {
						nValue = getCurrentVideoTrackBitrate();
					}
					else {
						nValue = currentNexPlayer().getContentInfoInt(info_index);
					}
					NexLog.d(LOG_TAG, "getContentInfoInt. value : " + nValue);
				}
			}
		}

		NexLog.d(LOG_TAG, "Final NexPlayerUnity contentInfoInt. value : " + nValue);
		return nValue;
	}

	/**
	 * Scans every track and keeps the bitrate of the last one whose ID equals the current ID: with
	 * IDs [10, 20] and current ID 20, the bitrate of track 1 is returned; with no match it returns
	 * 0.
	 */
	int getCurrentVideoTrackBitrate() {
		int trackID = getCurrentTrackID();
		int bitrate = 0;

		for (int i = 0; i < getTrackCount(); i++) {
			if (getTrackID(i) == trackID) {
				bitrate = getTrackBitrate(i);
			}
		}

		return bitrate;
	}

	/**
	 * Same scan as the bitrate lookup, returning the frame rate of the last matching track or 0.
	 */
	int getCurrentVideoTrackFrameRate() {
		int trackID = getCurrentTrackID();
		int frameRate = 0;

		for (int i = 0; i < getTrackCount(); i++) {
			if (getTrackID(i) == trackID) {
				frameRate = getTrackFrameRate(i);
			}
		}

		return frameRate;
	}

	int getCurrentAudioBitrate() {
		int trackID = getCurrentAudioStreamID();
		int bitrate = 0;

		for (int i = 0; i < getAudioStreamCount(); i++) {
			if (getAudioStreamID(i) == trackID) {
				bitrate = getCurrentAudioBitrate();
			}
		}

		return bitrate;
	}

	/**
	 * Returns 0 when there is no controlled player or its content info is null; the read itself
	 * runs under syncObj.
	 */
	public int getBufferInfo() {
		NexLog.d(LOG_TAG, "getBufferInfo");

		int nValue = 0;

		if (currentNexPlayer() != null) {
			if (currentNexPlayer().getContentInfo() != null) {
				synchronized (syncObj) {
					nValue = playerToControl().getBufferInfo();
					NexLog.d(LOG_TAG, "getBufferInfo. value : " + nValue);
				}
			}
		}

		return nValue;
	}

	public void setSecretValueForSignature(String secretValue) {
		playerToControl().setSecretValueForSignature(secretValue);
	}

	public void setmUseLicenseCache(boolean use) {
		playerToControl().setmUseLicenseCache(use);
	}

	public boolean setmLicenseFilePath(String setmLicenseFilePath) {
		return playerToControl().setmLicenseFilePath(setmLicenseFilePath);
	}

	/**
	 * Returns 0 without doing anything when the controlled player already exists; otherwise it
	 * reads the Activity by reflection and sets up every player, and any reflection failure
	 * returns PLAYER_ERROR_INIT's code.
	 */
	public int setPlayer() {
		int playerState = 0;
		try {
			Class<?> classCurrent = Class.forName(DEFAULT_UNITY_ACTIVITY);

			Field field = classCurrent.getField("currentActivity");

			if (playerToControl() != null && playerToControl().isCreated()) {
				NexLog.d(LOG_TAG, "shutdown was not called. player was created already");
			}
			else {
				// currentActivity is read as a static field, so the object passed to get is not
				// used.
				playerState = setPlayer((Activity) field.get(this));

				if (playerState != 0) {
					NexLog.d(LOG_TAG, "Something wrong with initialization : " + playerState);
				}
			}
		}
		catch (ClassNotFoundException e) {
			playerState = NexPlayer.NexErrorCode.PLAYER_ERROR_INIT.getIntegerCode();
			NexLog.d(LOG_TAG, "ClassNotFoundException");
		}
		catch (IllegalAccessException e) {
			playerState = NexPlayer.NexErrorCode.PLAYER_ERROR_INIT.getIntegerCode();
			NexLog.d(LOG_TAG, "IllegalAccessException");
		}
		catch (NoSuchFieldException e) {
			playerState = NexPlayer.NexErrorCode.PLAYER_ERROR_INIT.getIntegerCode();
			NexLog.d(LOG_TAG, "NoSuchFieldException");
		}
		return playerState;
	}

	/**
	 * Stores the Activity for later UI-thread work, then sets up each player; when several fail,
	 * the status of the last failing player wins, e.g. statuses 3, 0, 7 return 7.
	 */
	private int setPlayer(Activity act) {
		NexLog.d(LOG_TAG, "setPlayer with activity ");

		currentActivity = act;

		isCreated = 0;
		for (int i = 0; i != playerList.size(); i++) {
			NexVideoPlayer player = playerList.get(i);
			// A failing player's status is kept, so the returned status is 0 only when every
			// player in the list was set up.
			int status = player.setPlayer(act);
			if (status != 0) {
				isCreated = status;
			}
		}

		return isCreated;
	}

	/////////////////// SUBTITLE FUNCTIONS ////////////////////////////////
	public void setSubtitlePath(String subtitlePath) {
		playerToControl().setSubtitlePath(subtitlePath);
	}

	public void setSubtitleFD(String subtitleFD) {
		playerToControl().setSubtitleFD(subtitleFD);
	}

	public void OnOffSubtitle(boolean ownOff) {
		playerToControl().OnOffSubtitle(ownOff);
	}

	public void changeSubtitlePath(String subtitlePath) {
		playerToControl().changeSubtitlePath(subtitlePath);
	}

	public void changeSubtitleFD(String subtitleFD) {
		playerToControl().changeSubtitleFD(subtitleFD);
	}

	/////////////////////////////////////////////////////////////////////

	public void setTimedMetadata_CustomTags(String tags) {
		playerToControl().setTimedMetadata_CustomTags(tags);
	}

	public int getTimedMetadata_EncodingType(int nType, String szTagID) {
		return playerToControl().getTimedMetadata_EncodingType(nType, szTagID);
	}

	public byte[] getTimedMetadata_Data(int nType, String szTagID) {
		return playerToControl().getTimedMetadata_Data(nType, szTagID);
	}

	/////////////////    SUBTITLE DATA /////////////////////////////////////
	public byte[] getCurrentSubtitleByteArray() {
		return playerToControl().getCurrentSubtitleByteArray();
	}

	public int getCurrentSubtitleDataLength() {
		return playerToControl().getCurrentSubtitleDataLength();
	}

	public int getCurrentSubtitleStartTime() {
		return playerToControl().getCurrentSubtitleStartTime();
	}

	public int getCurrentSubtitleRemoveTime() {
		return playerToControl().getCurrentSubtitleRemoveTime();
	}

	public int getCurrentSubtitleEndTime() {
		return playerToControl().getCurrentSubtitleEndTime();
	}

	public int getCurrentSubtitleEncodingType() {
		return playerToControl().getCurrentSubtitleEncodingType();
	}

	public String getCurrentSubtitleString() {
		return playerToControl().getCurrentSubtitleString();
	}

	public int getCurrentSubtitleType() {
		return playerToControl().getCurrentSubtitleType();
	}

	public int getDownloadPercentage() {
		return playerToControl().getDownloadPercentage();
	}

	public void setToOfflineMode() {
		playerToControl().setToOfflineMode();
	}

	public void downloadStream(String storeDirectory) {
		playerToControl().downloadStream(storeDirectory);
	}

	public void playOffline(String storeDirectory) {
		playerToControl().playOffline(storeDirectory);
	}

	/**
	 * Opens the same path on every player, not just the control target.
	 */
	public void openPlayer(String path) {
		for (int i = 0; i < playerList.size(); i++) {
			NexVideoPlayer player = playerList.get(i);
			player.openPlayer(path);
		}
	}

	public int openFD(String fdPath) {
		return playerToControl().openFD(fdPath);
	}

	public void startPlayer(int msec) {
		playerToControl().startPlayer(msec);
	}

	/**
	 * After release and shutdown of each player the list is rebuilt with one fresh player, so
	 * index 0 is valid again and InstanceToControl becomes 0.
	 */
	public void releasePlayer() {
		for (int i = 0; i != playerList.size(); i++) {
			NexVideoPlayer player = playerList.get(i);
			player.releasePlayer();
			player.shutDownPlayer();
		}
		playerList.clear();
		addVideoPlayer();
	}

	/**
	 * Shuts every player down but keeps the list and both indexes unchanged.
	 */
	public void shutDownPlayer() {
		for (int i = 0; i != playerList.size(); i++) {
			NexVideoPlayer player = playerList.get(i);
			player.shutDownPlayer();
		}
	}

	/**
	 * Only the two listed codes select UTF-16 or UTF-16LE; every other value maps to UTF-8.
	 */
	public String getTextEncodingType(int eEncodingType) {
		String szEncodingType;

		if (eEncodingType == 268435488) {
			szEncodingType = "UTF-16";
		}
		else if (eEncodingType == 268435456) {
			szEncodingType = "UTF-16LE";
		}
		else {
			szEncodingType = "UTF-8";
		}

		return szEncodingType;
	}

	public void subsMultiInstance(final NexPlayer mp, final int trackIndex, final NexClosedCaption subtitleInfo) {

	}

	public void resMultiInstance(final NexPlayer mp, final int msg, final int parameter) {

	}

	public void initEventMulti(final NexPlayer mp, int command, int result, int parameter, int parameter2) {

	}

	public void shutDownMultis() {

	}

	/////////////////////////////////////////////////////////////////////

	public void setAudioStream(final int streamIndex) {
		// The lock covers only the posting; the task runs later on the UI thread and resolves
		// playerToControl at that moment, so a ControlInstance call in between changes which
		// player gets the stream.
		synchronized (syncObj) {
			currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					playerToControl().setAudioStream(streamIndex);
				}
			});
		}
	}

	public void setCaptionStream(final int index) {
		playerToControl().setCaptionStream(index);
	}

	/**
	 * The bandwidth setters pass the limits to the controlled player and return its status
	 * unchanged.
	 */
	public int setMinBandwidth(int minKbps) {
		return playerToControl().setMinBandwidth(minKbps);
	}

	public int setMaxBandwidth(int maxKbps) {
		return playerToControl().setMaxBandwidth(maxKbps);
	}

	public int setMinMaxBandwidth(int minKbps, int maxKbps) {
		return playerToControl().setMinMaxBandwidth(minKbps, maxKbps);
	}
}
