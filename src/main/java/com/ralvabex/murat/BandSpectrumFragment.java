/*
 * Drives a serial receiver over Bluetooth to sweep a frequency range, turns its framed replies
 * into (frequency, RSSI) pairs, plots them in a WebView chart and plays a tone whose pitch shows
 * how far the latest RSSI sits above or below a reference. Sent commands go through SerialService;
 * received bytes pass from onSerialChunks into rxBuffer, then through parseRxBuffer to handleLine,
 * which either adds a point to scanResults or, on SCAN_END, finishes the sweep. A 500 ms poll on
 * mainHandler redraws the chart while a sweep is awaited. In multi-device mode, devices numbered
 * 1..count are swept one after another each round, with a 15 s timeout per device; round 1 is a
 * warm-up, round 2 records baselines, and later rounds compare against them and append alert lines
 * to a daily text file. Delayed work (poll, timeouts, next device, auto restart) is posted on one
 * handler, so onDestroy can cancel all of it in one call.
 */
package com.ralvabex.murat;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.ui.DeviceListFragment;
import app.ui.SettingsFragment;
import app.ui.IdRes;
import app.ui.LayoutRes;
import app.ui.MenuRes;
import app.ui.StringRes;

/**
 * Binds to SerialService as its ServiceConnection and receives the service's data and connection
 * events as its SerialListener; it keeps the state of one sweep, the optional auto-repeat and the
 * multi-device rounds in fields.
 */
public class BandSpectrumFragment extends Fragment implements ServiceConnection, SerialListener {

    /**
     * False before connecting and after any disconnect or error, Pending while the connect task
     * runs, and True from onConnected on; sendCommand writes only in True.
     */
    private enum ConnectionState { False, Pending, True }

    private WebView chartView;
    private SerialService serialService;
    /**
     * Taken from the stored "deviceAddress" preference, then replaced by a non-null "device"
     * argument if one was passed in.
     */
    private String deviceAddress;
    /**
     * Guards every scan and tune request; scans are refused with a toast unless this is True.
     */
    private ConnectionState connectionState = ConnectionState.False;
    /**
     * Cleared by whichever of onResume or onServiceConnected first sees both a bound service and a
     * resumed fragment, so one connect attempt is made per fragment instance.
     */
    private boolean autoConnect = true; // auto-connect when service is ready

    private EditText startFreqInput, endFreqInput, stepFreqInput, zeroInput, goFreqInput;
    private Button scanButton, stopButton, autoButton, maxHoldButton, goButton, pdfButton;
    private Button minusButton, plusButton, baselineButton;
    private Button panelToggleButton;
    private TextView statusText, rawText, thresholdText, deltaText, rssiText;
    private View contentView, panelView;
    /**
     * True after a fixed-frequency tune, which hides the chart and shows the large readout; the
     * next sweep turns it off and restores the chart.
     */
    private boolean singleFreqMode = false;
    private boolean panelExpanded = true;

    private View singleFreqView;
    private TextView freqValueText, singleRssiText;

    /**
     * Received bytes, each held as a char from 0 to 255, until a complete framed line can be cut
     * out of them.
     */
    private final StringBuilder rxBuffer = new StringBuilder(256);
    /**
     * True from sending a sweep command until SCAN_END, a stop or a device timeout; it keeps the
     * poll rescheduling and lets onDeviceTimeout act.
     */
    private boolean awaitingScanEnd = false;
    /**
     * One {frequency, rssi} pair per data line of the current sweep, in arrival order; cleared at
     * the start of every sweep.
     */
    private final List<int[]> scanResults = new ArrayList<>();
    private boolean chartReady = false;
    /**
     * Set for each data line and consumed by the poll, so the chart is redrawn at most once per
     * 500 ms however fast lines arrive.
     */
    private boolean gotReply = false;
    private boolean autoScan = false;
    /**
     * Only mirrored to the chart page through JavaScript; no Java code reads it.
     */
    private boolean maxHold = false;
    /**
     * Kept between 0 and 100 by the +/- buttons; a delta counts only when its absolute value is
     * strictly greater than this.
     */
    private int alertThreshold = 2;
    /**
     * Used as the single-value reference in place of the zero field once zeroManual is set.
     */
    private int zeroValue = 0;
    private boolean zeroManual = false; // true once the zero/reference button was used
    private int scanCount = 0;
    /**
     * Frequency to RSSI of the sweep captured by the baseline button; consulted only while
     * autoScan is on.
     */
    private final HashMap<Integer, Integer> referenceMap = new HashMap<>();
    private boolean referenceLoaded = false;
    /**
     * Device ID from the last "I:" field seen, or -1 before any; multi mode compares it with the
     * device it expected.
     */
    private int lastReplyId = -1;

    /**
     * Bound to the main looper, so the posted UI updates and scan steps run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Redraws only when new points arrived since the last tick, and reschedules itself every 500
     * ms until the sweep ends.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override public void run() {
            if (gotReply) { gotReply = false; updateChart(); }
            if (awaitingScanEnd) mainHandler.postDelayed(this, 500);
        }
    };

    // ==== Çoklu cihaz state ====
    private boolean multiRunning = false;
    /**
     * Filled with 1..count from settings by startMultiScan and walked in order each round.
     */
    private final List<Integer> deviceIds = new ArrayList<>();
    /**
     * Index into deviceIds of the device being swept; -1 at the start of a round so the first
     * increment selects index 0.
     */
    private int deviceIndex = -1;
    private int currentDeviceId = -1;
    private int roundNumber = 0;
    /**
     * Raised for every device sweep and on stop; a timeout remembers the value it was posted with
     * and does nothing if it has changed since.
     */
    private int scanToken = 0;
    /**
     * Each responding device's copy of its sweep for the current round; cleared at the start of
     * every round.
     */
    private final HashMap<Integer, List<int[]>> rssiByDevice = new HashMap<>();
    /**
     * Per-device frequency-to-RSSI baseline that rounds after the recording round compare against.
     */
    private final HashMap<Integer, HashMap<Integer, Integer>> baselineByDevice = new HashMap<>();
    /**
     * Alert lines waiting to be appended to the day's log file; emptied after each successful
     * write.
     */
    private final List<String> alertLog = new ArrayList<>();
    private final List<String> missingLog = new ArrayList<>();
    /**
     * Devices marked as not answering; each is skipped for the rest of the multi scan and is
     * cleared only when a new one starts.
     */
    private final List<Integer> missingIds = new ArrayList<>();
    /**
     * The pending timeout of the current device, kept so it can be cancelled when the next device
     * starts or the scan stops.
     */
    private Runnable timeoutRunnable = null;
    /**
     * How long one device may take to send SCAN_END before it is marked missing.
     */
    private static final long DEVICE_TIMEOUT_MS = 15000;
    private TextView warningText, alertsText;

    /**
     * Returns the fallback for blank or non-numeric text; for example "  25 " gives 25 and "" or
     * "abc" gives the fallback.
     */
    private int parseFieldInt(EditText f, int fallback) {
        try { return Integer.parseInt(f.getText().toString().trim()); }
        catch (Exception e) { return fallback; }
    }

    // ==== Tone synthesizer ====
    private android.media.AudioTrack toneTrack;
    /**
     * Volatile so the tone loop sees at once when it has been replaced or let go.
     */
    private volatile Thread toneThread;
    /**
     * Volatile; the tone loop runs only while this stays true.
     */
    private volatile boolean toneRunning = false;
    /**
     * Pitch the loop reads at the start of every frame; 0 while no tone is playing.
     */
    private int tonePitchHz = 0;

    /**
     * Only the pitch changes while the tone thread runs; a new thread starts only when none is
     * running, and a thread that stopTone let go ends at its next frame, so rapid calls never
     * stack threads.
     */
    private void startTone(int frequencyHz) {
        // Nothing to do when the same pitch is already playing.
        if (frequencyHz == tonePitchHz && toneRunning) return;
        tonePitchHz = frequencyHz;
        if (!toneRunning) {
            toneRunning = true;
            // The thread runs runTone until stopTone clears the flags or another thread replaces
            // it.
            toneThread = new Thread(this::runTone);
            toneThread.start();
        }
    }

    /**
     * Clearing toneThread before interrupting makes the old loop fail its identity check at its
     * next frame, even if startTone starts a new thread straight away.
     */
    private void stopTone() {
        toneRunning = false;
        tonePitchHz = 0;
        Thread t = toneThread;
        toneThread = null;
        if (t != null) t.interrupt();
    }

    private void runTone() {
        // 44100 Hz, mono, 16-bit PCM, with the smallest buffer the platform accepts for that
        // format.
        int sampleRate  = 44100;
        int channelCfg  = android.media.AudioFormat.CHANNEL_OUT_MONO;
        int encoding    = android.media.AudioFormat.ENCODING_PCM_16BIT;
        int bufSize     = android.media.AudioTrack.getMinBufferSize(sampleRate, channelCfg, encoding);

        android.media.AudioTrack track = null;
        try {
            // Streaming mode: samples are written frame by frame while the loop runs.
            track = new android.media.AudioTrack(
                android.media.AudioManager.STREAM_MUSIC,
                sampleRate, channelCfg, encoding, bufSize,
                android.media.AudioTrack.MODE_STREAM);
            toneTrack = track;
            track.play();

            int samplesPerFrame = 2205; // ~50ms @ 44100Hz
            short[] frame = new short[samplesPerFrame];
            double phase = 0.0;

            while (toneRunning && toneThread == Thread.currentThread()) {
                int hz = tonePitchHz;
                // Phase step per sample; at 700 Hz it is 2π·700/44100, about 0.0997 rad.
                double step = (2 * Math.PI * hz) / sampleRate;
                for (int i = 0; i < samplesPerFrame; i++) {
                    // 19660.2 is 0.6 × 32767, so the sine peaks at 60% of full 16-bit scale.
                    frame[i] = (short)(Math.sin(phase) * 19660.2);
                    phase += step;
                    // Phase is kept within one turn and carried across frames, so the waveform
                    // stays continuous when the pitch changes between frames.
                    if (phase > 2 * Math.PI) phase -= 2 * Math.PI;
                }
                // In streaming mode the write blocks until the samples are queued, which paces the
                // loop at about one 50 ms frame per pass.
                track.write(frame, 0, samplesPerFrame);
            }
        } catch (Exception ignored) {
        } finally {
            // Runs on every exit path, including an exception while creating or playing the track.
            if (track != null) {
                try { track.stop(); } catch (Exception ignored) {}
                try { track.release(); } catch (Exception ignored) {}
            }
            toneTrack = null;
        }
    }

    /**
     * Maps the distance of an RSSI reading from one global reference to tone pitch and the delta
     * readout; used for every data line without a per-frequency reference.
     */
    private void adjustTone(int currentRssi) {
        // Getting reference value for delta
        int ref = zeroValue;
        // Without a manual zero the field is read on every call, with 128 when it does not parse.
        if (!zeroManual) {
            try { ref = Integer.parseInt(zeroInput.getText().toString().trim()); }
            catch (NumberFormatException e) { ref = 128; }
        }

        int delta  = currentRssi - ref;            // positive=up, negative=down
        int absDelta = Math.abs(delta);

        // Example with threshold 2 and reference 128, reading 150: delta 22, norm = 20/98 ≈ 0.204,
        // cube root ≈ 0.589, so the tone is 700 + 0.589·300 ≈ 876 Hz; a delta of 100 or more gives
        // the 1000 Hz or 400 Hz limit.
        if (absDelta > alertThreshold) {
            // Scale the delta from threshold to 100: 700 Hz at threshold, 400 Hz (down) or 1000 Hz (up) at most
            float maxRange = Math.max(100.0f - alertThreshold, 1.0f);
            float norm = Math.min((float)(absDelta - alertThreshold) / maxRange, 1.0f);
            // Küp kök: eşiğin hemen üstünde ton hızla değişir, büyük farklarda yavaşlar
            float curved = (float) Math.cbrt(norm);
            int frequencyHz = delta < 0
                ? (int)(700 - curved * 300)  // 700 -> 400 Hz
                : (int)(700 + curved * 300); // 700 -> 1000 Hz

            startTone(frequencyHz);

            if (deltaText != null) {
                // Delta cannot be zero here, because its absolute value exceeds a threshold of at
                // least 0.
                String s = (delta > 0) ? "\u25B2" : "\u25BC"; // ▲ or ▼
                deltaText.setText(s + " " + absDelta + " | " + frequencyHz + " Hz");
                deltaText.setTextColor(android.graphics.Color.parseColor(delta > 0 ? "#FF6B6B" : "#4F8CFF"));
            }
        } else {
            // Inside the threshold the tone stops and the readout shows the in-range text.
            stopTone();
            if (deltaText != null) {
                deltaText.setText(getString(StringRes.within_threshold));
                deltaText.setTextColor(android.graphics.Color.parseColor("#00E5A0"));
            }
        }
    }

    /**
     * Same pitch mapping as adjustTone, but against the level stored for this frequency in the
     * reference map, and the readout shows that reference.
     */
    private void adjustToneWithRef(int currentRssi, int refLevel) {
        int delta    = currentRssi - refLevel;   // +up, -down
        int absDelta = Math.abs(delta);

        if (absDelta > alertThreshold) {
            float maxRange = Math.max(100.0f - alertThreshold, 1.0f);
            float norm = Math.min((float)(absDelta - alertThreshold) / maxRange, 1.0f);
            float curved = (float) Math.cbrt(norm);
            int frequencyHz = (delta < 0)
                ? (int)(700 - curved * 300)
                : (int)(700 + curved * 300);
            startTone(frequencyHz);

            if (deltaText != null) {
                String s = (delta > 0) ? "\u25B2" : "\u25BC";
                deltaText.setText(s + " " + absDelta + " (ref:" + refLevel + ") " + frequencyHz + " Hz");
                deltaText.setTextColor(android.graphics.Color.parseColor(delta > 0 ? "#FF6B6B" : "#4F8CFF"));
            }
        } else {
            stopTone();
            if (deltaText != null) {
                deltaText.setText(getString(StringRes.within_threshold));
                deltaText.setTextColor(android.graphics.Color.parseColor("#00E5A0"));
            }
        }
    }

    // ==== BUFFER PARSER (serial streaming) ====
    private void parseRxBuffer() {
        // Loops so that every complete frame already in the buffer is handled in one call.
        while (true) {
            // Fewer than 4 chars cannot hold both two-char marks, even around an empty line.
            if (rxBuffer.length() < 4) return;

            // 1) Search for the start mark (0xFA 0xFA)
            int start = -1;
            for (int i = 0; i < rxBuffer.length() - 1; i++) {
                if (rxBuffer.charAt(i) == '\u00fa' && rxBuffer.charAt(i+1) == '\u00fa') { start = i + 2; break; }
            }
            if (start == -1) {
                // start mark not found — drop the buffer once it grows past 512 chars
                if (rxBuffer.length() > 512) rxBuffer.setLength(0);
                return;
            }

            // 2) Search for the end mark (0xFB 0xFB) after the start mark
            int end = -1;
            // The end mark is searched only after the start mark, so an end mark left over from
            // earlier bytes cannot close this frame.
            for (int i = start; i < rxBuffer.length() - 1; i++) {
                if (rxBuffer.charAt(i) == '\u00fb' && rxBuffer.charAt(i+1) == '\u00fb') { end = i; break; }
            }

            if (end == -1) {
                // End mark not yet arrived — wait for more data (leave buffer intact)
                return;
            }

            // 3) Line complete — extract it and remove it from the buffer
            String line = rxBuffer.substring(start, end).trim();
            // Deleting from index 0 also drops any stray bytes that came before the start mark;
            // for example "xx", marks, "F:5A:9", marks yields the line "F:5A:9" and leaves nothing
            // behind.
            rxBuffer.delete(0, end + 2); // deleting end mark as well

            // Handled before the loop looks again, so lines are processed in the order they
            // arrived.
            handleLine(line);
        }
    }

    // Handles one framed line from the device
    private void handleLine(String line) {
        // SCAN_END closes a sweep; any other line is tried as a data point.
        if ("SCAN_END".equals(line)) {
            awaitingScanEnd = false;
            // Polling stops and a final redraw is done directly, so the last points are shown.
            mainHandler.removeCallbacks(pollRunnable);
            updateChart();
            if (!autoScan) stopTone(); // auto modda ton kesme, sonraki tur başlar
            // The peak is the first point with the highest RSSI above 0; if no reading is above 0
            // it stays frequency 0, RSSI 0.
            int maxRssi = 0, maxF = 0;
            for (int[] r : scanResults) if (r[1] > maxRssi) { maxRssi = r[1]; maxF = r[0]; }

            // In multi mode the sweep is kept only if the last ID reported matches the device
            // expected, otherwise that device is marked missing; either way the next device is
            // swept 300 ms later, and that call also cancels this device's timeout.
            if (multiRunning) {
                // cihaz ID'si dondu mu? baskasi yanit verdi mi?
                if (lastReplyId == currentDeviceId) {
                    // yanit alinan cihaz ayni - güzel.
                    List<int[]> copy = new ArrayList<>();
                    // The pairs are copied so the stored data stays intact when scanResults is
                    // cleared for the next device.
                    for (int[] r : scanResults) copy.add(new int[]{r[0], r[1]});
                    rssiByDevice.put(currentDeviceId, copy);
                    statusText.setText("Tamamlandı: #" + currentDeviceId
                        + " (" + (deviceIndex+1) + "/" + deviceIds.size() + ") "
                        + "Tur:" + roundNumber + " | Peak:" + maxF + "kHz=" + maxRssi);
                    statusText.setTextColor(android.graphics.Color.parseColor("#00E5A0"));
                } else {
                    // yanit veren cihaz beklenen degil — sorunlu olarak isaretle
                    markDeviceMissing(currentDeviceId,
                        "Yan\u0131t yok (ID:" + lastReplyId + " yan\u0131t verdi)");
                }
                // siradaki cihaza gec
                mainHandler.postDelayed(() -> scanNextDevice(), 300);
                return;
            }

            // Appends the number of reference points when a reference is loaded.
            String refNote = referenceLoaded ? " | Ref:" + referenceMap.size() + "pts" : "";
            statusText.setText(getString(StringRes.scan_complete, scanCount, scanResults.size(), maxF, maxRssi) + refNote);
            statusText.setTextColor(android.graphics.Color.parseColor("#00E5A0"));
            // In single-device auto mode the sweep is repeated after 300 ms; restartSingleScan
            // checks autoScan again, so a stop in between cancels the restart.
            if (autoScan && connectionState == ConnectionState.True) {
                // otomatik modda kisa bekleme ile yeni tarama baslat
                mainHandler.postDelayed(() -> restartSingleScan(), 300);
            }
            return;
        }
        try {
            // Cihaz ID oku: "I:<digits>F:" formatından — autoScan gerektirmez
            int iPos = line.indexOf("I:");
            int fPos = line.indexOf("F:");
            int aPos = line.indexOf("A:");
            // Only lines where A: follows F: count as data; anything else is ignored.
            if (fPos >= 0 && aPos > fPos) {
                // The ID is optional and parsed on its own, so a bad ID does not lose the point.
                if (iPos >= 0 && fPos > iPos) {
                    try {
                        int rid = Integer.parseInt(line.substring(iPos + 2, fPos).trim());
                        if (rid != lastReplyId) { // title only changes when the ID changes
                            lastReplyId = rid;
                            updateDeviceTitle(rid);
                        }
                    } catch (NumberFormatException ignored) {}
                }
                int f = Integer.parseInt(line.substring(fPos + 2, aPos).trim());
                // A frequency or RSSI that does not parse throws to the outer catch, and the line
                // is dropped.
                int a = Integer.parseInt(line.substring(aPos + 2).trim());
                scanResults.add(new int[]{f, a});
                gotReply = true;
                // A per-frequency reference is used only in auto mode with a loaded reference that
                // has this exact frequency; otherwise the global reference applies.
                if (autoScan && referenceLoaded && referenceMap.containsKey(f)) {
                    adjustToneWithRef(a, referenceMap.get(f));
                } else {
                    adjustTone(a);
                }
                if (rssiText != null) rssiText.setText(String.valueOf(a));
                if (singleFreqMode && singleRssiText != null) singleRssiText.setText(String.valueOf(a));
                statusText.setText(getString(StringRes.receiving_freq, f));
            }
        } catch(Exception ignored){}
    }

    /**
     * Builds JavaScript array literals from scanResults and sends them to the chart page: all
     * points, plus the points above and below the threshold as separate up and down series.
     */
    private void updateChart() {
        // Nothing is sent until the page has loaded or when there are no points.
        if (!chartReady || scanResults.isEmpty()) return;

        StringBuilder fsb = new StringBuilder("["), asb = new StringBuilder("[");
        StringBuilder upFb = new StringBuilder("["), upAb = new StringBuilder("[");
        StringBuilder dnFb = new StringBuilder("["), dnAb = new StringBuilder("[");
        // Reference for the alert split: manual zero, else the field, else 128 when the field does
        // not parse.
        int zero = 128;
        if (zeroManual) {
            zero = zeroValue;
        } else {
            try { zero = Integer.parseInt(zeroInput.getText().toString().trim()); }
            catch (NumberFormatException ignored) {}
        }
        boolean firstMain = true, firstUp = true, firstDn = true;
        // Example with reference 128 and threshold 2, points (100,125), (110,131), (120,129):
        // deltas -3, +3, +1 put 100 in the down series, 110 in the up series, and all three in the
        // main series.
        for (int[] r : scanResults) {
            int f = r[0], a = r[1];
            if (!firstMain) { fsb.append(','); asb.append(','); }
            fsb.append(f); asb.append(a);
            int ref = zero;
            // Same per-frequency reference rule as for the tone, so chart and tone agree.
            if (autoScan && referenceLoaded && referenceMap.containsKey(f)) ref = referenceMap.get(f);
            int delta = a - ref;
            if (Math.abs(delta) > alertThreshold) {
                if (delta > 0) {
                    if (!firstUp) { upFb.append(','); upAb.append(','); }
                    upFb.append(f); upAb.append(a); firstUp = false;
                } else {
                    if (!firstDn) { dnFb.append(','); dnAb.append(','); }
                    dnFb.append(f); dnAb.append(a); firstDn = false;
                }
            }
            firstMain = false;
        }
        fsb.append(']'); asb.append(']');
        upFb.append(']'); upAb.append(']');
        dnFb.append(']'); dnAb.append(']');
        // The alert series are sent before the main series, in a single script call.
        String js = "window.setAlertData("
            + upFb + "," + upAb + ","
            + dnFb + "," + dnAb + ");"
            + "window.setData(" + fsb + "," + asb + ");";
        chartView.evaluateJavascript(js, null);
    }

    // ==== Lifecycle ====
    @Override public void onCreate(Bundle s) {
        // Keeps the options menu items available.
        super.onCreate(s);
        setHasOptionsMenu(true);
        // The instance survives configuration changes, so scan state, the service reference and
        // the handler's pending work carry over.
        setRetainInstance(true);
        // A stored address is the default; a "device" argument, when present, takes precedence.
        deviceAddress = MainActivity.getStringPref("deviceAddress", requireContext());
        if (getArguments() != null) {
            String dev = getArguments().getString("device");
            if (dev != null) deviceAddress = dev;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        // Fields and listeners are set up again each time the view is recreated, while state held
        // in the retained instance stays.
        View v = inflater.inflate(LayoutRes.fragment_bandspectrum, container, false);
        chartView = v.findViewById(IdRes.chart);

        startFreqInput = v.findViewById(IdRes.startFreq);
        endFreqInput   = v.findViewById(IdRes.endFreq);
        stepFreqInput  = v.findViewById(IdRes.stepFreq);
        zeroInput      = v.findViewById(IdRes.zeroInput);
        goFreqInput    = v.findViewById(IdRes.goFreqInput);

        // Loading persisted values (tolerate first launch)
        SharedPreferences sp = requireContext().getSharedPreferences("band_spectrum", android.content.Context.MODE_PRIVATE);
        // The defaults used on first launch (1, 1000, 10, 100, 128 and threshold 2) match the
        // fallbacks saveSettings writes for unparsable fields.
        startFreqInput.setText(String.valueOf(sp.getInt("startFreq",          1)));
        endFreqInput.setText(  String.valueOf(sp.getInt("endFreq",        1000)));
        stepFreqInput.setText( String.valueOf(sp.getInt("stepFreq",         10)));
        goFreqInput.setText(   String.valueOf(sp.getInt("gofreq_last",     100)));
        zeroInput.setText(     String.valueOf(sp.getInt("zeroValue",       128)));
        alertThreshold =       sp.getInt("alertThreshold", 2);

        scanButton     = v.findViewById(IdRes.scanButton);
        stopButton     = v.findViewById(IdRes.stopButton);
        autoButton     = v.findViewById(IdRes.autoButton);
        maxHoldButton  = v.findViewById(IdRes.maxHoldButton);
        goButton       = v.findViewById(IdRes.goButton);
        pdfButton      = v.findViewById(IdRes.pdfButton);
        minusButton    = v.findViewById(IdRes.minusBtn);
        plusButton     = v.findViewById(IdRes.plusBtn);
        baselineButton = v.findViewById(IdRes.baselineBtn);

        statusText       = v.findViewById(IdRes.statusText);
        rawText          = v.findViewById(IdRes.rawText);
        thresholdText    = v.findViewById(IdRes.thresholdText);
        deltaText        = v.findViewById(IdRes.deltaText);
        rssiText         = v.findViewById(IdRes.rssiText);
        contentView      = v.findViewById(IdRes.contentRoot);
        panelView        = v.findViewById(IdRes.panelContainer);
        panelToggleButton= v.findViewById(IdRes.panelToggleBtn);
        singleFreqView   = v.findViewById(IdRes.singleFreqView);
        freqValueText    = v.findViewById(IdRes.freqValueText);
        singleRssiText   = v.findViewById(IdRes.singleRssiText);
        warningText      = v.findViewById(IdRes.warningText);
        alertsText       = v.findViewById(IdRes.alertsText);

        // Each button goes to a small handler that calls the matching action below.
        scanButton.setOnClickListener(this::onScanClick);
        stopButton.setOnClickListener(this::onStopClick);
        autoButton.setOnClickListener(this::onAutoClick);
        maxHoldButton.setOnClickListener(this::onMaxHoldClick);
        goButton.setOnClickListener(this::onGoClick);
        pdfButton.setOnClickListener(this::onPdfClick);
        baselineButton.setOnClickListener(this::onBaselineClick);
        panelToggleButton.setOnClickListener(this::onPanelToggle);

        // THRESHOLD +/- buttons
        thresholdText.setText(String.valueOf(alertThreshold));
        // Threshold changes are applied and saved at once.
        minusButton.setOnClickListener(this::onMinusClick);
        plusButton.setOnClickListener(this::onPlusClick);

        // Loads the chart page; until it finishes loading, chartReady stays false and chart calls
        // are skipped.
        setupWebView();
        // On the first touch, every ancestor is told not to intercept, so scrolling parents do not
        // take drag or pinch gestures away from the chart.
        chartView.setOnTouchListener((view, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                android.view.ViewParent p = view.getParent();
                while (p != null) { p.requestDisallowInterceptTouchEvent(true); p = p.getParent(); }
            }
            return false; // pass through to WebView for Plotly zoom
        });

        return v;
    }

    private void onScanClick(View v)      { startSingleScan(); }
    private void onStopClick(View v)      { stopScan(); }
    private void onAutoClick(View v)      { toggleAutoScan(); }
    private void onMaxHoldClick(View v)   { toggleMaxHold(); }
    private void onGoClick(View v)        { tuneFixedFrequency(); }
    private void onPdfClick(View v)       { exportPdf(); }
    private void onBaselineClick(View v)  { applyBaseline(); }
    /**
     * Shows or hides the control panel; the arrow on the toggle button flips with it.
     */
    private void onPanelToggle(View v) {
        panelExpanded = !panelExpanded;
        panelView.setVisibility(panelExpanded ? View.VISIBLE : View.GONE);
        panelToggleButton.setText(panelExpanded ? "▼" : "▲");
    }
    /**
     * Lowers the threshold by one, but not below 0, and saves it.
     */
    private void onMinusClick(View v) {
        if (alertThreshold > 0) {
            alertThreshold--;
            thresholdText.setText(String.valueOf(alertThreshold));
            saveSettings();
        }
    }
    /**
     * Raises the threshold by one, but not above 100, and saves it.
     */
    private void onPlusClick(View v) {
        if (alertThreshold < 100) {
            alertThreshold++;
            thresholdText.setText(String.valueOf(alertThreshold));
            saveSettings();
        }
    }

    /**
     * Reattaches as listener if the service is already bound; otherwise the service is started, so
     * it keeps running on its own and not only while bound.
     */
    @Override public void onStart() {
        super.onStart();
        if (serialService != null) serialService.attach(this);
        else getActivity().startService(new Intent(getActivity(), SerialService.class));
    }

    /**
     * Detaches only when the activity is not merely being recreated, so a retained fragment keeps
     * receiving data across a rotation.
     */
    @Override public void onStop() {
        if (serialService != null && !getActivity().isChangingConfigurations())
            serialService.detach();
        super.onStop();
    }

    /**
     * Binds with BIND_AUTO_CREATE; onServiceConnected follows once the binding is made.
     */
    @SuppressWarnings("deprecation")
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        getActivity().bindService(new Intent(getActivity(), SerialService.class),
                this, android.content.Context.BIND_AUTO_CREATE);
    }

    /**
     * Covers the case where the service was bound before the fragment resumed; onServiceConnected
     * covers the opposite order.
     */
    @Override public void onResume() {
        super.onResume();
        if (autoConnect && serialService != null) {
            autoConnect = false;
            getActivity().runOnUiThread(this::connectDevice);
        }
    }

    /**
     * Tells the chart to resize to its new dimensions once the page is ready.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (chartReady && chartView != null)
            chartView.evaluateJavascript("Plotly.Plots.resize(document.getElementById('chart'));", null);
    }

    /**
     * Unbinding errors, for example when the binding is not held, are ignored.
     */
    @Override public void onDetach() {
        try { getActivity().unbindService(this); } catch(Exception ignored){}
        super.onDetach();
    }

    /**
     * multiRunning is cleared first so no posted step continues, then all pending handler work is
     * dropped before the tone, settings and connection are closed and the service is stopped.
     */
    @Override public void onDestroy() {
        multiRunning = false;
        mainHandler.removeCallbacksAndMessages(null);
        stopTone();
        saveSettings();
        if (connectionState != ConnectionState.False) disconnectSerial();
        try { getActivity().stopService(new Intent(getActivity(), SerialService.class)); } catch(Exception ignored){}
        super.onDestroy();
    }

    /**
     * Blanks and destroys the WebView; chartReady goes false so no JavaScript is sent until a new
     * view's page has loaded.
     */
    @Override public void onDestroyView() {
        if (chartView != null) {
            chartView.stopLoading();
            chartView.loadUrl("about:blank");
            chartView.setWebViewClient(null);
            chartView.destroy();
            chartView = null;
        }
        chartReady = false;
        super.onDestroyView();
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuRes.menu_bandspectrum, menu);
    }

    /**
     * The device item disconnects and opens the device list with mode "bandspectrum" on the back
     * stack; quit finishes the activity and ends the process; share sends a screenshot.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == IdRes.mi_device) {
            disconnectSerial();
            Bundle bundle = new Bundle();
            bundle.putString("mode", "bandspectrum");
            Fragment fragment = new DeviceListFragment();
            fragment.setArguments(bundle);
            getParentFragmentManager().beginTransaction().replace(IdRes.fragContainerView, fragment, "Devices").addToBackStack(null).commit();
            return true;
        } else if (id == IdRes.mi_quit) {
            getActivity().finish();
            System.exit(0);
            return true;
        } else if (id == IdRes.mi_share) {
            shareScreenshot();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Draws the fragment's view into a bitmap, adds a 60 px footer strip with a line of text,
     * writes it as PNG to cache/shared and shares it through FileProvider; any failure ends in a
     * toast.
     */
    private void shareScreenshot() {
        try {
            View root = getView();
            // Nothing is shared while no view exists.
            if (root == null) return;
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            root.draw(c);
            // Footer: koyu arka plan + gri ortalanmış yazı
            int footerH = 60;
            // The footer bitmap is the screenshot plus 60 px below it; the screenshot is copied in
            // at the top.
            Bitmap footer = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight() + footerH, Bitmap.Config.ARGB_8888);
            Canvas fc = new Canvas(footer);
            fc.drawBitmap(bmp, 0, 0, null);
            Paint bgPaint = new Paint();
            bgPaint.setColor(android.graphics.Color.parseColor("#1A1D2E"));
            fc.drawRect(0, bmp.getHeight(), footer.getWidth(), footer.getHeight(), bgPaint);
            Paint textPaint = new Paint();
            textPaint.setColor(android.graphics.Color.parseColor("#8B95B8"));
            textPaint.setTextSize(24f);
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // The text is centred horizontally with its baseline 38 px into the 60 px strip.
            fc.drawText("Bu g\u00f6rsel Signal Scope HF Spectrum Analyzer uygulamas\u0131ndan payla\u015f\u0131ld\u0131",
                footer.getWidth() / 2f, bmp.getHeight() + 38, textPaint);
            bmp.recycle();
            // Cache'e yaz
            File dir = new File(requireContext().getCacheDir(), "shared");
            if (!dir.exists()) dir.mkdirs();
            // The same file name is reused, so each share overwrites the previous image.
            File file = new File(dir, "signalscope_share.png");
            FileOutputStream fos = new FileOutputStream(file);
            footer.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            footer.recycle();
            // FileProvider URI
            Uri uri = FileProvider.getUriForFile(requireContext(),
                requireContext().getPackageName() + ".fileprovider", file);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/png");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, getString(StringRes.share_title)));
        } catch (Exception e) {
            Toast.makeText(requireContext(), "Share failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // ==== Button Handlers ====
    private void startSingleScan() {
        // A sweep needs a live connection and valid fields: start > 0, end > start and step > 0;
        // otherwise only a toast is shown.
        if (connectionState != ConnectionState.True) {
            Toast.makeText(requireContext(), getString(StringRes.not_connected), Toast.LENGTH_SHORT).show(); return;
        }
        int start, end, step;
        try {
            start = Integer.parseInt(startFreqInput.getText().toString().trim());
            end   = Integer.parseInt(endFreqInput.getText().toString().trim());
            step  = Integer.parseInt(stepFreqInput.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(requireContext(), getString(StringRes.invalid_input), Toast.LENGTH_SHORT).show(); return;
        }
        // Example: fields 1, 1000 and 10 pass and send "S:1:1000:10\r"; 500, 500 and 10 fail
        // because end must exceed start.
        if (start <= 0 || end <= start || step <= 0) {
            Toast.makeText(requireContext(), getString(StringRes.invalid_input), Toast.LENGTH_SHORT).show(); return;
        }
        // State is reset before the command goes out, so no old bytes or points mix with the new
        // sweep.
        scanResults.clear();
        rxBuffer.setLength(0); // önceki satırları temizle
        awaitingScanEnd = true;
        // Counted for the status text; auto mode resets it to 0 when it starts.
        ++scanCount;
        if (singleFreqMode) {
            singleFreqMode = false;
            singleFreqView.setVisibility(View.GONE);
            chartView.setVisibility(View.VISIBLE);
        }
        statusText.setText(getString(StringRes.scanning) + " (#" + scanCount + ")");
        statusText.setTextColor(android.graphics.Color.parseColor("#FFD600"));
        // The chart is cleared right away instead of waiting for the first new point.
        if (chartReady) chartView.evaluateJavascript("window.clearChart();", null);
        sendCommand("S:" + start + ":" + end + ":" + step + "\r");
        saveSettings();
        // Removing before posting keeps a single poll chain even when sweeps are restarted
        // quickly.
        mainHandler.removeCallbacks(pollRunnable);
        mainHandler.postDelayed(pollRunnable, 500);
    }

    /**
     * Posted from SCAN_END; the autoScan check stops the repeat if auto mode was turned off during
     * the delay.
     */
    private void restartSingleScan() { if (autoScan) startSingleScan(); }

    /**
     * Stops every scan mode: auto is turned off, polling ends, the last data is drawn, the tone
     * stops and "X\r" is sent; a running multi scan is shut down as well.
     */
    private void stopScan() {
        awaitingScanEnd = false;
        autoScan = false;
        autoButton.setTextColor(android.graphics.Color.parseColor("#8B95B8"));
        mainHandler.removeCallbacks(pollRunnable);
        // Chart son veriyi cizsin
        updateChart();
        stopTone();
        statusText.setText(getString(StringRes.scan_stopped));
        statusText.setTextColor(android.graphics.Color.parseColor("#FF4D6A"));
        sendCommand("X\r");
        // coklu tarama calisiyorsa durdur
        if (multiRunning) stopMultiScan();
    }

    /**
     * Turning auto on starts the multi-device rounds when the settings mode is "multi", otherwise
     * a repeating single sweep; turning it off stops the multi scan but lets a single sweep
     * already running finish.
     */
    private void toggleAutoScan() {
        autoScan = !autoScan;
        if (autoScan) {
            autoButton.setTextColor(android.graphics.Color.parseColor("#FFD600"));
            scanCount = 0;
            String mode = SettingsFragment.readDeviceMode(requireContext());
            if ("multi".equals(mode)) {
                startMultiScan();
            } else {
                if (!referenceLoaded) {
                    statusText.setText(getString(StringRes.no_reference));
                    statusText.setTextColor(android.graphics.Color.parseColor("#FF9500"));
                }
                startSingleScan();
            }
        } else {
            autoButton.setTextColor(android.graphics.Color.parseColor("#8B95B8"));
            if (multiRunning) stopMultiScan();
        }
    }

    /**
     * Only the chart page keeps the max-hold trace; if the page is not ready, the flag and button
     * colour change but the page is not told.
     */
    private void toggleMaxHold() {
        maxHold = !maxHold;
        if (maxHold) {
            maxHoldButton.setTextColor(android.graphics.Color.parseColor("#FF6B6B"));
            if (chartReady) chartView.evaluateJavascript("window.enableMaxHold(true);", null);
        } else {
            maxHoldButton.setTextColor(android.graphics.Color.parseColor("#8B95B8"));
            if (chartReady) chartView.evaluateJavascript("window.enableMaxHold(false);", null);
        }
    }

    /**
     * Tunes to one frequency, accepted from 1 to 30000, with "F:<f>\r", then swaps the chart for
     * the single-frequency readout, which later data lines update.
     */
    private void tuneFixedFrequency() {
        if (connectionState != ConnectionState.True) {
            Toast.makeText(requireContext(), getString(StringRes.not_connected), Toast.LENGTH_SHORT).show(); return;
        }
        int f;
        try { f = Integer.parseInt(goFreqInput.getText().toString().trim()); }
        catch (NumberFormatException e) { Toast.makeText(requireContext(), getString(StringRes.invalid_input), Toast.LENGTH_SHORT).show(); return; }
        if (f < 1 || f > 30000) { Toast.makeText(requireContext(), getString(StringRes.invalid_input), Toast.LENGTH_SHORT).show(); return; }

        saveSettings();
        sendCommand("F:" + f + "\r");
        statusText.setText("\u2192 " + f + " kHz");
        statusText.setTextColor(android.graphics.Color.parseColor("#FFD600"));

        // Tek frekans moduna gec
        singleFreqMode = true;
        chartView.setVisibility(View.GONE);
        singleFreqView.setVisibility(View.VISIBLE);
        freqValueText.setText(f + " kHz");
        singleRssiText.setText("---");
    }

    private void applyBaseline() {
        // In multi mode the button replaces every responding device's baseline with its scan of
        // this round, if done. roundNumber 2 marks the recording round: a round still running
        // records every device's scan when it ends, and the rounds after it compare.
        if (multiRunning) {
            // Çoklu mod: TÜM cihazların son taramasını baseline olarak kaydet
            baselineByDevice.clear();
            alertLog.clear();
            for (int id : deviceIds) {
                if (missingIds.contains(id)) continue;
                List<int[]> data = rssiByDevice.get(id);
                if (data != null) {
                    HashMap<Integer, Integer> bl = new HashMap<>();
                    for (int[] r : data) bl.put(r[0], r[1]);
                    baselineByDevice.put(id, bl);
                }
            }
            // Set to 2 so that updateRoundSummary, at the end of the round in progress, records
            // baselines again before later rounds compare.
            roundNumber = 2; // sonraki tur baseline ile karşılaştırma turu olsun
            stopTone();
            if (alertsText != null) alertsText.setVisibility(View.GONE);
            statusText.setText("S\u0131f\u0131rland\u0131: " + baselineByDevice.size() + " cihaz baseline kaydedildi");
            statusText.setTextColor(android.graphics.Color.parseColor("#00E5A0"));
            return;
        }
        // With no sweep yet, the zero field's value, or 128 if it does not parse, becomes the
        // manual zero.
        if (scanResults.isEmpty()) {
            // Henüz tarama yok: alandaki değeri sıfır olarak kullan
            int zv = 128;
            try { zv = Integer.parseInt(zeroInput.getText().toString().trim()); }
            catch (NumberFormatException e) {}
            zeroValue = zv;
            zeroManual = true;
            zeroInput.setText(String.valueOf(zv));
            statusText.setText(getString(StringRes.zero_set, zv));
            statusText.setTextColor(android.graphics.Color.parseColor("#FFD600"));
            if (deltaText != null) {
                deltaText.setText("ZERO=" + zv);
                deltaText.setTextColor(android.graphics.Color.parseColor("#FFD600"));
            }
            return;
        }
        // Son tarama var → RSSI freq map referans olarak yükle
        referenceMap.clear();
        // Later points with the same frequency overwrite earlier ones; this map is used only while
        // autoScan is on.
        for (int[] r : scanResults) referenceMap.put(r[0], r[1]);
        referenceLoaded = true;
        // zeroValue'yi son noktanın RSSI değeri ile güncelle
        zeroValue = scanResults.get(scanResults.size() - 1)[1];
        zeroManual = true;
        zeroInput.setText(String.valueOf(zeroValue));
        statusText.setText(getString(StringRes.reference_loaded, referenceMap.size()));
        statusText.setTextColor(android.graphics.Color.parseColor("#FFD600"));
        if (deltaText != null) deltaText.setText("REF=" + referenceMap.size() + " pts");
        if (deltaText != null) deltaText.setTextColor(android.graphics.Color.parseColor("#FFD600"));
    }

    // ==== Cihaz ID / baglanti ====
    private void updateDeviceTitle(int deviceId) {
        // Skipped while the fragment has no activity, since both preferences and the action bar
        // need one.
        if (getActivity() == null) return;
        MainActivity.putStringPref("lastDeviceId", String.valueOf(deviceId),
            getActivity().getApplicationContext());
        if (deviceAddress != null) {
            MainActivity.putStringPref("deviceId_" + deviceAddress, String.valueOf(deviceId),
                getActivity().getApplicationContext());
        }
        if (getActivity() instanceof androidx.appcompat.app.AppCompatActivity) {
            androidx.appcompat.app.ActionBar bar = ((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar();
            if (bar != null) {
                String name = MainActivity.getStringPref("deviceName_" + deviceId,
                                              getActivity().getApplicationContext());
                String title = "Cihaz #" + deviceId;
                if (name != null && !name.isEmpty()) title += " \u2014 " + name;
                bar.setTitle(title);
            }
        }
    }

    /**
     * The state is set first so that sendCommand stops writing even if the service's disconnect
     * fails.
     */
    private void disconnectSerial() {
        connectionState = ConnectionState.False;
        if (serialService != null) serialService.disconnect();
    }

    /**
     * Checks the address, permission and adapter in order, stopping with a toast at the first
     * failure; then it marks the state Pending and hands a connect task to the service;
     * onConnected or an error callback follows.
     */
    private void connectDevice() {
        try {
            if (deviceAddress == null || deviceAddress.isEmpty()) {
                showToast(getString(StringRes.no_device_address)); return; }
            if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
                showToast(getString(StringRes.invalid_device_address)); return; }
            // From Android 12 on, connecting needs the BLUETOOTH_CONNECT runtime permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && requireContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                showToast(getString(StringRes.bluetooth_permission_missing)); return; }
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter == null) { showToast(getString(StringRes.bluetooth_unavailable)); return; }
            BluetoothDevice dev = btAdapter.getRemoteDevice(deviceAddress);
            showToast(getString(StringRes.connecting));
            connectionState = ConnectionState.Pending;
            BluetoothConnectTask connTask = new BluetoothConnectTask(
                    getActivity().getApplicationContext(), dev);
            serialService.connect(connTask);
        } catch (Exception ex) { onSerialError(ex); }
    }

    /**
     * Commands sent while not connected are dropped without notice; on a write error the raw line
     * shows the failure and the connection is treated as lost.
     */
    private void sendCommand(String cmd) {
        if (connectionState != ConnectionState.True) return;
        try {
            byte[] data = cmd.getBytes();
            serialService.write(data);
            // The preview shows the carriage return as ↵ in the raw line.
            String preview = cmd.replace("\r","\u21b5").replace("\n","");
            if (rawText != null) {
                rawText.setText(getString(StringRes.sent_command, preview));
                rawText.setTextColor(android.graphics.Color.parseColor("#4F8CFF"));
            }
        } catch(Exception e) {
            if (rawText != null) {
                rawText.setText(getString(StringRes.send_failed, e.getMessage()));
                rawText.setTextColor(android.graphics.Color.parseColor("#FF4D6A"));
            }
            onConnectError(e);
        }
    }

    // ==== Toast helper ====
    private void showToast(String msg) {
        // Uses the application context, so the toast does not depend on the fragment's own
        // context.
        Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    // ==== WebView ====
    private void setupWebView() {
        // JavaScript and file access are enabled for the chart page from app assets; content
        // access is turned off.
        WebSettings s = chartView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(false);
        chartView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        chartView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        chartView.setWebViewClient(new WebViewClient() {
            // Fires when the chart page has loaded; from then on chart updates and JavaScript
            // calls are sent.
            @Override public void onPageFinished(WebView v, String url) {
                chartReady = true;
            }
        });
        chartView.loadUrl("file:///android_asset/spectrum.html");
    }

    // ==== SerialListener ====
    @Override public void onSerialData(byte[] data) {
        // Wraps a single chunk so both callbacks share one parsing path.
        ArrayDeque<byte[]> q = new ArrayDeque<>();
        q.add(data);
        onSerialChunks(q);
    }

    @Override public void onSerialChunks(java.util.ArrayDeque<byte[]> chunks) {
        for (byte[] arr : chunks) for (byte b : arr) rxBuffer.append((char)(b & 0xFF));
        parseRxBuffer();
    }

    @Override public void onConnected() {
        showToast(getString(StringRes.bluetooth_connected));
        // Set before the first commands, since sendCommand drops anything sent while not True.
        connectionState = ConnectionState.True;
        sendCommand("G\r"); // identify — cihazı tanı
        sendCommand("I?\r"); // ID sor
        statusText.setText(getString(StringRes.device_ready));
        statusText.setTextColor(android.graphics.Color.parseColor("#00E5A0"));
    }

    /**
     * A lost connection disconnects and, in multi mode, stops the rounds and says so in the status
     * line.
     */
    @Override public void onConnectError(Exception e) {
        showToast(getString(StringRes.connection_lost, e.getMessage()));
        disconnectSerial();
        if (multiRunning) {
            stopMultiScan();
            statusText.setText("BT ba\u011flant\u0131 koptu \u2014 \u00e7oklu tarama durduruldu");
            statusText.setTextColor(android.graphics.Color.parseColor("#FF4D6A"));
        }
    }

    /**
     * Same handling as onConnectError but with the connect-failure text; connectDevice also routes
     * its own exceptions here.
     */
    @Override public void onSerialError(Exception e) {
        showToast(getString(StringRes.connection_failed, e.getMessage()));
        disconnectSerial();
        if (multiRunning) {
            stopMultiScan();
            statusText.setText("BT ba\u011flant\u0131 hatas\u0131 \u2014 \u00e7oklu tarama durduruldu");
            statusText.setTextColor(android.graphics.Color.parseColor("#FF4D6A"));
        }
    }

    // ==== ServiceConnection ====
    @Override public void onServiceConnected(ComponentName name, IBinder binder) {
        // The local binder gives direct access to the service, which then delivers data to this
        // fragment.
        serialService = ((SerialService.LocalBinder) binder).getService();
        serialService.attach(this);
        // Connects only if the fragment is already resumed; otherwise onResume connects.
        if (autoConnect && isResumed()) {
            autoConnect = false;
            getActivity().runOnUiThread(this::connectDevice);
        }
    }

    @Override public void onServiceDisconnected(ComponentName name) {
        // Cleared so onStart starts the service again instead of attaching to a stale reference.
        serialService = null;
    }

    // ==== PDF EXPORT ====
    @SuppressWarnings("deprecation")
    private void exportPdf() {
        // Needs a finished or partial sweep; without points only a toast is shown.
        if (scanResults.isEmpty()) {
            Toast.makeText(requireContext(), getString(StringRes.no_scan_data), Toast.LENGTH_SHORT).show(); return;
        }
        try {
            // Spectrum grafici bitmap olarak al (WebView software layer gerektiriyor)
            chartView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            Bitmap bmp = Bitmap.createBitmap(chartView.getWidth(), chartView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            chartView.draw(canvas);
            chartView.setLayerType(View.LAYER_TYPE_HARDWARE, null); // hızlı layer'a geri dön

            // One page sized to the chart bitmap plus a 120 px header holding the title, range,
            // peak and time lines.
            android.graphics.pdf.PdfDocument pdf = new android.graphics.pdf.PdfDocument();
            int headerH = 120; // text header height
            android.graphics.pdf.PdfDocument.Page page =
                pdf.startPage(new android.graphics.pdf.PdfDocument.PageInfo.Builder(
                bmp.getWidth(), bmp.getHeight() + headerH, 1).create());
            Canvas pc = page.getCanvas();

            Paint p = new Paint();
            p.setColor(android.graphics.Color.BLACK);
            p.setTextSize(28f);
            p.setAntiAlias(true);
            p.setFakeBoldText(true);
            pc.drawText("Signal Scope HF Spectrum Analyzer", 20, 36, p);

            p.setTextSize(18f);
            p.setFakeBoldText(false);
            pc.drawText("Range: " + startFreqInput.getText() + " - " + endFreqInput.getText()
                    + " kHz | Step: " + stepFreqInput.getText() + " kHz | Points: " + scanResults.size(),
                    20, 62, p);

            // En yüksek tepe noktası
            int pk = 0, pf = 0;
            // Same peak rule as the status line: the first highest RSSI above 0, otherwise 0 and
            // 0.
            for (int[] r : scanResults) if (r[1] > pk) { pk = r[1]; pf = r[0]; }
            p.setColor(android.graphics.Color.RED);
            pc.drawText("Peak: " + pf + " kHz = " + pk + " RSSI", 20, 86, p);

            p.setColor(android.graphics.Color.GRAY);
            p.setTextSize(14f);
            pc.drawText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()), 20, 108, p);

            pc.drawBitmap(bmp, 0, headerH, null);

            pdf.finishPage(page);

            // Saved in the public Downloads folder under a timestamped name, so exports do not
            // overwrite each other.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            String fn = "SignalScope_Spectrum_" +
                    new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".pdf";
            File file = new File(dir, fn);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                pdf.writeTo(fos);
            } finally {
                pdf.close();
                bmp.recycle();
            }
            statusText.setText("PDF \u2192 " + fn);
            statusText.setTextColor(android.graphics.Color.parseColor("#4F8CFF"));
            Toast.makeText(requireContext(), getString(StringRes.pdf_saved, fn), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(requireContext(), getString(StringRes.pdf_failed, e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    // ==== Settings ====

    private void saveSettings() {
        // Fields that do not parse are stored as their defaults; any exception, for example when
        // the fragment has no context, is ignored and nothing is saved.
        try {
            SharedPreferences sp = requireContext()
                .getSharedPreferences("band_spectrum", android.content.Context.MODE_PRIVATE);
            sp.edit()
                .putInt("startFreq",      parseFieldInt(startFreqInput, 1))
                .putInt("endFreq",        parseFieldInt(endFreqInput, 1000))
                .putInt("stepFreq",       parseFieldInt(stepFreqInput, 10))
                .putInt("gofreq_last",    parseFieldInt(goFreqInput, 100))
                .putInt("zeroValue",      parseFieldInt(zeroInput, 128))
                .putInt("alertThreshold", alertThreshold)
                .apply();
        } catch (Exception ignored) {}
    }

    // ====MULTI-DEVICE SCAN ====

    private void startMultiScan() {
        // Starts the rounds only when the fragment is attached and connected; without a connection
        // auto mode is switched off again.
        if (!isUiActive()) return;
        if (connectionState != ConnectionState.True) {
            Toast.makeText(requireContext(), getString(StringRes.not_connected), Toast.LENGTH_SHORT).show();
            autoScan = false;
            autoButton.setTextColor(android.graphics.Color.parseColor("#8B95B8"));
            return;
        }
        // Every per-scan record is reset, including missing devices and baselines, so a new multi
        // scan starts from round 1.
        multiRunning = true;
        roundNumber  = 0;
        alertLog.clear();
        baselineByDevice.clear();
        missingLog.clear();
        missingIds.clear();
        if (warningText != null) warningText.setVisibility(View.GONE);
        if (alertsText != null) alertsText.setVisibility(View.GONE);
        int count = SettingsFragment.readDeviceCount(requireContext());
        deviceIds.clear();
        // Device IDs are 1..count; with a count of 0 the first round ends at once with no active
        // devices and the scan stops with the no-reply message.
        for (int i = 1; i <= count; i++) deviceIds.add(i);
        statusText.setText(getString(StringRes.multi_scan_started, deviceIds.size()));
        statusText.setTextColor(android.graphics.Color.parseColor("#FFD600"));
        nextRound();
    }

    private void nextRound() {
        if (!isUiActive()) return;
        if (!multiRunning) return;
        // Round 1 is the warm-up, round 2 records baselines and later rounds compare.
        roundNumber++;
        deviceIndex = -1;
        // Each round starts without data, so a device that fails this round has no stale sweep
        // left to compare.
        rssiByDevice.clear();
        scanNextDevice();
    }

    /**
     * Sweeps the next device of the round, or closes the round with a summary once every index has
     * been used.
     */
    private void scanNextDevice() {
        if (!isUiActive()) return;
        if (!multiRunning) return;

        // Önceki zaman aşımını iptal et
        if (timeoutRunnable != null) {
            mainHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }

        deviceIndex++;
        // Past the last index the round is over.
        if (deviceIndex >= deviceIds.size()) {
            updateRoundSummary();
            return;
        }

        currentDeviceId = deviceIds.get(deviceIndex);

        // Bu cihaz daha önceki turlarda yanit vermedi — atla
        if (missingIds.contains(currentDeviceId)) {
            scanNextDevice();
            return;
        }

        scanResults.clear();
        rxBuffer.setLength(0);
        awaitingScanEnd = true;
        ++scanCount;
        // A new token makes any older timeout still pending do nothing.
        scanToken++;

        statusText.setText(getString(StringRes.multi_scan_device, currentDeviceId,
            deviceIndex + 1, deviceIds.size(), roundNumber));
        statusText.setTextColor(android.graphics.Color.parseColor("#FFD600"));
        if (chartReady) chartView.evaluateJavascript("window.clearChart();", null);
        // The same range command goes out for each device; unparsable fields fall back to 1, 1000
        // and 10, and which device answered is judged afterwards from the I: field.
        sendCommand("S:" + parseFieldInt(startFreqInput, 1)
            + ":" + parseFieldInt(endFreqInput, 1000)
            + ":" + parseFieldInt(stepFreqInput, 10) + "\r");
        mainHandler.removeCallbacks(pollRunnable);
        mainHandler.postDelayed(pollRunnable, 500);

        // The lambda captures this sweep's token, so its timeout can act only on this sweep.
        final int watchToken = scanToken;
        timeoutRunnable = () -> onDeviceTimeout(watchToken);
        mainHandler.postDelayed(timeoutRunnable, DEVICE_TIMEOUT_MS);
    }

    /**
     * Cihazdan zaman aşımı içinde SCAN_END gelmedi:
     * cihazı missingIds'e ekle, bir sonraki cihaza gec.
     */
    private void onDeviceTimeout(int token) {
        // Does nothing after a stop, after SCAN_END has already arrived, or when a later sweep has
        // started since the timeout was posted.
        if (!multiRunning || !awaitingScanEnd) return;
        if (scanToken != token) return; // stale — zaten handled
        awaitingScanEnd = false;
        markDeviceMissing(currentDeviceId, getString(StringRes.device_timeout));
        scanNextDevice();
    }

    /** Cihazı missing listesine ekle ve UI güncelle. */
    private void markDeviceMissing(int id, String reason) {
        // The record is kept even when the UI is gone; the status line is updated only while it is
        // active, and an ID is added to missingIds only once.
        missingLog.add("#" + id);
        if (!missingIds.contains(id)) missingIds.add(id);
        if (!isUiActive()) return;
        // Hata seklinde goster (kirmizi) — sari degil!
        statusText.setText("\u2717 Cihaz #" + id + ": " + reason);
        statusText.setTextColor(android.graphics.Color.parseColor("#FF4D6A"));
    }

    /**
     * Shows any missing devices, then acts on the round number: round 1 only reports, round 2
     * records baselines, later rounds compare; it then schedules the next round or stops when no
     * device answered.
     */
    private void updateRoundSummary() {
        if (!isUiActive()) return;
        int total = deviceIds.size();
        int missing = missingIds.size();
        int active = total - missing;
        // Inaktif (yanit veremeyen) cihazlar olan warning goster
        if (!missingIds.isEmpty() && warningText != null) {
            // Sorted in place so the range summary can use the first and last IDs.
            java.util.Collections.sort(missingIds);
            String idList;
            // Example: missing 3, 5 and 9 show as "#3, #5, #9"; eight missing IDs from 2 to 12
            // show as "#2-12 (8 cihaz)".
            if (missingIds.size() > 6) {
                // Aralık özeti: #ilk-son (N cihaz)
                idList = "#" + missingIds.get(0) + "-" + missingIds.get(missingIds.size()-1)
                       + " (" + missingIds.size() + " cihaz)";
            } else {
                // 6 veya daha az: tek tek listele
                StringBuilder sb = new StringBuilder();
                for (int i : missingIds) {
                    if (sb.length() > 0) sb.append(", ");
                    sb.append("#").append(i);
                }
                idList = sb.toString();
            }
            warningText.setText("\u2717 Yan\u0131t yok: " + idList
                + " | Aktif: " + active + "/" + total);
            warningText.setVisibility(View.VISIBLE);
        }
        if (roundNumber == 1) {
            // Tur 1: ısınma turu
            statusText.setText("Tur 1 (\u0131s\u0131nma): " + active + "/" + total);
            statusText.setTextColor(android.graphics.Color.parseColor("#FFD600"));
        } else if (roundNumber == 2) {
            // Tur 2: yanit veren cihazlarin taramasini baseline olarak kaydet
            for (int id : deviceIds) {
                if (missingIds.contains(id)) continue; // atla
                List<int[]> data = rssiByDevice.get(id);
                if (data != null) {
                    HashMap<Integer, Integer> bl = new HashMap<>();
                    for (int[] r : data) bl.put(r[0], r[1]);
                    baselineByDevice.put(id, bl);
                }
            }
            statusText.setText("Baseline kaydedildi (" + baselineByDevice.size() + "/" + total + " cihaz)");
            statusText.setTextColor(android.graphics.Color.parseColor("#00E5A0"));
        }
        // From round 3 on every answering device is compared with its baseline.
        if (roundNumber > 2) updateAlerts();
        // The next round starts after 500 ms only while auto mode is on, the scan is running and
        // some device answered.
        if (autoScan && multiRunning && active > 0) {
            mainHandler.postDelayed(() -> resumeMultiScan(), 500);
        } else if (active == 0) {
            statusText.setText("Hi\u00e7bir cihazdan yan\u0131t al\u0131namad\u0131");
            statusText.setTextColor(android.graphics.Color.parseColor("#FF4D6A"));
            multiRunning = false;
            autoScan = false;
            autoButton.setTextColor(android.graphics.Color.parseColor("#8B95B8"));
        }
    }

    /**
     * Checks again after the delay, since the scan may have stopped or the fragment detached in
     * the meantime.
     */
    private void resumeMultiScan() {
        if (!isUiActive() || !multiRunning) return;
        nextRound();
    }

    /**
     * Raising the token makes any timeout still queued do nothing; alerts not yet written are
     * flushed to the log.
     */
    private void stopMultiScan() {
        multiRunning = false;
        awaitingScanEnd = false;
        scanToken++;
        stopTone();
        if (timeoutRunnable != null) {
            mainHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
        mainHandler.removeCallbacks(pollRunnable);
        if (!alertLog.isEmpty()) saveScanLog();
    }

    /**
     * Compares each answering device's sweep with its baseline, logs every point beyond the
     * threshold, shows a one-line status per device, and sets the tone from the largest deviation
     * of all.
     */
    private void updateAlerts() {
        if (!isUiActive()) return;
        // ALARM KURALI: her cihazın son taraması baseline ile karşılaştırılır,
        // eşiği aşan her fark bir uyarıdır
        String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        int prevCount = alertLog.size();
        StringBuilder indicator = new StringBuilder();
        // off counts devices with at least one alert; worstDelta keeps the signed delta of largest
        // size across them.
        int off = 0, worstDelta = 0;
        for (int id : deviceIds) {
            if (missingIds.contains(id)) continue; // skip — already missing
            List<int[]> data = rssiByDevice.get(id);
            HashMap<Integer, Integer> baseline = baselineByDevice.get(id);
            if (data == null || baseline == null) continue;
            int alerting = 0, cFreq = 0, cDelta = 0;
            for (int[] r : data) {
                int f = r[0], a = r[1];
                Integer bL = baseline.get(f);
                // Frequencies the baseline lacks are skipped, so a changed range compares only the
                // points it shares.
                if (bL == null) continue;
                int delta = a - bL;
                if (Math.abs(delta) > alertThreshold) {
                    alerting++;
                    // Each device keeps its largest deviation; on equal size the first frequency
                    // wins.
                    if (Math.abs(delta) > Math.abs(cDelta)) {
                        cDelta = delta; cFreq = f;
                    }
                    // uyarıyı kaydet
                    String msg = "ID:" + id + " | " + ts + " | F:" + f + "kHz | RSSI:" + a + " | Ref:" + bL + " | \u0394:" + delta;
                    alertLog.add(msg);
                }
            }
            // Cihaz göstergesi
            if (indicator.length() > 0) indicator.append("  ");
            if (alerting > 0) {
                off++;
                String sign = (cDelta > 0) ? "\u25B2" : "\u25BC";
                indicator.append("#").append(id).append(" ").append(sign).append(Math.abs(cDelta))
                        .append("@").append(cFreq).append("k");
                if (Math.abs(cDelta) > Math.abs(worstDelta)) {
                    worstDelta = cDelta;
                }
            } else {
                indicator.append("#").append(id).append(" \u2713");
            }
        }
        // Göstergeyi tek satırda göster
        if (alertsText != null) {
            alertsText.setText(indicator.toString());
            alertsText.setTextColor(off > 0
                ? android.graphics.Color.parseColor("#FF4D6A")
                : android.graphics.Color.parseColor("#00E5A0"));
            alertsText.setVisibility(View.VISIBLE);
        }
        int newEntries = alertLog.size() - prevCount;
        if (off > 0) {
            statusText.setText("Tur:" + roundNumber + " | " + off + " cihaz dengede de\u011fil | +" + newEntries + " uyar\u0131");
            statusText.setTextColor(android.graphics.Color.parseColor("#FF4D6A"));
            // Appends the alerts not yet written to the day's file.
            saveScanLog();
            // Linear pitch, unlike the cube-root one for single readings: with threshold 2 and
            // worst delta 7, (7-2)/50 = 0.1 gives 550 Hz, and a worst delta of 52 or more gives
            // 1000 Hz.
            int freq = (int)(500 + Math.min((float)(Math.abs(worstDelta) - alertThreshold) / 50f, 1f) * 500);
            startTone(freq);
        } else {
            statusText.setText("Tur:" + roundNumber + " | T\u00fcm cihazlar dengede \u2713");
            statusText.setTextColor(android.graphics.Color.parseColor("#00E5A0"));
            stopTone();
        }
    }

    /**
     * Appends the pending alert lines to Documents/SignalScope/scan_<yyyyMMdd>.txt, one per line,
     * so all rounds of a day share one file.
     */
    private void saveScanLog() {
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            File folder = new File(dir, "SignalScope");
            if (!folder.exists()) folder.mkdirs();
            String dateStr = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
            File file = new File(folder, "scan_" + dateStr + ".txt");
            // Opened in append mode so earlier entries are kept.
            try (FileOutputStream fos = new FileOutputStream(file, true)) {
                for (String entry : alertLog) fos.write((entry + "\n").getBytes());
            }
            // Written entries leave the log, so the next round and stop append only new ones.
            alertLog.clear();
        } catch (Exception e) {
            // On failure the entries stay pending, and a toast is shown only while the UI is
            // active.
            if (isUiActive()) showToast(getString(StringRes.export_failed, e.getMessage()));
        }
    }

    /** Fragment bir aktiviteye bağlı ve eklenmiş durumda mı */
    private boolean isUiActive() {
        // True only while the fragment is added and attached to an activity, so posted steps stop
        // touching views after detach.
        return getActivity() != null && isAdded() && !isDetached();
    }

}
