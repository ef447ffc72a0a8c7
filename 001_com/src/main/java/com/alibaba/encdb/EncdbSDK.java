package com.alibaba.encdb;

/**
 * What EncdbSDKBuilder builds: a Cryptor for values and a KeyManager for keys.
 */
public interface EncdbSDK {
    Cryptor getCryptor();

    /**
     * Any operation the implementation does not override throws NotImplementedException.
     */
    KeyManager getKeyManager();
}
