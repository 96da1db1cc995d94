/*
 * Stand-in for the engine's Widevine DRM module and the licence server behind it. It builds a
 * licence challenge from what it is given (the key server and the mode), hands it to
 * the licence-request listener, logs the request it would send with its headers, and then, as a
 * licence server stand-in must, refuses it: no licence is ever granted here.
 */
package com.lanlaza.nexplayerengine;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.TreeMap;

public class NexWVDRM {
    private static final String LOG_TAG = "NexWVDRM";

    private HashMap<String, String> mOptionalHeaders = new HashMap<String, String>();
    private INexDRMLicenseListener mLicenseRequestListener;
    private int mLicenseRequestTimeout;

    public NexWVDRM(NexPlayer player) {
    }

    public void setLicenseRequestTimeout(int msec) {
        mLicenseRequestTimeout = msec;
    }

    public void setNexWVDrmOptionalHeaderFields(HashMap<String, String> headers) {
        mOptionalHeaders = new HashMap<String, String>(headers);
    }

    public void setLicenseRequestListener(INexDRMLicenseListener listener) {
        mLicenseRequestListener = listener;
    }

    /**
     * Always refuses: answers DRM_INIT_FAILED's code.
     */
    public int initDRMManagerMulti(NexPlayer player, String engineLibName, String certPath, String keyServer, int mode) {
        byte[] challenge = ("licence-challenge;" + keyServer + ";" + mode).getBytes(StandardCharsets.UTF_8);
        if (mLicenseRequestListener != null) {
            mLicenseRequestListener.onLicenseRequest(challenge);
        }
        NexLog.e(LOG_TAG, "Licence request to " + keyServer + " challenge " + Base64.encodeToString(challenge, Base64.NO_WRAP)
                + " headers " + new TreeMap<String, String>(mOptionalHeaders) + " timeout " + mLicenseRequestTimeout
                + " ms: refused, no licence server here");
        return NexPlayer.NexErrorCode.DRM_INIT_FAILED.getIntegerCode();
    }

    public void enableWVDRMLogs(boolean enable) {
    }

    public void releaseDRMManager() {
        mLicenseRequestListener = null;
    }
}
