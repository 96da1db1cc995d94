/*
 * Single-method callback that takes the challenge bytes and returns a byte array.
 */
package com.lanlaza.nexplayerengine;

/**
 * Called by the DRM module with the licence challenge before the licence request is sent.
 */
public interface INexDRMLicenseListener {
    byte[] onLicenseRequest(byte[] licenseChallenge);
}
