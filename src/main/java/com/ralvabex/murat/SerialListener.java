/*
 * Callbacks through which a serial connection delivers connection results, received bytes and
 * errors.
 */
package com.ralvabex.murat;

import java.util.ArrayDeque;

interface SerialListener {
    void onSerialChunks(ArrayDeque<byte[]> chunks);
    void onSerialError(Exception e);
    void onSerialData(byte[] data);
    void onConnectError(Exception e);
    void onConnected();
}
