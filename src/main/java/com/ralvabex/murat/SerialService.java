package com.ralvabex.murat;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Keeps the Bluetooth serial link while the screens come and go. Events from the link reach the
 * attached listener on the main thread. While none is attached they wait in a queue, and attach
 * hands them over, the waiting data as one onSerialChunks.
 */
public class SerialService extends Service {

    class LocalBinder extends Binder {
        SerialService getService() {
            return SerialService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Waiting events: a byte[] is data, a Runnable any other event.
    private final ArrayDeque<Object> queue = new ArrayDeque<>();
    private SerialListener listener;
    private BluetoothConnectTask connection;
    private boolean connected;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    public void attach(SerialListener listener) {
        this.listener = listener;
        ArrayDeque<byte[]> chunks = new ArrayDeque<>();
        // Draining stops if a queued event attaches another listener or detaches. The events not
        // yet taken stay queued.
        while (!queue.isEmpty() && this.listener == listener) {
            Object event = queue.poll();
            if (event instanceof byte[]) {
                chunks.add((byte[]) event);
                continue;
            }
            // Data queued before another event is handed over first, which keeps the order data,
            // then the event.
            if (!chunks.isEmpty()) {
                listener.onSerialChunks(chunks);
                chunks = new ArrayDeque<>();
            }
            ((Runnable) event).run();
        }
        if (!chunks.isEmpty()) listener.onSerialChunks(chunks);
    }

    public void detach() {
        listener = null;
    }

    public void connect(BluetoothConnectTask task) throws IOException {
        // The old task is dropped first. Events it has already posted are then ignored, because it
        // is no longer connection.
        disconnect();
        connection = task;
        task.connect(this);
    }

    public void disconnect() {
        connected = false;
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    public void write(byte[] data) throws IOException {
        // connected becomes true only on the main thread once onTaskConnected runs, so writing
        // before then throws.
        if (!connected) throw new IOException("not connected");
        connection.write(data);
    }

    // Called by the task from its own thread; each event is handed to the main thread.

    void onTaskConnected(BluetoothConnectTask task) {
        post(task, () -> {
            connected = true;
            deliver(() -> listener.onConnected());
        });
    }

    void onTaskConnectFailed(BluetoothConnectTask task, Exception e) {
        post(task, () -> {
            // Clearing connection here also makes post drop any later events from the same task.
            disconnect();
            deliver(() -> listener.onSerialError(e));
        });
    }

    void onTaskData(BluetoothConnectTask task, byte[] data) {
        post(task, () -> {
            // Data goes straight into the queue, not through deliver, so attach can hand it over
            // as one batch.
            if (listener != null) listener.onSerialData(data);
            else queue.add(data);
        });
    }

    void onTaskLinkLost(BluetoothConnectTask task, Exception e) {
        post(task, () -> {
            disconnect();
            deliver(() -> listener.onConnectError(e));
        });
    }

    /** Runs the event on the main thread unless the task is no longer this service's link. */
    private void post(BluetoothConnectTask task, Runnable event) {
        mainHandler.post(() -> {
            // The check runs on the main thread when the event runs, not when it is posted. An
            // event from a task that was replaced or disconnected in between is dropped.
            if (task == connection) event.run();
        });
    }

    private void deliver(Runnable event) {
        if (listener != null) event.run();
        else queue.add(event);
    }
}
