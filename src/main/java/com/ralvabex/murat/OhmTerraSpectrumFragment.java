/*
 * Runs a frequency sweep on a Bluetooth serial device and plots the replies as a live chart in a
 * WebView, with PDF export and image sharing. The fragment binds SerialService in onAttach and
 * acts as its listener; connectDevice runs once, when the service is bound and the fragment is
 * resumed, and onConnected sends the opening commands. A scan click sends an S command, and
 * incoming bytes flow through appendBytes, drainRxBuffer and handleLine into the samples list.
 * While scanning, pollRunnable pushes the whole list to the page's JavaScript every 500 ms, and a
 * SCAN_END frame stops it and reports the peak. The samples list, rxBuffer and the chartReady flag
 * are shared by these paths, and all of them run on the main looper.
 */
package com.ralvabex.murat;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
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
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import app.ui.DeviceListFragment;
import app.ui.IdRes;
import app.ui.LayoutRes;
import app.ui.MenuRes;
import app.ui.StringRes;

/**
 * Serves as its own ServiceConnection and SerialListener, so the bound service calls back into
 * this instance; setRetainInstance keeps that instance, with its samples and service reference,
 * across configuration changes while the views are rebuilt.
 */
public class OhmTerraSpectrumFragment extends Fragment implements ServiceConnection, SerialListener {

    // ── Bağlantı durumu ──────────────────────────────────────
    private enum ConnectionState { False, Pending, True }

    // ── Servis & BT ──────────────────────────────────────────
    private String deviceAddress;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; onStart and onResume test it
     * for null to tell whether binding has finished.
     */
    private SerialService serialService;
    /**
     * Starts at -1, so the first ID parsed from a frame is saved unless the device itself reports
     * -1; later frames that carry the same ID skip the preference writes.
     */
    private int lastDeviceId = -1;

    // ── View referansları ────────────────────────────────────
    private WebView       webView;
    private EditText      startFreqInput, endFreqInput, stepFreqInput;
    private Button        scanButton, exportButton, panelToggleButton;
    private TextView      statusText, commandEcho;
    private View          panelView;

    // ── Durum ────────────────────────────────────────────────
    private boolean panelVisible   = true;
    /**
     * Set by onPageFinished and cleared in onDestroyView; pushChartData, onConfigurationChanged
     * and onScanClick skip their JavaScript calls while it is false.
     */
    private boolean chartReady     = false;  // WebView yüklendi mi?
    private ConnectionState connectionState = ConnectionState.False;
    /**
     * Cleared when connectDevice is scheduled. onServiceConnected checks isResumed and onResume
     * checks serialService, so whichever of the two happens last triggers the single connect.
     */
    private boolean pendingConnect = true;

    // ── RX buffer ────────────────────────────────────────────
    private final StringBuilder rxBuffer = new StringBuilder(256);
    private static final char START_CHAR = 0xFA;
    private static final char END_CHAR    = 0xFB;

    // ── Tarama verisi ────────────────────────────────────────
    private boolean scanning     = false;
    /**
     * Each entry is {frequency, ADC value} in arrival order; onScanClick clears it, and
     * pushChartData, the SCAN_END peak search and exportPdf all read it.
     */
    private final List<int[]> samples = new ArrayList<>();
    /**
     * Merges bursts of samples: handleLine sets it for each point and pollRunnable pushes at most
     * once per 500 ms, so 20 points arriving in one interval cause one push.
     */
    private boolean hasNewSample = false;
    /**
     * Raised only by scan clicks that pass validation, and shown in both the scanning and the done
     * status texts.
     */
    private int scanCount = 0; // tarama sayacı
    /**
     * Fixed Y-axis top sent to the page once it loads, before any data arrives.
     */
    private static final int ADC_Y_MAX = 1104;

    // ── Java tarafı JS push timer ────────────────────────────
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 500 ms on the main looper while scanning is true; onScanClick starts
     * it, and SCAN_END or onDestroy removes it.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (hasNewSample) {
                // Resends the full sample list rather than only the new points, so the page always
                // receives the complete series.
                pushChartData();
                hasNewSample = false;
            }
            // Once scanning is false the run ends without reposting, so at most one last push
            // happens after the flag drops.
            if (scanning) {
                handler.postDelayed(this, 500);
            }
        }
    };

    // ─────────────────────────────────────────────────────────
    // Lifecycle
    // ─────────────────────────────────────────────────────────

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true);
        setRetainInstance(true);
        // The saved address is the default, and a "device" argument, when present, replaces it.
        deviceAddress = MainActivity.getStringPref("deviceAddress", requireContext());
        if (getArguments() != null) {
            String arg = getArguments().getString("device");
            if (arg != null) deviceAddress = arg;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_spectrum_ohm, container, false);

        webView            = view.findViewById(IdRes.webView);
        startFreqInput     = view.findViewById(IdRes.startFreqInput);
        endFreqInput       = view.findViewById(IdRes.endFreqInput);
        stepFreqInput      = view.findViewById(IdRes.stepFreqInput);

        // ── Kaydedilmiş değerleri geri yükle ─────────────────
        android.content.SharedPreferences prefs =
                requireContext().getSharedPreferences("frq_ohm_terra", android.content.Context.MODE_PRIVATE);
        // The defaults 1, 100 and 1 match those savePreferences uses for unparsable text, so a
        // fresh install and a bad entry restore the same values.
        startFreqInput.setText(String.valueOf(prefs.getInt("startFreq", 1)));
        endFreqInput.setText(String.valueOf(prefs.getInt("endFreq", 100)));
        stepFreqInput.setText(String.valueOf(prefs.getInt("stepFreq", 1)));
        scanButton         = view.findViewById(IdRes.scanButton);
        exportButton       = view.findViewById(IdRes.exportButton);
        statusText         = view.findViewById(IdRes.statusText);
        commandEcho        = view.findViewById(IdRes.commandEcho);
        panelView          = view.findViewById(IdRes.contentPanel);
        panelToggleButton  = view.findViewById(IdRes.panelToggleButton);

        scanButton.setOnClickListener(this::onScanClick);
        exportButton.setOnClickListener(this::onExportClick);
        panelToggleButton.setOnClickListener(this::onTogglePanelClick);

        // Must run after webView is assigned, because it configures that view and starts the asset
        // page load.
        setupWebView();

        // WebView'a dokunurken üst görünümlerin dokunmayı yakalamasını engelle
        webView.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                ViewParent parent = v.getParent();
                while (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                    parent = parent.getParent();
                }
            }
            // Returning false leaves the event to the WebView's own handling.
            return false;
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Landscape is forced on every resume and reset to unspecified in onDestroy.
            getActivity().setRequestedOrientation(
                    android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if (pendingConnect && serialService != null) {
            pendingConnect = false;
            // Lifecycle callbacks run on the main thread, so runOnUiThread runs connectDevice
            // right away here.
            getActivity().runOnUiThread(this::connectDevice);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (serialService != null) {
            serialService.attach(this);
        } else {
            // Starting the service as well as binding it keeps it running apart from the binding;
            // onDestroy stops it with stopService.
            getActivity().startService(new Intent(getActivity(), SerialService.class));
        }
    }

    @Override
    public void onStop() {
        // Detaches only when the activity is not merely being recreated for a configuration
        // change; on rotation the retained fragment stays attached as listener.
        if (serialService != null && !getActivity().isChangingConfigurations()) {
            serialService.detach();
        }
        super.onStop();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
        // onServiceConnected.
        getActivity().bindService(new Intent(getActivity(), SerialService.class),
                this, android.content.Context.BIND_AUTO_CREATE);
    }

    @Override public void onDetach() {
        // unbindService throws IllegalArgumentException when no binding is registered, which is
        // swallowed here.
        try { getActivity().unbindService(this); } catch (Exception ignored) {}
        super.onDetach();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the Plotly chart in the page refit to the new width and height after rotation.
        if (chartReady && webView != null) {
            webView.evaluateJavascript(
                    "Plotly.Plots.resize(document.getElementById('chart'));", null);
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.stopLoading();
            // Loading a blank page and removing the client before destroy keeps a late
            // onPageFinished from setting chartReady on a view being torn down.
            webView.loadUrl("about:blank");
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        // Cleared together with the view, so no JavaScript is evaluated until a new WebView
        // finishes loading.
        chartReady = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null)
            getActivity().setRequestedOrientation(
                    android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Polling is cancelled first so no chart push runs during the disconnect and service stop
        // that follow.
        handler.removeCallbacks(pollRunnable);
        savePreferences();
        // Skips the disconnect when no connection was started or pending.
        if (connectionState != ConnectionState.False) disconnectDevice();
        getActivity().stopService(new Intent(getActivity(), SerialService.class));
        super.onDestroy();
    }

    // ─────────────────────────────────────────────────────────
    // ServiceConnection
    // ─────────────────────────────────────────────────────────

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast assumes the service runs in the same process and returns a LocalBinder.
        serialService = ((SerialService.LocalBinder) binder).getService();
        serialService.attach(this);
        // If the fragment is not yet resumed, onResume performs the connect instead.
        if (pendingConnect && isResumed()) {
            pendingConnect = false;
            getActivity().runOnUiThread(this::connectDevice);
        }
    }

    @Override public void onServiceDisconnected(ComponentName name) {
        serialService = null;
    }

    // ─────────────────────────────────────────────────────────
    // SerialListener
    // ─────────────────────────────────────────────────────────

    @Override
    public void onSerialData(byte[] data) {
        // Wraps the single array in a deque so both data callbacks share appendBytes.
        ArrayDeque<byte[]> deque = new ArrayDeque<>();
        deque.add(data);
        appendBytes(deque);
    }

    @Override
    public void onSerialChunks(ArrayDeque<byte[]> datas) {
        appendBytes(datas);
    }

    @Override
    public void onConnected() {
        showToast(getString(StringRes.spectrum_connected));
        // The state must be True before the sendCommand calls below, because sendCommand drops
        // commands in any other state.
        connectionState = ConnectionState.True;
        sendCommand("G\r");
        sendCommand("I?\r");
        statusText.setText(getString(StringRes.connected));
        statusText.setTextColor(Color.parseColor("#00E5A0"));
    }

    @Override
    public void onSerialError(Exception e) {
        showToast(getString(StringRes.spectrum_serial_error, e.getMessage()));
        // Both error callbacks end in disconnectDevice, which sets the state back to False.
        disconnectDevice();
    }

    @Override
    public void onConnectError(Exception e) {
        showToast(getString(StringRes.spectrum_connect_error, e.getMessage()));
        disconnectDevice();
    }

    // ─────────────────────────────────────────────────────────
    // Seri veri — buffer'a ekle
    // ─────────────────────────────────────────────────────────

    private void appendBytes(ArrayDeque<byte[]> datas) {
        for (byte[] chunk : datas) {
            // Each byte is masked to 0..255 and stored as one char, so 0xFA and 0xFB in the stream
            // compare equal to START_CHAR and END_CHAR.
            for (byte b : chunk) rxBuffer.append((char)(b & 0xFF));
        }
        // Framing runs once after all chunks are appended, so a frame split across chunks is found
        // whole.
        drainRxBuffer();
    }

    private void drainRxBuffer() {
        // Frames are START_CHAR START_CHAR, payload, END_CHAR END_CHAR, so at least four chars
        // are needed before a frame can be complete. The loop keeps going so several frames that
        // came in one chunk are all handled.
        while (rxBuffer.length() >= 4) {
            int start = -1;
            // Finds the first pair of start chars; start then points at the payload's first char.
            for (int i = 0; i < rxBuffer.length() - 1; i++) {
                if (rxBuffer.charAt(i) == START_CHAR && rxBuffer.charAt(i+1) == START_CHAR) {
                    start = i + 2; break;
                }
            }
            if (start == -1) {
                // With no start pair, the bytes stay buffered to wait for more, unless the buffer
                // has grown past 512 chars, in which case it is emptied.
                if (rxBuffer.length() > 512) rxBuffer.setLength(0);
                return;
            }
            int end = -1;
            // The end search begins at the payload, so end is the index of the first char of the
            // first end pair after the start.
            for (int i = start; i < rxBuffer.length() - 1; i++) {
                if (rxBuffer.charAt(i) == END_CHAR && rxBuffer.charAt(i+1) == END_CHAR) {
                    end = i; break;
                }
            }
            // An incomplete frame stays buffered until a later chunk completes it.
            if (end == -1) return;
            // Example: buffer FA FA "F:100 A:512" FB FB gives start 2 and end 13, so msg is "F:100
            // A:512" and delete(0, 15) drops the frame along with any bytes before it.
            String msg = rxBuffer.substring(start, end).trim();
            rxBuffer.delete(0, end + 2);
            handleLine(msg);
        }
    }

    private void handleLine(String line) {
        if ("SCAN_END".equals(line)) {
            scanning = false;
            handler.removeCallbacks(pollRunnable);
            // A final push delivers points that arrived since the last 500 ms tick, because the
            // poll has just been cancelled.
            pushChartData();
            // Peak bul
            int bestFreq=0, bestAdc=0;
            // Strict greater-than keeps the first of equal maxima; with no samples, or only ADC
            // values of zero or below, the status reports 0 and 0.
            for (int[] s : samples) {
                if (s[1] > bestAdc) { bestAdc = s[1]; bestFreq = s[0]; }
            }
            statusText.setText(getString(StringRes.scan_done,
                    scanCount, samples.size(), bestFreq, bestAdc));
            statusText.setTextColor(Color.parseColor("#00E5A0"));
            return;
        }
        try {
            int iIdx = line.indexOf("I:");
            int fIdx = line.indexOf("F:");
            int aIdx = line.indexOf("A:");
            // Lines without F:, or with A: not after F:, are dropped silently.
            if (fIdx < 0 || aIdx <= fIdx) return;

            // Cihaz ID'sini yakala (sadece ilk defa veya deviceId değiştiğinde)
            if (iIdx >= 0 && fIdx > iIdx) {
                try {
                    // A bad ID is ignored on its own, and the frequency and ADC are still
                    // recorded.
                    int parsedId = Integer.parseInt(line.substring(iIdx + 2, fIdx).trim());
                    if (parsedId != lastDeviceId) {
                        lastDeviceId = parsedId;
                        saveDeviceId(parsedId);
                    }
                } catch (NumberFormatException ignored) {}
            }

            // A parse failure here falls into the outer catch, so the whole line is dropped and no
            // sample is added.
            int freq = Integer.parseInt(line.substring(fIdx + 2, aIdx).trim());
            int adc  = Integer.parseInt(line.substring(aIdx + 2).trim());
            samples.add(new int[]{freq, adc});
            hasNewSample = true;
            statusText.setText(getString(StringRes.scan_point, freq));
        } catch (Exception ignored) {}
    }

    // ─────────────────────────────────────────────────────────
    // JS push — tek kanal
    // ─────────────────────────────────────────────────────────

    private void pushChartData() {
        // Builds two JSON-style arrays and passes them to window.setData in the page. Example:
        // samples {100,512},{101,530} give "window.setData([100,101],[512,530]);".
        if (!chartReady || samples.isEmpty()) return;
        StringBuilder fx = new StringBuilder("[");
        StringBuilder fy = new StringBuilder("[");
        boolean first = true;
        for (int[] p : samples) {
            if (!first) { fx.append(','); fy.append(','); }
            fx.append(p[0]); fy.append(p[1]);
            first = false;
        }
        fx.append(']'); fy.append(']');
        webView.evaluateJavascript(
                "window.setData(" + fx + "," + fy + ");", null);
    }

    // ─────────────────────────────────────────────────────────
    // Komut gönder
    // ─────────────────────────────────────────────────────────

    private void sendCommand(String command) {
        // Commands sent while not connected are dropped, not queued.
        if (connectionState != ConnectionState.True) return;
        try {
            serialService.write(command.getBytes());
            // The echo shows carriage returns as ↵ and removes line feeds.
            String echo = command.replace("\r","↵").replace("\n","");
            if (commandEcho != null) {
                commandEcho.setText(getString(StringRes.sent, echo));
                commandEcho.setTextColor(Color.parseColor("#4F8CFF"));
            }
        } catch (Exception e) {
            if (commandEcho != null) {
                commandEcho.setText(getString(StringRes.error_format, e.getMessage()));
                commandEcho.setTextColor(Color.parseColor("#FF4D6A"));
            }
            // A failed write is handled like a connect error and ends in disconnectDevice.
            onConnectError(e);
        }
    }

    // ─────────────────────────────────────────────────────────
    // Butonlar
    // ─────────────────────────────────────────────────────────

    private void onScanClick(View v) {
        if (connectionState != ConnectionState.True) {
            Toast.makeText(requireContext(), getString(StringRes.spectrum_not_connected), Toast.LENGTH_SHORT).show();
            return;
        }
        int startF, endF, stepF;
        try {
            startF = Integer.parseInt(startFreqInput.getText().toString().trim());
            endF   = Integer.parseInt(endFreqInput.getText().toString().trim());
            stepF  = Integer.parseInt(stepFreqInput.getText().toString().trim());
            // Requires start above 0, end above start and step above 0; 1, 100, 1 passes, while
            // 50, 50, 1 or a step of 0 is rejected.
            if (startF <= 0 || endF <= startF || stepF <= 0) {
                Toast.makeText(requireContext(), getString(StringRes.spectrum_invalid_params), Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (NumberFormatException e) {
            Toast.makeText(requireContext(), getString(StringRes.spectrum_invalid_params), Toast.LENGTH_SHORT).show();
            return;
        }

        // Eski veriyi temizle ve taramayı başlat
        samples.clear();
        // Clearing the buffer drops any half-received frame from an earlier scan, so it cannot mix
        // into the new one.
        rxBuffer.setLength(0);
        scanning = true;
        scanCount++;

        statusText.setText(getString(StringRes.spectrum_scanning) + " (#" + scanCount + ")");
        statusText.setTextColor(Color.parseColor("#FFD600"));

        // Eski grafiği temizle
        if (chartReady) {
            webView.evaluateJavascript("window.clearChart();", null);
        }

        // With 1, 100 and 1 in the fields this sends "S:1:100:1\r".
        sendCommand("S:" + startF + ":" + endF + ":" + stepF + "\r");
        // Persists only values that passed validation above.
        savePreferences();
        // Removing first means repeated clicks never run two poll loops at once.
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, 500);
    }

    private void onExportClick(View v) {
        exportPdf();
    }

    private void onTogglePanelClick(View v) {
        panelVisible = !panelVisible;
        panelView.setVisibility(panelVisible ? View.VISIBLE : View.GONE);
        panelToggleButton.setText(panelVisible ? "▼" : "▲");
    }

    // ─────────────────────────────────────────────────────────
    // Bağlantı yönetimi
    // ─────────────────────────────────────────────────────────

    private void connectDevice() {
        try {
            // The checks run in order, and each failure shows a toast and returns with the state
            // still False.
            if (deviceAddress == null || deviceAddress.isEmpty()) {
                showToast(getString(StringRes.spectrum_no_device)); return;
            }
            if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
                showToast(getString(StringRes.spectrum_invalid_mac)); return;
            }
            // BLUETOOTH_CONNECT is a runtime permission from Android 12 (API S) onward, so it is
            // checked only there.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                if (requireContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
                    showToast(getString(StringRes.spectrum_bt_permission)); return;
                }
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) { showToast(getString(StringRes.spectrum_bt_not_supported)); return; }
            BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
            showToast(getString(StringRes.spectrum_connecting));
            // Pending until onConnected sets True, or an error callback sets False via
            // disconnectDevice.
            connectionState = ConnectionState.Pending;
            BluetoothConnectTask task = new BluetoothConnectTask(
                    getActivity().getApplicationContext(), device);
            // Both callers run this only after checking that serialService is not null.
            serialService.connect(task);
        } catch (Exception e) { onSerialError(e); }
    }

    private void disconnectDevice() {
        // The state is set first, so any sendCommand made after this point is dropped.
        connectionState = ConnectionState.False;
        if (serialService != null) serialService.disconnect();
    }

    // ─────────────────────────────────────────────────────────
    // Yardımcılar
    // ─────────────────────────────────────────────────────────

    private void setupWebView() {
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setAllowContentAccess(false);
        // The transparent background shows the layout behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Marks the page ready for pushChartData and sets the Y axis to 0..ADC_Y_MAX
                // before any data arrives.
                chartReady = true;
                // Y ekseni: İlk veri gelmeden 0-ADC_Y_MAX sabit yapılıyor
                view.evaluateJavascript("window.setYRange(0," + ADC_Y_MAX + ");", null);
            }
        });
        webView.loadUrl("file:///android_asset/spectrum_ohm.html");
        }

    private boolean handleMenuItem(MenuItem item) {
        if (item.getItemId() == IdRes.clear) {
            disconnectDevice();
            Bundle args = new Bundle();
            // The mode argument tells DeviceListFragment which screen the selection is for; the
            // back stack entry lets Back return here.
            args.putString("mode", "frqohmterra");
            Fragment frag = new DeviceListFragment();
            frag.setArguments(args);
            getParentFragmentManager().beginTransaction()
                    .replace(IdRes.fragContainerView, frag, "Devices")
                    .addToBackStack(null).commit();
            return true;
        } else if (item.getItemId() == IdRes.close_app) {
            getActivity().finish();
            System.exit(0);
            return true;
        } else if (item.getItemId() == IdRes.share) {
            shareChart();
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inf) {
        inf.inflate(MenuRes.frq_spectrum, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (handleMenuItem(item)) return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Any parse failure, such as empty text, returns def.
     */
    private int parseIntOr(EditText et, int def) {
        try { return Integer.parseInt(et.getText().toString().trim()); }
        catch (Exception e) { return def; }
    }

    // ─────────────────────────────────────────────────────────
    // PDF export
    // ─────────────────────────────────────────────────────────

    private void exportPdf() {
        // With no samples, only a toast is shown and no file is written.
        if (samples.isEmpty()) {
            Toast.makeText(requireContext(),
                    getString(StringRes.export_no_data), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // ── WebView'ı yazılım render moduna geçir ─────────
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

            // ── Bitmap oluştur ────────────────────────────────
            int w = webView.getWidth();
            // A zero width or height makes createBitmap throw, which the outer catch reports as
            // export_failed.
            int h = webView.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas  = new Canvas(bitmap);
            webView.draw(canvas);

            // ── Hardware'e geri dön ───────────────────────────
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

            // ── PDF sayfası ───────────────────────────────────
            PdfDocument pdf = new PdfDocument();
            PdfDocument.PageInfo info =
                    new PdfDocument.PageInfo.Builder(w, h + 120, 1).create();
            PdfDocument.Page page = pdf.startPage(info);
            Canvas pc = page.getCanvas();

            // ── Başlık notu ───────────────────────────────────
            Paint tp = new Paint();
            tp.setColor(Color.BLACK);
            tp.setTextSize(28f);
            tp.setAntiAlias(true);
            tp.setFakeBoldText(true);
            pc.drawText("Freq Lab - OhmTerra Spectrum", 20f, 36f, tp);
            tp.setTextSize(18f);
            tp.setFakeBoldText(false);
            pc.drawText("Range: " + startFreqInput.getText() + " - " + endFreqInput.getText()
                            + " kHz | Step: " + stepFreqInput.getText() + " kHz"
                            + " | Points: " + samples.size(),
                    20f, 62f, tp);
            int bestF = 0, bestA = 0;
            // Same strict greater-than peak search as in handleLine, so ties keep the earliest
            // point.
            for (int[] s : samples) { if (s[1] > bestA) { bestA = s[1]; bestF = s[0]; } }
            tp.setColor(Color.RED);
            pc.drawText("Peak: " + bestF + " kHz = " + bestA + " ADC (1023 max)", 20f, 86f, tp);
            tp.setColor(Color.GRAY);
            tp.setTextSize(14f);
            pc.drawText(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                            java.util.Locale.getDefault()).format(new java.util.Date()),
                    20f, 108f, tp);

            pc.drawBitmap(bitmap, 0, 120, null);
            pdf.finishPage(page);

            // ── Kaydet ────────────────────────────────────────
            File dir = android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_DOWNLOADS);
            // A second-resolution timestamp gives each export its own file name in Downloads.
            String ts = new java.text.SimpleDateFormat(
                    "yyyyMMdd_HHmmss", java.util.Locale.getDefault())
                    .format(new java.util.Date());
            File file = new File(dir, "FreqLab_OhmTerra_" + ts + ".pdf");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                pdf.writeTo(fos);
            } finally {
                pdf.close();
                bitmap.recycle();
            }

            statusText.setText("PDF → " + file.getName());
            statusText.setTextColor(Color.parseColor("#4F8CFF"));
            Toast.makeText(requireContext(),
                    getString(StringRes.export_success, file.getName()),
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(requireContext(),
                    getString(StringRes.export_failed, e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Captures the whole fragment view, adds a 60 px caption strip, saves it as a PNG in the cache
     * and opens a share chooser. A 1080x1920 view gives a 1080x1980 image with the caption
     * baseline at y 1958.
     */
    private void shareChart() {
        try {
            View fragmentView = getView();
            if (fragmentView == null) return;
            int w = fragmentView.getWidth(), h = fragmentView.getHeight();
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            fragmentView.draw(new Canvas(bmp));

            int padding = 60;
            Bitmap result = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight() + padding, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(bmp, 0, 0, null);
            Paint bgPaint = new Paint();
            bgPaint.setColor(Color.parseColor("#1A1D2E"));
            canvas.drawRect(0, bmp.getHeight(), result.getWidth(), result.getHeight(), bgPaint);
            Paint textPaint = new Paint();
            textPaint.setColor(Color.parseColor("#8B95B8"));
            textPaint.setTextSize(24f);
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("Bu görsel Freq Lab HF Spectrum Analyzer uygulamasından paylaşıldı",
                    result.getWidth() / 2f, bmp.getHeight() + 38, textPaint);
            bmp.recycle();

            java.io.File shareDir = new java.io.File(requireContext().getCacheDir(), "shared");
            if (!shareDir.exists()) shareDir.mkdirs();
            // The fixed name means each share overwrites the previous image.
            java.io.File shareFile = new java.io.File(shareDir, "freqlab_share.png");
            java.io.FileOutputStream fos = new java.io.FileOutputStream(shareFile);
            result.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            result.recycle();

            // The authority is the package name plus ".fileprovider", and the read grant lets the
            // receiving app open the cached file.
            android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".fileprovider", shareFile);
            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(android.content.Intent.createChooser(intent, getString(StringRes.share_chart)));
        } catch (Exception e) {
            Toast.makeText(requireContext(), "Share failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the ID both globally and under the current address, then shows it in the action bar
     * subtitle, adding a dash and the saved name from deviceName_<id> when one exists.
     */
    private void saveDeviceId(int deviceId) {
        if (getActivity() == null) return;
        MainActivity.putStringPref("lastDeviceId", String.valueOf(deviceId),
                getActivity().getApplicationContext());
        if (deviceAddress != null)
            MainActivity.putStringPref("deviceId_" + deviceAddress, String.valueOf(deviceId),
                    getActivity().getApplicationContext());
        
        // Update ActionBar subtitle to show device ID
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                String name = MainActivity.getStringPref("deviceName_" + deviceId,
                        getActivity().getApplicationContext());
                String label = getString(StringRes.device_id_fmt, deviceId);
                if (name != null && !name.isEmpty()) label += " \u2014 " + name;
                actionBar.setSubtitle(label);
            }
        }
    }

    /**
     * Unparsable fields fall back to the same defaults onCreateView restores; apply writes in the
     * background, and failures such as requireContext on a detached fragment are swallowed.
     */
    private void savePreferences() {
        try {
            android.content.SharedPreferences.Editor ed = requireContext()
                    .getSharedPreferences("frq_ohm_terra", android.content.Context.MODE_PRIVATE).edit();
            ed.putInt("startFreq", parseIntOr(startFreqInput, 1));
            ed.putInt("endFreq", parseIntOr(endFreqInput, 100));
            ed.putInt("stepFreq", parseIntOr(stepFreqInput, 1));
            ed.apply();
        } catch (Exception ignored) {}
    }

    private void showToast(String message) {
        // Uses the application context, so the toast does not hold a reference to the activity.
        Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
