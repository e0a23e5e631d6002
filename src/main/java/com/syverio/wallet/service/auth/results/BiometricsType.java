package com.syverio.wallet.service.auth.results;

/**
 * The biometric sensor of the device. Its ordinal is sent to the server, so do not reorder.
 */
public enum BiometricsType {
    /**
     * No usable biometric sensor.
     */
    NONE,
    /**
     * Fingerprint sensor.
     */
    FINGER
}
