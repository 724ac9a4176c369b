package device;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the measuring device (a detector / RF receiver board), not the real hardware. It
 * sits on the far end of a Robolectric BluetoothSocket: it reads the app's commands from the
 * socket's output sink and writes frames (0xFA 0xFA text 0xFB 0xFB) into its input feeder.
 *
 * <p>Commands, each ended by \r: G starts a stream of readings at the current frequency, one per
 * period. F:kHz tunes there and streams there: if the stream was off, its first reading comes at
 * once; while it is on, readings keep their period and no extra one is sent. S:a:b:step stops the
 * stream, answers one reading per frequency from a by step up to b and then SCAN_END, and leaves
 * the stream off. X stops the stream, I? answers the id. Every reading is computed from the
 * environment that a test sets: a base level and a few peaks, each with a frequency, a width and
 * a height.
 */
public final class MeasuringDevice implements Runnable {

    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String NAME = "RF detector";
    static final long STREAM_PERIOD_MS = 30;

    private static final List<int[]> peaks = Collections.synchronizedList(new ArrayList<>());
    private static volatile int baseLevel = 60;
    private static volatile int deviceId = 7;
    private static volatile boolean refuseConnections;
    private static volatile int sweepStepMs;
    private static volatile long streamPeriodMs = STREAM_PERIOD_MS;
    private static volatile MeasuringDevice current;

    private final BluetoothSocket socket;
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean dropped;
    private boolean streaming;
    private long lastReading;
    private int frequency = 100;

    private MeasuringDevice(BluetoothSocket socket) {
        this.socket = socket;
    }

    /** Puts the environment back to a flat base level of 60, id 7, accepting connections. */
    public static void reset() {
        peaks.clear();
        baseLevel = 60;
        deviceId = 7;
        refuseConnections = false;
        sweepStepMs = 0;
        streamPeriodMs = STREAM_PERIOD_MS;
        MeasuringDevice device = current;
        if (device != null) device.drop();
        current = null;
    }

    public static void setBaseLevel(int level) {
        baseLevel = level;
    }

    /** Adds a bell-shaped peak: height above the base at freqKhz, falling off over widthKhz. */
    public static void addPeak(int freqKhz, int widthKhz, int height) {
        peaks.add(new int[]{freqKhz, widthKhz, height});
    }

    public static void setDeviceId(int id) {
        deviceId = id;
    }

    /** How long the device dwells on each frequency of a sweep. */
    public static void setSweepStepMs(int ms) {
        sweepStepMs = ms;
    }

    /** The time between two readings of the stream; it takes effect at once. */
    public static void setStreamPeriodMs(long ms) {
        streamPeriodMs = ms;
    }

    /** From now on, connection attempts fail as an unreachable device's would. */
    public static void refuseConnections(boolean refuse) {
        refuseConnections = refuse;
    }

    /** The device on the link opened last, or null. */
    public static MeasuringDevice current() {
        return current;
    }

    /** The reading at a frequency: the base plus every peak, kept within the ADC's 0..1023. */
    public static int readingAt(int freqKhz) {
        double value = baseLevel;
        synchronized (peaks) {
            for (int[] peak : peaks) {
                double x = (freqKhz - peak[0]) / (double) Math.max(1, peak[1]);
                value += peak[2] * Math.exp(-x * x);
            }
        }
        return (int) Math.max(0, Math.min(1023, Math.round(value)));
    }

    /** Called for each new RFCOMM socket: the device answers on it, or refuses it. */
    static void attach(BluetoothSocket socket, ShadowBluetoothSocket shadow) {
        if (refuseConnections) {
            refuse(socket, shadow, "connection refused by " + ADDRESS);
            return;
        }
        MeasuringDevice device = new MeasuringDevice(socket);
        current = device;
        Thread thread = new Thread(device, "MeasuringDevice");
        thread.setDaemon(true);
        thread.start();
    }

    /** Makes the socket's connect() fail with the reason. */
    static void refuse(BluetoothSocket socket, ShadowBluetoothSocket shadow, String reason) {
        shadow.setConnectException(new IOException(reason));
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** The commands received so far, without their \r. */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /** Ends the link from the device's side, as when it is switched off. */
    public void drop() {
        dropped = true;
    }

    @Override
    public void run() {
        ShadowBluetoothSocket shadow = org.robolectric.shadow.api.Shadow.extract(socket);
        InputStream fromApp = shadow.getOutputStreamSink();
        OutputStream toApp = shadow.getInputStreamFeeder();
        StringBuilder line = new StringBuilder();
        boolean wasConnected = false;
        try {
            while (!dropped) {
                if (!socket.isConnected()) {
                    if (wasConnected) break;
                    Thread.sleep(5);
                    continue;
                }
                wasConnected = true;
                while (fromApp.available() > 0) {
                    int c = fromApp.read();
                    if (c == '\r') {
                        handle(line.toString().trim(), toApp);
                        line.setLength(0);
                    } else {
                        line.append((char) c);
                    }
                }
                if (streaming && System.currentTimeMillis() - lastReading >= streamPeriodMs) {
                    sendReading(toApp);
                }
                Thread.sleep(2);
            }
        } catch (IOException | InterruptedException ignored) {
            // the app closed its end
        } finally {
            try {
                toApp.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void handle(String command, OutputStream toApp) throws IOException, InterruptedException {
        commands.add(command);
        String[] parts = command.split(":");
        try {
            switch (parts[0]) {
                case "G":
                    streaming = true;
                    break;
                case "X":
                    streaming = false;
                    break;
                case "I?":
                    send(toApp, "I:" + deviceId);
                    break;
                case "F":
                    frequency = Integer.parseInt(parts[1].trim());
                    if (!streaming) {
                        streaming = true;
                        sendReading(toApp);
                    }
                    break;
                case "S":
                    int start = Integer.parseInt(parts[1].trim());
                    int end = Integer.parseInt(parts[2].trim());
                    int step = Integer.parseInt(parts[3].trim());
                    streaming = false;
                    for (int f = start; f <= end && step > 0; f += step) {
                        Thread.sleep(sweepStepMs);
                        send(toApp, reading(f));
                    }
                    send(toApp, "SCAN_END");
                    break;
                default:
                    break;
            }
        } catch (RuntimeException malformed) {
            // a command the device does not understand is ignored
        }
    }

    /** Sends the stream's reading at the current frequency, and starts its period from now. */
    private void sendReading(OutputStream toApp) throws IOException {
        send(toApp, reading(frequency));
        lastReading = System.currentTimeMillis();
    }

    private static String reading(int freqKhz) {
        return "I:" + deviceId + "F:" + freqKhz + "A:" + readingAt(freqKhz);
    }

    private static void send(OutputStream toApp, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.US_ASCII);
        byte[] frame = new byte[body.length + 4];
        frame[0] = (byte) 0xFA;
        frame[1] = (byte) 0xFA;
        System.arraycopy(body, 0, frame, 2, body.length);
        frame[frame.length - 2] = (byte) 0xFB;
        frame[frame.length - 1] = (byte) 0xFB;
        toApp.write(frame);
        toApp.flush();
    }
}
