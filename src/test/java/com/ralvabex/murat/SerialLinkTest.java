/*
 * Checks SerialService on its own, without any screen: a Recorder attached as its listener turns
 * each callback into text and notes whether each one arrived on the main thread. Each test bonds
 * the simulated device, starts the service through Robolectric and attaches the Recorder, then
 * connects with a BluetoothConnectTask and waits on the recorded text. Device replies come back as
 * onSerialData while a listener is attached; replies that arrive while detached are held and
 * handed over in order on the next attach. A refused connection and a link dropped by the device
 * go to different callbacks.
 */
package com.ralvabex.murat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import device.MeasuringDevice;
import device.ShadowSerialDevice;

@RunWith(RobolectricTestRunner.class)
public class SerialLinkTest {

    /** Records the events as text, and whether each came on the main thread. */
    static class Recorder implements SerialListener {
        /**
         * Events in the order received; text() joins them with "|" for comparing whole sequences.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Stays true only while every event has arrived on the main looper; one event off it makes
         * it false for good.
         */
        boolean allOnMainThread = true;

        private void add(String event) {
            allOnMainThread &= Looper.myLooper() == Looper.getMainLooper();
            events.add(event);
        }

        String text() {
            return String.join("|", events);
        }

        @Override public void onSerialChunks(ArrayDeque<byte[]> chunks) {
            StringBuilder all = new StringBuilder();
            // ISO-8859-1 maps each byte to one char, so the chunks are joined byte for byte.
            for (byte[] chunk : chunks) all.append(new String(chunk, StandardCharsets.ISO_8859_1));
            add("chunks:" + all);
        }
        /**
         * Used for failed connects, as the refused-connection test shows.
         */
        @Override public void onSerialError(Exception e) { add("failed:" + e.getMessage()); }
        @Override public void onSerialData(byte[] data) { add("data:" + new String(data, StandardCharsets.ISO_8859_1)); }
        /**
         * Used for a link lost after connecting.
         */
        @Override public void onConnectError(Exception e) { add("lost:" + e.getMessage()); }
        @Override public void onConnected() { add("connected"); }
    }

    private SerialService service;
    private Recorder recorder;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        // Clears the simulated device's state left by any earlier test.
        MeasuringDevice.reset();
        device = ShadowSerialDevice.bond();
        service = Robolectric.setupService(SerialService.class);
        recorder = new Recorder();
        // Attaching before connecting lets the Recorder see the "connected" event.
        service.attach(recorder);
    }

    private void connect() throws Exception {
        service.connect(new BluetoothConnectTask(RuntimeEnvironment.getApplication(), device));
        // Connecting runs in the background; this waits until the callback has been recorded.
        AppHost.waitFor("connected", () -> recorder.text().contains("connected"));
    }

    @Test
    public void aCommandIsAnsweredOnTheMainThread() throws Exception {
        MeasuringDevice.addPeak(500, 20, 100);
        connect();
        service.write("F:500\r".getBytes());
        // A peak of height 100 at 500 kHz reads 60 + 100 = 160 at its centre.
        AppHost.waitFor("the reading", () -> recorder.text().contains("F:500A:160"));
        // The reply comes as one data event right after connected, holding the device's I:7 and
        // F:500 answer inside its frame bytes.
        assertTrue(recorder.text().startsWith("connected|data:\u00fa\u00faI:7F:500A:160\u00fb\u00fb"));
        // Every callback, the reply included, was delivered on the main thread.
        assertTrue(recorder.allOnMainThread);
        // The device saw only the written command, without its "\r", and the service sent nothing
        // of its own on connect.
        assertEquals(List.of("F:500"), MeasuringDevice.current().commands());
    }

    @Test
    public void aRefusedConnectionIsAConnectionFailure() throws Exception {
        MeasuringDevice.refuseConnections(true);
        service.connect(new BluetoothConnectTask(RuntimeEnvironment.getApplication(), device));
        // Waits for any event at all, since a refused connection gives no connected event to wait
        // for.
        AppHost.waitFor("the failure", () -> !recorder.events.isEmpty());
        // A refused connect is reported through onSerialError with the device's message.
        assertTrue(recorder.text(), recorder.text().startsWith("failed:connection refused"));
        try {
            // With no link a write throws IOException; the AssertionError is not an IOException,
            // so it escapes the catch and fails the test.
            service.write("G\r".getBytes());
            throw new AssertionError("write succeeded without a link");
        } catch (java.io.IOException expected) {
            assertEquals("not connected", expected.getMessage());
        }
    }

    @Test
    public void aLinkDroppedByTheDeviceIsALostConnection() throws Exception {
        connect();
        // The device closes the link after connecting.
        MeasuringDevice.current().drop();
        AppHost.waitFor("the loss", () -> recorder.text().contains("lost:"));
        // A drop is reported once, through onConnectError, after connected.
        assertEquals("connected|lost:connection closed by the device", recorder.text());
    }

    @Test
    public void eventsWhileDetachedAreHandedOverOnAttach() throws Exception {
        // A minute between stream readings keeps them out of the half-second window below, so only
        // the two replies are queued.
        MeasuringDevice.setStreamPeriodMs(60_000);
        connect();
        service.detach();
        service.write("F:100\r".getBytes());
        service.write("I?\r".getBytes());
        // Even after 200 ms nothing reaches the detached Recorder.
        AppHost.pause(200);
        assertEquals("connected", recorder.text());

        service.attach(recorder);
        // On attach, both replies held while detached arrive as one chunks event, in the order
        // they were sent.
        assertEquals("connected|chunks:\u00fa\u00faI:7F:100A:60\u00fb\u00fb\u00fa\u00faI:7\u00fb\u00fb", recorder.text());
    }
}
