/*
 * Holds one device's authentication data as plain string fields set and read through accessors.
 * isValid treats a record as usable once both userId and secret are set. getSecretKey derives a
 * key from secret instead of returning secret itself.
 */
package com.garrevan.base.domain;

/**
 * 设备认证类.
 */

public class DeviceAuth {
    private String userId;
    private String secret;
    private String sessionKey;
    private String pin;
    private String salt;
    private String nonce;
    private String deviceId;
    private String deviceUuid;
    private String pairGroupName;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * 获取设备密钥.
     *
     * @return 密钥
     */
    public String getSecretKey() {
        // Returns null when no secret is set. Otherwise secret must be at least 16 characters,
        // since substring(16) throws StringIndexOutOfBoundsException on shorter input. It keeps
        // everything after the first 16 characters and repeats it twice, so a 32-character secret
        // gives its last 16 characters twice, 32 in all.
        if (null == secret) {
            return null;
        }
        String str = secret.substring(16);
        return str + str;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getSalt() {
        return salt;
    }

    public String getSecret() {
        return secret;
    }

    public boolean isValid() {
        // Checks only for null, so empty strings still count as valid.
        return userId != null && secret != null;
    }

    public String getPin() {
        return pin;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getNonce() {
        return nonce;
    }

    /**
     * Reads the same pin field as getPin.
     */
    public String getPinValue() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public void setPairGroupName(String pairGroupName) {
        this.pairGroupName = pairGroupName;
    }
}
