/*
 * Opens an RFCOMM socket to one device on a worker thread, then keeps reading from it. It reports
 * connect, data, failure and loss to the SerialService passed to connect. The closed flag is set
 * by disconnect on another thread. It stops the run from reporting anything after the link was
 * given up, even if the blocking connect call returns or fails later.
 */
package com.ralvabex.murat;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The RFCOMM link to one device over the Serial Port Profile. It connects and reads on its own
 * thread and passes what happens to the SerialService that started it.
 */
@SuppressLint("MissingPermission") // the screens check BLUETOOTH_CONNECT before they connect
class BluetoothConnectTask implements Runnable {

    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private SerialService service;
    private BluetoothSocket socket;
    /**
     * Both flags are volatile because they are written on the caller's thread and read on the
     * worker thread.
     */
    private volatile boolean connected;
    private volatile boolean closed;

    BluetoothConnectTask(Context appContext, BluetoothDevice device) {
        this.device = device;
    }

    void connect(SerialService service) {
        // Must be set before the thread starts, because run calls back into the service.
        this.service = service;
        new Thread(this, "BluetoothConnectTask").start();
    }

    void disconnect() {
        closed = true;
        connected = false;
        close();
    }

    void write(byte[] data) throws IOException {
        if (!connected) throw new IOException("not connected");
        socket.getOutputStream().write(data);
    }

    @Override
    public void run() {
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
            socket.connect();
        } catch (Exception e) {
            close();
            // A failure caused by disconnect closing the socket is not reported.
            if (!closed) service.onTaskConnectFailed(this, e);
            return;
        }
        // disconnect may have run while connect was blocking, so the socket is closed without a
        // connected report.
        if (closed) {
            close();
            return;
        }
        connected = true;
        service.onTaskConnected(this);
        try {
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int len = in.read(buffer);
                if (len < 0) throw new IOException("connection closed by the device");
                // The buffer is reused for the next read, so each chunk is copied out at exactly
                // len bytes.
                service.onTaskData(this, Arrays.copyOf(buffer, len));
            }
        } catch (Exception e) {
            connected = false;
            close();
            if (!closed) service.onTaskLinkLost(this, e);
        }
    }

    private void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }
}
