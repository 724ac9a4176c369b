/*
 * Runs a band-by-band frequency sweep over a Bluetooth serial link and shows the result as a 3D
 * surface drawn by Plotly inside a WebView. startScan sends an "F:" request, and each framed reply
 * parsed from rxBuffer adds one amplitude sample and triggers the next request. After 100 samples
 * a band is turned into a windowed FFT magnitude spectrum, and after the last band the spectra are
 * summed into running averages. spectrumBands, rawBands, accumulatedBands and scanCount are shared
 * by the sweep, renderChart, findPeaks and the PDF export, and every settings change resets or
 * recomputes them. The service is bound in onAttach, the connect attempt waits until the service
 * is attached and the fragment is resumed, and commands go out only after onConnected.
 */
package com.ralvabex.murat;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.ui.DeviceListFragment;
import app.ui.IdRes;
import app.ui.LayoutRes;
import app.ui.MenuRes;
import app.ui.StringRes;

public class SpectrumFragment extends Fragment implements ServiceConnection, SerialListener {

    /**
     * Link state used as a gate: sendCommand sends only in True, and startScan refuses to start
     * unless the state is True.
     */
    private enum ConnectionState { False, Pending, True }

    private String deviceAddress;
    private String projectId;
    private SerialService serialService;
    /**
     * Set to Pending by connectDevice, to True by onConnected, and back to False by
     * disconnectDevice.
     */
    private ConnectionState connectionState = ConnectionState.False;
    /**
     * Makes sure the automatic connect runs at most once; whichever of onResume or
     * onServiceConnected fires it first clears this flag.
     */
    private boolean pendingConnect = true;
    /**
     * Last device id read from an "I:" field; -1 means no id has been seen, so the first id
     * received is always stored.
     */
    private int deviceId = -1;
    /**
     * False until the WebView page has finished loading; renderChart does nothing while it is
     * false because window.renderFFT does not exist yet.
     */
    private boolean chartReady = false;
    /**
     * Holds received bytes as chars 0..255 until a complete FA FA … FB FB frame can be cut out by
     * parseRxBuffer.
     */
    private final StringBuilder rxBuffer = new StringBuilder(512);

    // Spektrum parametreleri
    private int bandCount = 10;
    /**
     * Width of one band in kHz; band b covers b*bandWidthKhz up to (b+1)*bandWidthKhz, so 10 bands
     * of 100 kHz span 0–1000 kHz.
     */
    private int bandWidthKhz = 100;
    /**
     * Index into windowNames, and also the case that windowCoefficient switches on, so both must
     * keep the same order.
     */
    private int windowIndex = 0;
    /**
     * Passed to the page as ampScale; it multiplies the 0.6 z aspect ratio, so 1.5 gives a z
     * aspect of 0.9.
     */
    private double zoomFactor = 1.0;
    /**
     * Values below this are clamped up to it on the chart, and findPeaks ignores bins at or below
     * it.
     */
    private double noiseFloorDb = -80.0;
    private boolean peaksEnabled = true;  // başlangıçta açık
    private boolean dbScale = true;
    private boolean gridVisible = true;
    private int scanCount = 0;  // kaç kez tarandı (averaging)

    /**
     * Choices offered by the spinners; a selected position is used directly as the index into
     * these arrays.
     */
    private final int[] bandCountOptions = {5, 8, 10, 15, 20};
    private final int[] bandWidthOptions = {50, 100, 200, 500};
    private final String[] windowNames = {"Hanning", "Hamming", "Blackman", "Flat Top", "Rectangular"};

    /**
     * One spectrum row per band, each getFftBinCount() bins long, holding dB or linear values
     * according to dbScale; this is what renderChart and findPeaks read.
     */
    private double[][] spectrumBands;
    private double[][] accumulatedBands;  // birikimli averaging için
    /**
     * True only while a sweep is in progress; onSampleReceived drops every frame that arrives
     * while it is false.
     */
    private boolean scanning = false;
    private int currentBand = 0;
    private int bandSampleCount = 0;
    /**
     * The 100 raw samples of each band from the current sweep, kept so recomputeBands can redo the
     * FFT when the window or scale changes.
     */
    private final List<double[]> rawBands = new ArrayList<>();
    /**
     * Amplitudes of the band currently being swept; it is copied into rawBands and cleared once it
     * reaches 100 entries.
     */
    private final List<Integer> sampleBuffer = new ArrayList<>();

    // UI
    private TextView errorText, statusText, bandText, zoomText, noiseText;
    private WebView webView;
    private Button startButton, stopButton, resetButton, panelButton, peaksButton, scaleButton, gridButton, captureButton;
    private View panelView;
    private Spinner bandWidthSpinner, sampleRateSpinner, windowSpinner;
    private SeekBar zoomSeekBar, noiseSeekBar;

    /**
     * Smallest power of two of at least 400 is 512, so this returns 256, which is also the length
     * computeSpectrum returns for a 100-sample band (zero-padded to 4*100, rounded up to 512). The
     * two must agree, or renderChart pads or cuts rows.
     */
    private static int getFftBinCount() {
        int fftSize = 1;
        while (fftSize < 400) fftSize <<= 1;
        return fftSize / 2;
    }

    /**
     * Frequency in kHz to request for a sample: band base plus 1 plus a step of bandWidthKhz/100
     * per sample. With 100 kHz bands, band 2 sample 5 gives 200+1+5 = 206; with 50 kHz bands the
     * step is 0.5, so sample 5 gives 1+2 = 3 after truncation.
     */
    private int bandFrequency(int band, int sampleIndex) {
        return (band * bandWidthKhz) + 1 + (int)(sampleIndex * (bandWidthKhz / 100.0));
    }

    // ───────── Lifecycle ─────────

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Resolves the target device address and allocates empty bandCount × 256 spectrum and
        // average arrays before any view exists.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The saved preference is read first, and then the "device" argument replaces it if
        // arguments exist. If that argument is missing or empty, the preference is read again, so
        // an empty argument never wins.
        deviceAddress = MainActivity.getStringPref("deviceAddress", requireContext());
        if (getArguments() != null) {
            deviceAddress = getArguments().getString("device");
            projectId = getArguments().getString("projeId");
        }
        if (deviceAddress == null || deviceAddress.isEmpty())
            deviceAddress = MainActivity.getStringPref("deviceAddress", requireContext());

        // dizileri baştan oluştur
        spectrumBands = new double[bandCount][getFftBinCount()];
        accumulatedBands = new double[bandCount][getFftBinCount()];
        scanCount = 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuRes.spectrumMenu, menu);
    }

    // ───────── UI Setup ─────────

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, looks up every widget, and wires the buttons to their handlers.
        // setupWebView must run last, because its page load finishes asynchronously and calls
        // renderChart, which reads the state the other setups prepare.
        View view = inflater.inflate(LayoutRes.spectrumLayout, container, false);

        errorText = view.findViewById(IdRes.errorText);
        statusText = view.findViewById(IdRes.statusText);
        bandText = view.findViewById(IdRes.bandText);
        zoomText = view.findViewById(IdRes.zoomText);
        noiseText = view.findViewById(IdRes.noiseText);
        webView = view.findViewById(IdRes.webView);
        startButton = view.findViewById(IdRes.startButton);
        stopButton = view.findViewById(IdRes.stopButton);
        resetButton = view.findViewById(IdRes.resetButton);
        panelButton = view.findViewById(IdRes.panelButton);
        peaksButton = view.findViewById(IdRes.peaksButton);
        scaleButton = view.findViewById(IdRes.scaleButton);
        gridButton = view.findViewById(IdRes.gridButton);
        captureButton = view.findViewById(IdRes.captureButton);
        panelView = view.findViewById(IdRes.panelView);
        bandWidthSpinner = view.findViewById(IdRes.bandWidthSpinner);
        sampleRateSpinner = view.findViewById(IdRes.sampleRateSpinner);
        windowSpinner = view.findViewById(IdRes.windowSpinner);
        zoomSeekBar = view.findViewById(IdRes.zoomSeekBar);
        noiseSeekBar = view.findViewById(IdRes.noiseSeekBar);

        startButton.setOnClickListener(v -> onStartClick(v));
        stopButton.setOnClickListener(v -> onStopClick(v));
        resetButton.setOnClickListener(v -> onResetClick(v));
        panelButton.setOnClickListener(v -> onPanelToggle(v));
        peaksButton.setOnClickListener(v -> onPeakToggle(v));
        scaleButton.setOnClickListener(v -> onScaleToggle(v));
        gridButton.setOnClickListener(v -> onGridToggle(v));
        captureButton.setOnClickListener(v -> onCaptureClick(v));

        // Button text colour mirrors the toggle state: green when on, grey when off. The toggle
        // handlers keep the same colour rule.
        peaksButton.setTextColor(peaksEnabled ? 0xFF00E5A0 : 0xFF8B95B0);
        gridButton.setTextColor(gridVisible ? 0xFF00E5A0 : 0xFF8B95B0);

        // setupSpinners and setupSeekBars run before the WebView is set up, so early listener
        // callbacks reach renderChart while chartReady is still false and are ignored.
        setupSpinners();
        setupSeekBars();
        setupWebView();

        return view;
    }

    private void onStartClick(View v) { startScan(); }
    private void onStopClick(View v) { stopScan(); }
    private void onResetClick(View v) { clearSpectrum(); }

    /**
     * Shows or hides the settings panel and colours its button blue when the panel becomes
     * visible.
     */
    private void onPanelToggle(View v) {
        boolean vis = panelView.getVisibility() == View.VISIBLE;
        panelView.setVisibility(vis ? View.GONE : View.VISIBLE);
        panelButton.setTextColor(vis ? 0xFF8B95B0 : 0xFF4F8CFF);
    }

    /**
     * Only redraws; findPeaks runs inside renderChart, so disabling peaks simply sends null peak
     * data.
     */
    private void onPeakToggle(View v) {
        peaksEnabled = !peaksEnabled;
        peaksButton.setTextColor(peaksEnabled ? 0xFF00E5A0 : 0xFF8B95B0);
        renderChart();
    }

    private void onScaleToggle(View v) {
        dbScale = !dbScale;
        scaleButton.setText(dbScale ? "dB" : "Linear");
        scaleButton.setTextColor(dbScale ? 0xFFFFB547 : 0xFF4F8CFF);
        // Sums in the old scale cannot be averaged with the new one, so averaging restarts.
        accumulatedBands = new double[bandCount][getFftBinCount()];
        scanCount = 0;
        recomputeBands();
        renderChart();
    }

    /**
     * Changes only the grid through the page function, without a full re-render; renderChart
     * re-applies a hidden grid after every later render.
     */
    private void onGridToggle(View v) {
        gridVisible = !gridVisible;
        gridButton.setTextColor(gridVisible ? 0xFF00E5A0 : 0xFF8B95B0);
        if (webView != null) {
            webView.evaluateJavascript("window.setGridVisible(" + (gridVisible ? "true" : "false") + ")", null);
        }
    }

    private void onCaptureClick(View v) { captureChart(); }

    /**
     * Builds the three spinners. bandWidthSpinner chooses the band count and sampleRateSpinner
     * chooses the band width in kHz; windowSpinner chooses the FFT window.
     */
    private void setupSpinners() {
        String[] countLabels = new String[bandCountOptions.length];
        for (int i = 0; i < bandCountOptions.length; i++)
            countLabels[i] = String.valueOf(bandCountOptions[i]);
        // Each adapter subclass restyles rows for the dark theme: dropdown rows get light text on
        // a dark background with padding, and the closed spinner shows 12 sp light text.
        ArrayAdapter countAdapter = new ArrayAdapter(requireContext(),
                android.R.layout.simple_spinner_item, countLabels) {
            @Override public View getDropDownView(int pos, View convert, ViewGroup par) {
                TextView tv = (TextView) super.getDropDownView(pos, convert, par);
                tv.setTextColor(0xFFF0F4FF); tv.setBackgroundColor(0xFF1A2038); tv.setPadding(24, 16, 24, 16); return tv;
            }
            @Override public View getView(int pos, View convert, ViewGroup par) {
                TextView tv = (TextView) super.getView(pos, convert, par);
                tv.setTextColor(0xFFF0F4FF); tv.setTextSize(12); return tv;
            }
        };
        countAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bandWidthSpinner.setAdapter(countAdapter);
        // Index 2 of bandCountOptions is 10, equal to the initial bandCount. When the listener
        // fires on setup, it sees no change and does not reset anything.
        bandWidthSpinner.setSelection(2);
        bandWidthSpinner.setOnItemSelectedListener(new SpinnerItemListener() {
            // A real change of band count reallocates every array through allocateArrays, which
            // also stops any sweep and discards averages, because old rows no longer match the new
            // shape.
            @Override public void onItemSelected(AdapterView p, View v, int pos, long id) {
                int newBc = bandCountOptions[pos];
                if (newBc != bandCount) { bandCount = newBc; allocateArrays(); }
            }
        });

        String[] widthLabels = new String[bandWidthOptions.length];
        for (int i = 0; i < bandWidthOptions.length; i++) widthLabels[i] = bandWidthOptions[i] + " kHz";
        ArrayAdapter widthAdapter = new ArrayAdapter(requireContext(),
                android.R.layout.simple_spinner_item, widthLabels) {
            @Override public View getDropDownView(int pos, View convert, ViewGroup par) {
                TextView tv = (TextView) super.getDropDownView(pos, convert, par);
                tv.setTextColor(0xFFF0F4FF); tv.setBackgroundColor(0xFF1A2038); tv.setPadding(24, 16, 24, 16); return tv;
            }
            @Override public View getView(int pos, View convert, ViewGroup par) {
                TextView tv = (TextView) super.getView(pos, convert, par);
                tv.setTextColor(0xFFF0F4FF); tv.setTextSize(12); return tv;
            }
        };
        widthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sampleRateSpinner.setAdapter(widthAdapter);
        // Index 1 of bandWidthOptions is 100, equal to the initial bandWidthKhz, so the first
        // callback changes nothing.
        sampleRateSpinner.setSelection(1);
        sampleRateSpinner.setOnItemSelectedListener(new SpinnerItemListener() {
            @Override public void onItemSelected(AdapterView p, View v, int pos, long id) {
                // A real change of band width also goes through allocateArrays, since existing
                // spectra and averages were taken at other frequencies.
                int newBw = bandWidthOptions[pos];
                if (newBw != bandWidthKhz) { bandWidthKhz = newBw; allocateArrays(); }
            }
        });

        ArrayAdapter wAdapter = new ArrayAdapter(requireContext(),
                android.R.layout.simple_spinner_item, windowNames) {
            @Override public View getDropDownView(int pos, View convert, ViewGroup par) {
                TextView tv = (TextView) super.getDropDownView(pos, convert, par);
                tv.setTextColor(0xFFF0F4FF); tv.setBackgroundColor(0xFF1A2038); tv.setPadding(24, 16, 24, 16); return tv;
            }
            @Override public View getView(int pos, View convert, ViewGroup par) {
                TextView tv = (TextView) super.getView(pos, convert, par);
                tv.setTextColor(0xFFF0F4FF); tv.setTextSize(12); return tv;
            }
        };
        wAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        windowSpinner.setAdapter(wAdapter);
        // Position 0 matches the initial windowIndex of 0, so the first callback takes no action.
        windowSpinner.setSelection(0);
        windowSpinner.setOnItemSelectedListener(new SpinnerItemListener() {
            @Override public void onItemSelected(AdapterView p, View v, int pos, long id) {
                // Changing the window keeps the raw samples and averaging count and only
                // recomputes and redraws the current spectra.
                if (pos != windowIndex) { windowIndex = pos; recomputeBands(); renderChart(); }
            }
        });
    }

    /**
     * Maps seek bar progress to zoom and noise floor, updating labels on every move but redrawing
     * only for user moves and when a drag ends.
     */
    private void setupSeekBars() {
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Progress is floored at 5 before dividing by 100, so progress 0 gives 0.05x and
                // progress 150 gives 1.5x; the floor keeps the z axis from collapsing to zero
                // height.
                zoomFactor = Math.max(progress, 5) / 100.0;
                zoomText.setText(String.format(Locale.US, "%.1fx", zoomFactor));
                // Redrawing only on user changes avoids a render when progress is set in code;
                // onStopTrackingTouch redraws once more at the end of a drag.
                if (fromUser) renderChart();
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) { renderChart(); }
        });
        noiseSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Progress is used as a negative dB value, so progress 80 gives a floor of -80 dB.
                noiseFloorDb = -progress;
                noiseText.setText(String.format(Locale.US, "%d dB", (int) noiseFloorDb));
                if (fromUser) renderChart();
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) { renderChart(); }

        });
    }

    /**
     * Configures the WebView for the chart page, exposes the JsBridge to page script, and loads
     * the generated HTML.
     */
    private void setupWebView() {
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // The page needs only the bundled asset script, so file and content access are turned off
        // while JavaScript and DOM storage stay on for Plotly.
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        ws.setSupportZoom(false);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Page script reaches Java through the object named "Android": plotly_click calls
        // onPointClicked and captureChart calls onChartImage.
        webView.addJavascriptInterface(new JsBridge(), "Android");
        // Reset before loading, so no render reaches the page until onPageFinished sets it back
        // and draws the first chart.
        chartReady = false;
        webView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override public void onPageFinished(android.webkit.WebView view, String url) {
                chartReady = true;
                renderChart();
            }
        });
        // The asset base URL lets the page's script tag load plotly.min.js from the app's asset
        // folder.
        webView.loadDataWithBaseURL("file:///android_asset/", buildChartHtml(), "text/html", "UTF-8", null);
    }

    // paylaşım özelliği
    private void shareChart() {
        // Shares a screenshot of the whole fragment view as a PNG with a caption strip. Any
        // exception, including a zero-sized view rejected by createBitmap, ends in a toast.
        try {
            View root = getView();
            if (root == null) return;
            // Draws the fragment's root view into an ARGB bitmap the size of the view.
            android.graphics.Bitmap chartBmp = android.graphics.Bitmap.createBitmap(
                    root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(chartBmp);
            root.draw(canvas);
            // Alt kısma bilgi şeridi ekle
            android.graphics.Bitmap result = android.graphics.Bitmap.createBitmap(
                    chartBmp.getWidth(), chartBmp.getHeight() + 60, android.graphics.Bitmap.Config.ARGB_8888);
            // Copies the screenshot into a bitmap 60 px taller and fills the extra strip with a
            // dark colour. The caption is drawn centred with its baseline 38 px into the strip.
            android.graphics.Canvas fc = new android.graphics.Canvas(result);
            fc.drawBitmap(chartBmp, 0, 0, null);
            android.graphics.Paint p = new android.graphics.Paint();
            p.setColor(android.graphics.Color.parseColor("#1A1D2E"));
            fc.drawRect(0, chartBmp.getHeight(), result.getWidth(), result.getHeight(), p);
            android.graphics.Paint tp = new android.graphics.Paint();
            tp.setColor(android.graphics.Color.parseColor("#8B95B8"));
            tp.setTextSize(24);
            tp.setAntiAlias(true);
            tp.setTextAlign(android.graphics.Paint.Align.CENTER);
            fc.drawText("Bu görsel Power Pulse HF Spectrum Analyzer uygulamasından paylaşıldı",
                    result.getWidth() / 2f, chartBmp.getHeight() + 38, tp);
            // The first bitmap is no longer needed once copied, so it is recycled before the file
            // is written.
            chartBmp.recycle();

            // A fixed file name in the "shared" cache folder means each share overwrites the
            // previous image.
            File cacheDir = new File(requireContext().getCacheDir(), "shared");
            if (!cacheDir.exists()) cacheDir.mkdirs();
            File file = new File(cacheDir, "ralvabex_share.png");
            java.io.FileOutputStream fos = new java.io.FileOutputStream(file);
            result.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            result.recycle();

            // The FileProvider authority is the package name plus ".fileprovider" and must match
            // the provider declared for the app. The read grant flag lets the chosen app open the
            // URI.
            android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(requireContext(),
                    requireContext().getPackageName() + ".fileprovider", file);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/png");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, getString(StringRes.shareChooser)));
        } catch (Exception e) {
            // The exception message is passed into the failure string, so the toast shows the
            // cause.
            Toast.makeText(requireContext(), getString(StringRes.shareFailed, e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    // ───────── HTML ─────────

    private String buildChartHtml() {
        // Chart page: loads Plotly from assets and defines window.renderFFT(zData, bandLabels,
        // freqLabels, peakData, ampScale, noiseFloor, zLabel). It clamps every value up to
        // noiseFloor, takes the min and max (equal values widen max by 1), and draws a surface
        // plus an optional scatter3d peak layer. Touching the colour bar at a ratio r from the top
        // sets cmin to min+(max-min)*(1-r), and a double tap resets it. A two-finger pinch scales
        // the camera eye by startDistance/currentDistance, clamped to 0.3–5. setGridVisible
        // toggles grid lines and contours, and captureChart returns a 2x PNG as base64, or an
        // empty string on failure.
        return "<!DOCTYPE html><html><head>" +
            "<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no'/>" +
            "<script src='file:///android_asset/plotly.min.js'></script>" +
            "<style>" +
            "html,body{margin:0;padding:0;width:100%;height:100%;background:#080B14;overflow:hidden;}" +
            "#wrapper{display:flex;width:100%;height:100%;}" +
            "#chart{flex:1;height:100%;}" +
            "#chart .modebar{background:transparent !important;}" +
            "#chart .modebar-btn{color:#8B95B0 !important;}" +
            "#cbar{width:32px;height:100%;display:flex;flex-direction:column;align-items:center;padding:6px 2px;box-sizing:border-box;}" +
            "#cbar-gradient{width:18px;flex:1;border-radius:4px;border:1px solid #2A3355;position:relative;cursor:pointer;touch-action:none;}" +
            "#cbar-max,#cbar-min{color:#CCD0DD;font:10px sans-serif;text-align:center;padding:2px 0;}" +
            "#cbar-indicator{position:absolute;left:-4px;right:-4px;height:2px;background:#FFD700;pointer-events:none;display:none;}" +
            "#cbar-val{position:absolute;left:24px;background:rgba(13,17,23,0.92);border:1px solid #FFD700;border-radius:4px;padding:3px 6px;color:#FFD700;font:11px sans-serif;white-space:nowrap;pointer-events:none;display:none;}" +
            "#tooltip{position:absolute;display:none;background:rgba(13,17,23,0.92);border:1px solid #4F8CFF;border-radius:8px;padding:8px 14px;color:#F0F4FF;font:12px sans-serif;pointer-events:none;z-index:1000;box-shadow:0 4px 20px rgba(0,0,0,0.6);backdrop-filter:blur(6px);}" +
            "#tooltip .tip-freq{color:#4F8CFF;font-weight:bold;}" +
            "#tooltip .tip-band{color:#00E5A0;}" +
            "#tooltip .tip-amp{color:#FFD700;font-size:14px;font-weight:bold;}" +
            "</style>" +
            "</head><body>" +
            "<div id='wrapper'>" +
            "<div id='chart'></div>" +
            "<div id='cbar'>" +
            "<div id='cbar-max'>0</div>" +
            "<div id='cbar-gradient'>" +
            "<div id='cbar-indicator'></div>" +
            "<div id='cbar-val'></div>" +
            "</div>" +
            "<div id='cbar-min'>-100</div>" +
            "</div>" +
            "</div>" +
            "<div id='tooltip'></div>" +
            "<script>" +
            "var chartEl=document.getElementById('chart');" +
            "var tipEl=document.getElementById('tooltip');" +
            "var cbarGrad=document.getElementById('cbar-gradient');" +
            "var cbarInd=document.getElementById('cbar-indicator');" +
            "var cbarVal=document.getElementById('cbar-val');" +
            "var cbarMax=document.getElementById('cbar-max');" +
            "var cbarMin=document.getElementById('cbar-min');" +
            "var _dMin=0,_dMax=1,_zLabel='dB';" +
            "function updateCbarGradient(){" +
            "cbarGrad.style.background='linear-gradient(to bottom,#AA0000,#DD0000,#FF2200,#FF6600,#FFAA00,#FFE600,#CCFF00,#88FF44,#44FF88,#00FFCC,#00CCFF,#0088FF,#0044FF,#0000CC,#000080,#000020)';" +
            "cbarMax.textContent=_dMax.toFixed(1);cbarMin.textContent=_dMin.toFixed(1);" +
            "}" +
            "function cbarTouch(e){" +
            "e.preventDefault();e.stopPropagation();" +
            "var touch=e.touches?e.touches[0]:e;" +
            "var rect=cbarGrad.getBoundingClientRect();" +
            "var y=touch.clientY-rect.top;" +
            "var ratio=Math.max(0,Math.min(1,y/rect.height));" +
            "var val=_dMax-ratio*(_dMax-_dMin);" +
            "cbarInd.style.top=y+'px';cbarInd.style.display='block';" +
            "cbarVal.style.top=(y-10)+'px';cbarVal.style.display='block';" +
            "cbarVal.textContent=val.toFixed(1)+' '+_zLabel;" +
            "var newCmin=_dMin+(_dMax-_dMin)*(1-ratio);if(newCmin>=_dMax) newCmin=_dMax-0.1;" +
            "Plotly.restyle('chart',{cmin:newCmin});cbarMin.textContent=newCmin.toFixed(1);" +
            "}" +
            "cbarGrad.addEventListener('touchstart',cbarTouch,{passive:false});" +
            "cbarGrad.addEventListener('touchmove',cbarTouch,{passive:false});" +
            "cbarGrad.addEventListener('touchend',function(){setTimeout(function(){cbarInd.style.display='none';cbarVal.style.display='none';},2000);});" +
            "cbarGrad.addEventListener('click',function(e){" +
            "var rect=cbarGrad.getBoundingClientRect();" +
            "var y=e.clientY-rect.top;" +
            "var ratio=Math.max(0,Math.min(1,y/rect.height));" +
            "var val=_dMax-ratio*(_dMax-_dMin);" +
            "cbarInd.style.top=y+'px';cbarInd.style.display='block';" +
            "cbarVal.style.top=(y-10)+'px';cbarVal.style.display='block';" +
            "cbarVal.textContent=val.toFixed(1)+' '+_zLabel;" +
            "var newCmin=_dMin+(_dMax-_dMin)*(1-ratio);if(newCmin>=_dMax) newCmin=_dMax-0.1;" +
            "Plotly.restyle('chart',{cmin:newCmin});cbarMin.textContent=newCmin.toFixed(1);" +
            "setTimeout(function(){cbarInd.style.display='none';cbarVal.style.display='none';},2000);" +
            "});" +
            "cbarGrad.addEventListener('dblclick',function(){" +
            "Plotly.restyle('chart',{cmin:_dMin});cbarMin.textContent=_dMin.toFixed(1);" +
            "});" +
            "window.renderFFT=function(zData,bandLabels,freqLabels,peakData,ampScale,noiseFloor,zLabel){" +
            "if(!window.Plotly)return;" +
            "var rows=zData.length;if(rows===0)return;var cols=zData[0].length;if(cols===0)return;" +
            "_zLabel=zLabel;" +
            "var zClamped=[];" +
            "for(var r=0;r<rows;r++){zClamped[r]=[];for(var c=0;c<cols;c++){zClamped[r][c]=Math.max(zData[r][c],noiseFloor);}}" +
            "var dMin=Infinity,dMax=-Infinity;" +
            "for(var r=0;r<rows;r++){for(var c=0;c<cols;c++){if(zClamped[r][c]<dMin)dMin=zClamped[r][c];if(zClamped[r][c]>dMax)dMax=zClamped[r][c];}}" +
            "if(dMin===dMax){dMax=dMin+1;}" +
            "_dMin=dMin;_dMax=dMax;updateCbarGradient();" +
            "var colorscale=[[0.00,'#000020'],[0.05,'#000080'],[0.10,'#0000CC'],[0.15,'#0044FF'],[0.22,'#0088FF'],[0.30,'#00CCFF'],[0.37,'#00FFCC'],[0.45,'#44FF88'],[0.52,'#88FF44'],[0.60,'#CCFF00'],[0.67,'#FFE600'],[0.75,'#FFAA00'],[0.82,'#FF6600'],[0.90,'#FF2200'],[0.95,'#DD0000'],[1.00,'#AA0000']];" +
            "var hoverText=[];" +
            "for(var r=0;r<rows;r++){hoverText[r]=[];for(var c=0;c<cols;c++){hoverText[r][c]='" + getString(StringRes.freqLabel) + ": '+freqLabels[c]+' kHz<br>" + getString(StringRes.bandLabel).replace(":", "") + ": '+bandLabels[r]+'<br>" + getString(StringRes.amplitudeLabel).replace(":", "") + ": '+zClamped[r][c].toFixed(2)+' '+zLabel;}}" +
            "var surface={type:'surface',z:zClamped,x:freqLabels,y:bandLabels,colorscale:colorscale,cmin:dMin,cmax:dMax,showscale:false,opacity:0.97,hoverinfo:'text',text:hoverText,contours:{x:{show:true,color:'rgba(79,140,255,0.12)',width:1},y:{show:true,color:'rgba(0,229,160,0.12)',width:1},z:{show:true,usecolormap:true,highlightcolor:'#FFFFFF',highlightwidth:2,project:{z:true}}},lighting:{ambient:0.50,diffuse:0.60,specular:0.35,roughness:0.35,fresnel:0.3},lightposition:{x:100,y:200,z:400}};" +
            "var traces=[surface];" +
            "if(peakData&&peakData.x.length>0){" +
            "var peakTrace={type:'scatter3d',mode:'markers+text',x:peakData.x,y:peakData.y,z:peakData.z," +
            "text:peakData.labels,textposition:'top center',textfont:{color:'#FFD700',size:14,family:'Arial Black'}," +
            "marker:{size:7,color:'#FFD700',symbol:'diamond-open',line:{color:'#FFD700',width:2}}," +
            "hoverinfo:'text',hovertext:peakData.hoverTexts,showlegend:false};" +
            "traces.push(peakTrace);}" +
            "var layout={" +
            "margin:{l:0,r:0,t:0,b:0}," +
            "paper_bgcolor:'rgba(0,0,0,0)',plot_bgcolor:'rgba(0,0,0,0)'," +
            "scene:{" +
            "camera:{eye:{x:1.5,y:-1.7,z:0.85},up:{x:0,y:0,z:1}}," +
            "aspectmode:'manual',aspectratio:{x:1.2,y:1.0,z:(0.6*ampScale)}," +
            "xaxis:{title:{text:'Frekans (kHz)',font:{color:'#4F8CFF',size:12}},tickfont:{color:'#5A6480',size:9},showbackground:true,backgroundcolor:'#0C1020',gridcolor:'#1A2240',gridwidth:1,showspikes:false}," +
            "yaxis:{title:{text:'Band (kHz)',font:{color:'#00E5A0',size:12}},tickfont:{color:'#5A6480',size:9},showbackground:true,backgroundcolor:'#0C1020',gridcolor:'#1A2240',gridwidth:1}," +
            "zaxis:{title:{text:'Genlik ('+zLabel+')',font:{color:'#FF6EC7',size:12}},tickfont:{color:'#5A6480',size:9},autorange:false,range:[dMin-(dMax-dMin)*0.05, dMax+(dMax-dMin)*0.1],showbackground:true,backgroundcolor:'#0E1225',gridcolor:'#1A2240',gridwidth:1}" +
            "}};" +
            "var config={displayModeBar:true,responsive:true,scrollZoom:true,displaylogo:false,modeBarButtonsToRemove:['toImage','sendDataToCloud','editInChartStudio']};" +
            "Plotly.react('chart',traces,layout,config);" +
            "var _baseFontSize=14;" +
            "chartEl.removeAllListeners('plotly_relayout');" +
            "chartEl.on('plotly_relayout',function(ed){" +
            "if(!ed||!ed['scene.camera'])return;" +
            "var eye=ed['scene.camera'].eye;if(!eye)return;" +
            "var dist=Math.sqrt(eye.x*eye.x+eye.y*eye.y+eye.z*eye.z);" +
            "var refDist=2.4;" +
            "var scale=refDist/Math.max(dist,0.3);" +
            "var newSize=Math.round(Math.min(28,Math.max(10,_baseFontSize*scale)));" +
            "var markerSize=Math.round(Math.min(14,Math.max(5,7*scale)));" +
            "var data=chartEl.data;" +
            "for(var i=0;i<data.length;i++){if(data[i].type==='scatter3d'){Plotly.restyle('chart',{'textfont.size':newSize,'marker.size':markerSize},[i]);break;}}" +
            "});" +
            "chartEl.removeAllListeners('plotly_click');" +
            "chartEl.on('plotly_click',function(data){" +
            "if(data&&data.points&&data.points.length>0){" +
            "var pt=data.points[0];" +
            "var tipX=data.event?data.event.clientX:0;var tipY=data.event?data.event.clientY:0;" +
            "if(window.Android){Android.onPointClicked(typeof pt.x==='number'?pt.x.toFixed(1):String(pt.x),String(pt.y),pt.z.toFixed(2));}" +
            "tipEl.innerHTML='<span class=\"tip-freq\">'+(typeof pt.x==='number'?pt.x.toFixed(1):pt.x)+' kHz</span><br>'" +
            "+'<span class=\"tip-band\">'+pt.y+'</span><br>'" +
            "+'<span class=\"tip-amp\">'+pt.z.toFixed(2)+' '+zLabel+'</span>';" +
            "tipEl.style.left=(tipX+15)+'px';tipEl.style.top=(tipY-40)+'px';tipEl.style.display='block';" +
            "setTimeout(function(){tipEl.style.display='none';},3000);" +
            "}" +
            "});" +
            "};" +
            "var _pDist=0,_pEye=null,_lastZoomT=0;" +
            "function pd(e){var t=e.touches;var dx=t[0].clientX-t[1].clientX;var dy=t[0].clientY-t[1].clientY;return Math.sqrt(dx*dx+dy*dy);}" +
            "chartEl.addEventListener('touchstart',function(e){if(e.touches.length===2){_pDist=pd(e);var l=chartEl._fullLayout;if(l&&l.scene&&l.scene._scene){var c=l.scene._scene.getCamera();_pEye={x:c.eye.x,y:c.eye.y,z:c.eye.z};}}},{passive:false});" +
            "chartEl.addEventListener('touchmove',function(e){if(e.touches.length===2&&_pDist>0&&_pEye){var now=Date.now();if(now-_lastZoomT<16)return;e.preventDefault();_lastZoomT=now;var d=pd(e);var s=_pDist/d;s=Math.max(0.3,Math.min(s,5));Plotly.relayout('chart',{'scene.camera.eye':{x:_pEye.x*s,y:_pEye.y*s,z:_pEye.z*s}});}},{passive:false});" +
            "chartEl.addEventListener('touchend',function(){_pDist=0;_pEye=null;});" +
            "window.setGridVisible=function(show){Plotly.relayout('chart',{" +
            "'scene.xaxis.showgrid':show,'scene.xaxis.showline':show," +
            "'scene.yaxis.showgrid':show,'scene.yaxis.showline':show," +
            "'scene.zaxis.showgrid':show,'scene.zaxis.showline':show});" +
            "var contourVis=show?true:false;" +
            "Plotly.restyle('chart',{'contours.x.show':contourVis,'contours.y.show':contourVis});" +
            "};\n" +
            "window.captureChart=function(){Plotly.toImage('chart',{format:'png',width:chartEl.clientWidth*2,height:chartEl.clientHeight*2}).then(function(url){var b64=url.replace('data:image/png;base64,','');Android.onChartImage(b64);}).catch(function(e){Android.onChartImage('');});};\n" +
            "window.addEventListener('resize',function(){Plotly.Plots.resize(chartEl);});" +
            "</script></body></html>";
    }
    /**
     * Supplies an empty onNothingSelected so each spinner listener overrides only onItemSelected.
     */
    private abstract static class SpinnerItemListener implements AdapterView.OnItemSelectedListener {
        @Override public void onNothingSelected(AdapterView p) {}
    }

    /**
     * Orders peak records by element 2, the prominence, largest first; the arguments are swapped
     * to get descending order.
     */
    private static int comparePeakPower(double[] first, double[] second) {
        return Double.compare(second[2], first[2]);
    }

    // JsBridge — UI thread güvenli
    private class JsBridge {
        /**
         * Called from page script when a chart point is tapped, with frequency, band label and
         * value already formatted as strings.
         */
        @JavascriptInterface
        public void onPointClicked(String freqKhz, String bandLabel, String value) {
            // Page callbacks do not run on the UI thread, so widget updates are posted to the
            // activity; if the fragment is detached there is no activity and the callback is
            // dropped.
            if (getActivity() == null) return;
            getActivity().runOnUiThread(() -> {
                bandText.setText(getString(StringRes.pointInfo, freqKhz, bandLabel, value));
                bandText.setVisibility(View.VISIBLE);
            });
        }
        /**
         * Receives the captured chart as base64, or an empty string on failure, and hands it to
         * savePdf on the UI thread.
         */
        @JavascriptInterface
        public void onChartImage(String base64) {
            if (getActivity() == null) return;
            getActivity().runOnUiThread(() -> savePdf(base64));
        }
    }

    // ───────── Lifecycle ─────────

    @Override
    public void onAttach(Activity activity) {
        // Binding with BIND_AUTO_CREATE starts the connection early; onServiceConnected supplies
        // serialService later.
        super.onAttach(activity);
        getActivity().bindService(new Intent(getActivity(), SerialService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStart() {
        // If the binder has not arrived yet, starting the service keeps it alive independently of
        // the binding, and attach happens later in onServiceConnected.
        super.onStart();
        if (serialService != null) serialService.attach(this);
        else getActivity().startService(new Intent(getActivity(), SerialService.class));
    }

    @Override
    public void onResume() {
        // Covers the case where the service was bound before the fragment resumed.
        // onServiceConnected covers the reverse order, and pendingConnect prevents a second
        // attempt.
        super.onResume();
        if (pendingConnect && serialService != null) {
            pendingConnect = false;
            getActivity().runOnUiThread(() -> connectDevice());
        }
    }

    @Override
    public void onStop() {
        // Detaching is skipped during a configuration change, so the service keeps the listener
        // and the link across a rotation.
        if (serialService != null && !getActivity().isChangingConfigurations()) serialService.detach();
        super.onStop();
    }

    @Override
    public void onDetach() {
        // Unbinding can throw if the binding is already gone; that exception is ignored so detach
        // always finishes.
        try { getActivity().unbindService(this); } catch (Exception ignored) {}
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The reset item drops the link and replaces this screen with the device list. The share
        // item exports a screenshot.
        if (item.getItemId() == IdRes.menuReset) {
            disconnectDevice();
            showDeviceList();
            return true;
        }
        if (item.getItemId() == IdRes.menuShare) {
            shareChart();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is cast to the service's local binder, so this works only for an in-process
        // binding.
        serialService = ((SerialService.LocalBinder) binder).getService();
        serialService.attach(this);
        // Connects only when isResumed() is true. Otherwise connection waits for the path that checks
        // pendingConnect after the service is attached.
        if (pendingConnect && isResumed()) {
            pendingConnect = false;
            getActivity().runOnUiThread(() -> connectDevice());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        serialService = null;
    }

    // ───────── Actions ─────────

    private void startScan() {
        // Starting requires an established link, because every sample depends on an "F:" command
        // that sendCommand drops unless the state is True.
        if (connectionState != ConnectionState.True) {
            Toast.makeText(requireContext(), getString(StringRes.notConnected), Toast.LENGTH_SHORT).show();
            return;
        }
        scanning = true;
        currentBand = 0;
        bandSampleCount = 0;
        rawBands.clear();
        // Every band gets a 100-sample array of zeros; recomputeBands treats an all-zero array as
        // a band not yet swept.
        for (int i = 0; i < bandCount; i++) rawBands.add(new double[100]);
        sampleBuffer.clear();

        // averaging dizilerini gerekirse yeniden al
        if (accumulatedBands == null || accumulatedBands.length != bandCount
            || accumulatedBands[0].length != getFftBinCount()) {
            // Averages are kept across sweeps and are reallocated only when their shape no longer
            // matches, for example 10×256 after the band count became 15. Reallocating restarts
            // the average count.
            accumulatedBands = new double[bandCount][getFftBinCount()];
            scanCount = 0;
        }
        // A fresh zero spectrum means unswept bands show as flat rows while the sweep fills them
        // in.
        spectrumBands = new double[bandCount][getFftBinCount()];
        statusText.setText("Band 1 / " + bandCount + (scanCount > 0 ? " (tarama #" + (scanCount + 1) + ")" : ""));
        bandText.setVisibility(View.GONE);
        // The sweep is request-driven: the first request is band 0 sample 0, which is 1 kHz, and
        // each received sample triggers the next request.
        requestBand(bandFrequency(0, 0));
    }

    private void connectDevice() {
        try {
            // Each precondition failure shows a message and returns without changing the link
            // state. Runtime permission is checked only on API level 31 and later.
            if (deviceAddress == null || deviceAddress.isEmpty()) { showError(getString(StringRes.noDeviceAddress)); return; }
            if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) { showError(getString(StringRes.invalidDeviceAddress)); return; }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                requireContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) !=
                PackageManager.PERMISSION_GRANTED) { showError(getString(StringRes.bluetoothPermission)); return; }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) { showError(getString(StringRes.bluetoothUnavailable)); return; }
            BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
            showError(getString(StringRes.connecting));
            // Pending is set before the connect call, and onConnected or an error callback later
            // moves it to True or False.
            connectionState = ConnectionState.Pending;
            serialService.connect(
                new BluetoothConnectTask(getActivity().getApplicationContext(), device));
        } catch (Exception e) {
            onSerialError(e);
        }
    }

    private void disconnectDevice() {
        connectionState = ConnectionState.False;
        if (serialService != null) serialService.disconnect();
    }

    // FA FA ... FB FB çerçevelerini ayrıştır
    private void parseRxBuffer() {
        // At least four chars are needed for even an empty frame (two start and two end markers).
        // Each pass removes one complete frame; an incomplete frame stays buffered for the next
        // chunk.
        while (rxBuffer.length() >= 4) {
            int startIdx = -1;
            // Searches for the first FA FA pair; the payload starts right after it.
            for (int i = 0; i < rxBuffer.length() - 1; i++) {
                if ((rxBuffer.charAt(i) & 0xFF) == 0xFA &&
                    (rxBuffer.charAt(i + 1) & 0xFF) == 0xFA) {
                    startIdx = i + 2;
                    break;
                }
            }
            if (startIdx == -1) {
                // With no start marker anywhere, more than 512 buffered chars are dropped so the
                // buffer cannot grow without limit.
                if (rxBuffer.length() > 512) rxBuffer.setLength(0);  // overflow koruması
                break;
            }

            int endIdx = -1;
            for (int i = startIdx; i < rxBuffer.length() - 1; i++) {
                if ((rxBuffer.charAt(i) & 0xFF) == 0xFB &&
                    (rxBuffer.charAt(i + 1) & 0xFF) == 0xFB) {
                    endIdx = i;
                    break;
                }
            }
            // A start marker without an end marker means the frame is still arriving, so parsing
            // stops and waits.
            if (endIdx == -1) break;

            // Bytes before the start marker are discarded together with the frame, because the
            // delete removes everything up to and including the FB FB pair.
            String packet = rxBuffer.substring(startIdx, endIdx).trim();
            rxBuffer.delete(0, endIdx + 2);

            try {
                // Payload form is an optional "I:" id, then "F:" frequency, then "A:" amplitude,
                // for example "I:7 F:206 A:312". Each value is the text between its tag and the
                // next tag.
                int idIdx = packet.indexOf("I:");
                int freqIdx = packet.indexOf("F:");
                int ampIdx = packet.indexOf("A:");
                // A frame without F: before A: is skipped; continue moves on to the next frame
                // because this one is already removed from the buffer.
                if (freqIdx < 0 || ampIdx <= freqIdx) continue;
                // The id is read only when it comes before F:; a bad id is ignored and the
                // frequency and amplitude are still used.
                if (idIdx >= 0 && freqIdx > idIdx) {
                    try {
                        int newId = Integer.parseInt(packet.substring(idIdx + 2, freqIdx).trim());
                        if (newId != deviceId) { deviceId = newId; persistDeviceId(deviceId); }
                    } catch (NumberFormatException ignored) {}
                }
                // A non-numeric frequency or amplitude throws, and the outer catch drops that
                // frame only.
                int freq = Integer.parseInt(packet.substring(freqIdx + 2, ampIdx).trim());
                int amp = Integer.parseInt(packet.substring(ampIdx + 2).trim());
                onSampleReceived(freq, amp);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Saves the id globally and per device address in preferences, then sets the action bar title
     * to "Cihaz #<id>", adding the saved device name when one exists.
     */
    private void persistDeviceId(int id) {
        if (getActivity() != null) {
            MainActivity.putStringPref("lastDeviceId", String.valueOf(id), getActivity().getApplicationContext());
            if (deviceAddress != null) {
                MainActivity.putStringPref("deviceId_" + deviceAddress, String.valueOf(id),
                        getActivity().getApplicationContext());
            }
            if (getActivity() instanceof AppCompatActivity) {
                androidx.appcompat.app.ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (ab != null) {
                    // The display name is looked up under "deviceName_<id>"; if that preference is
                    // missing or empty, the title carries no suffix.
                    String rawName = MainActivity.getStringPref(
                            "deviceName_" + id, getActivity().getApplicationContext());
                    String suffix = (rawName != null && !rawName.isEmpty()) ? " — " + rawName : "";
                    ab.setTitle("Cihaz #" + id + suffix);
                }
            }
        }
    }

    private void onSampleReceived(int freq, int amp) {
        // Frames arriving outside a sweep, or after the last band, are ignored.
        if (!scanning || currentBand >= bandCount) return;
        sampleBuffer.add(amp);
        bandSampleCount = sampleBuffer.size();
        // Status shows the frequency of the sample just received: with 100 kHz bands, the 3rd
        // sample of band 1 gives 100+1+2 = 103 kHz.
        int bandFreq = bandFrequency(currentBand, bandSampleCount - 1);
        statusText.setText("Band " + (currentBand + 1) + "/" + bandCount +
            " [" + bandSampleCount + "/100] " + bandFreq + " kHz");

        // A band is complete at 100 samples; exactly the first 100 are copied, which is also the
        // input length that makes computeSpectrum return 256 bins.
        if (bandSampleCount >= 100) {
            double[] samples = new double[100];
            for (int i = 0; i < 100; i++) samples[i] = sampleBuffer.get(i);
            // The raw copy is kept so a later window or scale change can recompute this band.
            rawBands.set(currentBand, samples);

            double[] mag = computeSpectrum(samples);

            spectrumBands[currentBand] = mag;
            renderChart();

            // Moves to the next band and requests its first frequency; after the last band no
            // request is sent and the sweep ends.
            currentBand++;
            bandSampleCount = 0;
            sampleBuffer.clear();

            if (currentBand < bandCount) {
                statusText.setText("Band " + (currentBand + 1) + "/" + bandCount);
                requestBand(bandFrequency(currentBand, 0));
            } else {
                // Averaging: birikimli toplama
                // Running sums per bin across whole scans only, so a stopped scan adds nothing.
                // They are divided by scanCount below.
                for (int b = 0; b < bandCount; b++) {
                    if (accumulatedBands[b] == null)
                        accumulatedBands[b] = new double[spectrumBands[b].length];
                    for (int i = 0; i < spectrumBands[b].length; i++)
                        accumulatedBands[b][i] += spectrumBands[b][i];
                }
                scanCount++;
                // Averaging aktifse ortala ve yeniden çiz
                if (scanCount > 1) {
                    // With more than one sweep the displayed spectrum becomes sum/scanCount: a bin
                    // read as -40 and then -50 dB sums to -90 and shows -45. In dB mode the
                    // average is taken of dB values.
                    for (int b = 0; b < bandCount; b++) {
                        if (accumulatedBands[b] != null) {
                            for (int i = 0; i < accumulatedBands[b].length; i++)
                                spectrumBands[b][i] = accumulatedBands[b][i] / scanCount;
                        }
                    }
                    renderChart();
                }
                // The sweep ends here; the next Start reuses the accumulated sums, so each new
                // full sweep adds to the average.
                scanning = false;
                statusText.setText(scanCount > 1 ? getString(StringRes.scanCompleteAveraged, bandCount, scanCount)
                                                  : getString(StringRes.scanComplete, bandCount));
            }
        } else {
            // Asks for the next sample of the same band, for example sample 5 of band 0 at 6 kHz
            // with 100 kHz bands.
            int nextFreq = bandFrequency(currentBand, bandSampleCount);
            requestBand(nextFreq);
        }
    }

    private void sendCommand(String cmd) {
        // Commands are dropped silently unless connected. A write failure shows the error and
        // disconnects, which stops further commands.
        if (connectionState != ConnectionState.True) return;
        try {
            // getBytes uses the platform default charset; the commands here are plain ASCII text
            // ending in a carriage return.
            byte[] data = cmd.getBytes();
            serialService.write(data);
        } catch (Exception e) {
            showError(getString(StringRes.deviceError, e.getMessage()));
            disconnectDevice();
        }
    }

    /**
     * Command form is "F:<kHz>\r", for example "F:206\r".
     */
    private void requestBand(int startFreq) {
        sendCommand("F:" + startFreq + "\r");
    }

    private void showError(String msg) {
        if (errorText != null) errorText.setText(msg);
    }

    /**
     * Frames that arrive after this are ignored. The partly filled band stays in sampleBuffer
     * until the next start or reset clears it.
     */
    private void stopScan() {
        scanning = false;
        statusText.setText(getString(StringRes.scanStopped));
    }

    private void recomputeBands() {
        // Recomputes from raw samples with the current window and dB/linear setting. The
        // accumulated averages are not recomputed: after a window change averaging still holds
        // values from the previous window, and a scale change restarts it in onScaleToggle.
        for (int b = 0; b < bandCount && b < rawBands.size(); b++) {
            // Bands whose raw samples are all zero are skipped and keep their current row.
            double[] samples = rawBands.get(b);
            boolean hasData = false;
            for (double s : samples) { if (s != 0) { hasData = true; break; } }
            if (hasData) spectrumBands[b] = computeSpectrum(samples);
        }
    }

    private void renderChart() {
        // Serialises the state into JavaScript array literals and calls window.renderFFT; it
        // returns silently before the page is ready.
        if (!chartReady || webView == null) return;
        if (spectrumBands == null) return;

        int maxBin = getFftBinCount();
        String zLabel = dbScale ? "dB" : "Lin";

        StringBuilder zSb = new StringBuilder("[");
        for (int b = 0; b < bandCount; b++) {
            if (b > 0) zSb.append(",");
            zSb.append("[");
            // Rows missing from spectrumBands are sent as zeros, so the payload is always
            // bandCount × 256.
            double[] row = b < spectrumBands.length ? spectrumBands[b] : new double[maxBin];
            for (int f = 0; f < maxBin; f++) {
                if (f > 0) zSb.append(",");
                double val = f < row.length ? row[f] : (dbScale ? -100 : 0);
                // NaN or infinite values become -100 in dB mode or 0 in linear mode, because they
                // cannot be written as JavaScript numbers in this format.
                if (Double.isNaN(val) || Double.isInfinite(val)) val = dbScale ? -100 : 0;
                zSb.append(String.format(Locale.US, "%.2f", val));
            }
            zSb.append("]");
        }
        zSb.append("]");

        StringBuilder bandLabels = new StringBuilder("[");
        for (int b = 0; b < bandCount; b++) {
            if (b > 0) bandLabels.append(",");
            // Band labels are "from-to" kHz strings such as "200-300"; they are the surface's y
            // categories and also the y values of peak markers.
            int baseKhz = b * bandWidthKhz;
            bandLabels.append("'").append(baseKhz).append("-").append(baseKhz + bandWidthKhz).append("'");
        }
        bandLabels.append("]");

        StringBuilder freqLabels = new StringBuilder("[");
        for (int f = 0; f < maxBin; f++) {
            if (f > 0) freqLabels.append(",");
            // X labels are the offset inside a band: bin f of 256 maps to f/256*bandWidthKhz, so
            // bin 128 of a 100 kHz band is 50.0.
            double khzOffset = (double) f / maxBin * bandWidthKhz;
            freqLabels.append(String.format(Locale.US, "%.1f", khzOffset));
        }
        freqLabels.append("]");

        // Peak verisi — sadece peaksEnabled ise göster
        String peakJson = "null";
        if (peaksEnabled) {
            // Peak markers are placed with the in-band offset as x and the band label as y, so
            // they line up with the surface. labels carries the absolute frequency text shown
            // above each marker.
            PeakData peaks = findPeaks();
            if (!peaks.xValues.isEmpty()) {
                StringBuilder px = new StringBuilder("[");
                StringBuilder py = new StringBuilder("[");
                StringBuilder pz = new StringBuilder("[");
                StringBuilder pl = new StringBuilder("[");
                StringBuilder ph = new StringBuilder("[");
                for (int i = 0; i < peaks.xValues.size(); i++) {
                    if (i > 0) { px.append(","); py.append(","); pz.append(","); pl.append(","); ph.append(","); }
                    px.append(String.format(Locale.US, "%.1f", peaks.xValues.get(i)));
                    py.append("'").append(peaks.xLabels.get(i)).append("'");
                    pz.append(String.format(Locale.US, "%.2f", peaks.zValues.get(i)));
                    pl.append("'").append(peaks.yLabels.get(i)).append("'");
                    // Hover text goes inside single-quoted JavaScript strings, so newlines become
                    // <br> and single quotes are escaped.
                    ph.append("'").append(peaks.hoverTexts.get(i)
                            .replace("\n", "<br>")
                            .replace("'", "\\'")).append("'");
                }
                px.append("]");
                py.append("]");
                pz.append("]");
                pl.append("]");
                ph.append("]");
                peakJson = "{x:" + px + ",y:" + py + ",z:" + pz +
                           ",labels:" + pl + ",hoverTexts:" + ph + "}";
            }
        }

        // Arguments follow renderFFT's order: z rows, band labels, frequency labels, peak object
        // or null, zoom, noise floor and the quoted unit label.
        String js = "window.renderFFT(" + zSb + "," + bandLabels + "," + freqLabels + "," + peakJson +
                    "," + String.format(Locale.US, "%.2f", zoomFactor) +
                    "," + String.format(Locale.US, "%.1f", noiseFloorDb) +
                    ",'" + zLabel + "');";
        // renderFFT lays the grid out anew, so a hidden grid is hidden again.
        if (!gridVisible) js += "window.setGridVisible(false);";
        webView.evaluateJavascript(js, null);
    }

    private static class PeakData {
        final java.util.List<Double> xValues = new ArrayList<>();
        final java.util.List<String> xLabels = new ArrayList<>();
        final java.util.List<Double> zValues = new ArrayList<>();
        final java.util.List<String> yLabels = new ArrayList<>();
        final java.util.List<String> hoverTexts = new ArrayList<>();
    }

    /**
     * Finds local maxima per band, keeps those clearly above the band average, ranks them by
     * prominence, and returns at most five, one per band.
     */
    private PeakData findPeaks() {
        PeakData data = new PeakData();
        int fftSize = getFftBinCount();

        java.util.List<double[]> allPeaks = new ArrayList<>();

        for (int b = 0; b < bandCount && b < spectrumBands.length; b++) {
            double[] row = spectrumBands[b];
            if (row == null || row.length < 5) continue;

            // The reference level is the mean of bins above the noise floor; if none are above it,
            // the floor itself is used.
            double avgDb = 0;
            double aboveCount = 0;
            for (double v : row) {
                if (v > noiseFloorDb) { avgDb += v; aboveCount++; }
            }
            avgDb = aboveCount > 0 ? avgDb / aboveCount : noiseFloorDb;

            // Bins closer than 3 to either end are skipped, because the test looks three bins to
            // each side.
            for (int i = 3; i < row.length - 3; i++) {
                if (row[i] <= row[i - 1] || row[i] <= row[i + 1]) continue;
                if (row[i] <= row[i - 2] || row[i] <= row[i + 2]) continue;
                if (row[i] <= row[i - 3] || row[i] <= row[i + 3]) continue;
                if (row[i] <= noiseFloorDb) continue;
                if (row[i] <= avgDb + 3.0) continue;

                // Prominence is the peak minus the higher of the two side minima: a peak of -20
                // with side minima -30 and -26 has prominence 6 and passes the 3.0 threshold.
                double leftMin = Math.min(row[i-1], Math.min(row[i-2], row[i-3]));
                double rightMin = Math.min(row[i+1], Math.min(row[i+2], row[i+3]));
                double prominence = row[i] - Math.max(leftMin, rightMin);

                if (prominence > 3.0) {
                    allPeaks.add(new double[]{b, i, prominence, row[i]});
                }
            }
        }

        // Highest prominence first, so the per-band and total caps below keep the strongest
        // candidates.
        allPeaks.sort((a, c) -> comparePeakPower(a, c));

        int maxTotal = 5;
        int[] bandPeakCount = new int[bandCount];
        int totalPicked = 0;

        for (double[] peak : allPeaks) {
            if (totalPicked >= maxTotal) break;
            int b = (int) peak[0];
            // Only the most prominent peak of each band is kept.
            if (bandPeakCount[b] >= 1) continue;

            int i = (int) peak[1];
            double[] row = spectrumBands[b];
            String bandLabel = (b * bandWidthKhz) + "-" + ((b + 1) * bandWidthKhz);
            // Absolute frequency adds the band base to the in-band offset: bin 64 of band 3 with
            // 100 kHz bands is 300 + 64/256*100 = 325 kHz.
            double khz = (double) b * bandWidthKhz + (double) i / fftSize * bandWidthKhz;
            double khzOffset = (double) i / fftSize * bandWidthKhz;

            data.xValues.add(khzOffset);
            data.xLabels.add(bandLabel);
            data.zValues.add(row[i]);
            data.yLabels.add(String.format(Locale.US, "%.0f kHz", khz));
            data.hoverTexts.add(getString(StringRes.peakDetail, khz, bandLabel, row[i], dbScale ? "dB" : ""));

            bandPeakCount[b]++;
            totalPicked++;
        }

        return data;
    }

    /**
     * Capture is asynchronous: the page renders a PNG and returns it through the bridge's
     * onChartImage, which calls savePdf.
     */
    private void captureChart() {
        if (webView == null) return;
        statusText.setText(getString(StringRes.capturing));
        webView.evaluateJavascript("window.captureChart()", null);
    }

    private void savePdf(String base64Image) {
        // An empty string is what the page sends when image export fails.
        if (base64Image == null || base64Image.isEmpty()) {
            Toast.makeText(requireContext(), getString(StringRes.noChartData), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            byte[] imageBytes = Base64.decode(base64Image, Base64.DEFAULT);
            android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (bmp == null) {
                Toast.makeText(requireContext(), getString(StringRes.imageDecodeFailed), Toast.LENGTH_SHORT).show();
                return;
            }
            int maxW = 1600;
            // Width is capped at 1600 with the aspect kept: a 2000×1100 capture becomes 1600×880.
            // Narrower images are not scaled.
            int pdfW = Math.min(bmp.getWidth(), maxW);
            float ratio = (float) pdfW / bmp.getWidth();
            int pdfH = (int)(bmp.getHeight() * ratio);
            if (pdfW != bmp.getWidth()) {
                android.graphics.Bitmap scaled = android.graphics.Bitmap.createScaledBitmap(bmp, pdfW, pdfH, true);
                bmp.recycle();
                bmp = scaled;
            }
            android.graphics.pdf.PdfDocument doc = new android.graphics.pdf.PdfDocument();
            // The page is 130 points taller than the image, so a header band sits above it; the
            // image is drawn at y = 130.
            android.graphics.pdf.PdfDocument.PageInfo pi = new android.graphics.pdf.PdfDocument.PageInfo.Builder(pdfW, pdfH + 130, 1).create();
            android.graphics.pdf.PdfDocument.Page page = doc.startPage(pi);
            android.graphics.Canvas canvas = page.getCanvas();
            android.graphics.Paint bgP = new android.graphics.Paint();
            bgP.setColor(android.graphics.Color.WHITE);
            canvas.drawRect(0, 0, pi.getPageWidth(), 130, bgP);
            android.graphics.Paint tp = new android.graphics.Paint();
            tp.setColor(android.graphics.Color.BLACK);
            tp.setTextSize(28);
            tp.setAntiAlias(true);
            tp.setFakeBoldText(true);
            canvas.drawText("Power Pulse FFT 3D Spectrum Analyzer", 20, 36, tp);
            tp.setTextSize(18);
            tp.setFakeBoldText(false);
            // Header lines record the band count, width, window, scale, total range
            // (bandCount*bandWidthKhz), bin count and, after two or more sweeps, the averaging
            // count.
            canvas.drawText("Bands: " + bandCount + " | Band Width: " + bandWidthKhz + " kHz | Window: " + windowNames[windowIndex] + " | Scale: " + (dbScale ? "dB" : "Linear"), 20, 62, tp);
            canvas.drawText("Frequency Range: 0 - " + (bandCount * bandWidthKhz) + " kHz | FFT Bins: " + getFftBinCount() + (scanCount > 1 ? " | Averaging: " + scanCount + "x" : ""), 20, 86, tp);
            tp.setColor(android.graphics.Color.GRAY);
            tp.setTextSize(14);
            String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            canvas.drawText(ts, 20, 108, tp);
            canvas.drawBitmap(bmp, 0, 130, null);
            doc.finishPage(page);
            // The PDF is written to the public Downloads folder under a timestamped name, so
            // repeated exports do not overwrite each other.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            String fn = "RalvaBex_FFT3D_" +
                new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".pdf";
            File file = new File(dir, fn);
            // The finally block closes the document and recycles the bitmap even when writing
            // fails; the outer catch then shows the error.
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file)) {
                doc.writeTo(fos);
            } finally {
                doc.close();
                bmp.recycle();
            }
            statusText.setText("PDF → " + fn);
            Toast.makeText(requireContext(), getString(StringRes.pdfSaved, fn), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(requireContext(), getString(StringRes.pdfFailed, e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    private void clearSpectrum() {
        // Clears all spectra, averages and sweep progress for the current settings, keeps the link
        // open, and redraws an empty chart.
        scanning = false;
        spectrumBands = new double[bandCount][getFftBinCount()];
        accumulatedBands = new double[bandCount][getFftBinCount()];
        scanCount = 0;
        rawBands.clear();
        sampleBuffer.clear();
        currentBand = 0;
        bandSampleCount = 0;
        statusText.setText("");
        bandText.setVisibility(View.GONE);
        renderChart();
    }

    private void allocateArrays() {
        // Called after a band count or band width change. It discards every sweep and average,
        // because their shape or frequencies no longer match, and redraws.
        scanning = false;
        currentBand = 0;
        bandSampleCount = 0;
        rawBands.clear();
        sampleBuffer.clear();
        spectrumBands = new double[bandCount][getFftBinCount()];
        accumulatedBands = new double[bandCount][getFftBinCount()];
        scanCount = 0;
        renderChart();
    }

    private void showDeviceList() {
        // The device list receives the same "projeId" and the mode "fft3d", and the back stack
        // entry allows returning to this screen.
        Bundle b = new Bundle();
        b.putString("projeId", projectId);
        b.putString("mode", "fft3d");
        androidx.fragment.app.Fragment f = new DeviceListFragment();
        f.setArguments(b);
        getParentFragmentManager().beginTransaction().replace(IdRes.fragContainerView, f, "Devices")
            .addToBackStack(null).commit();
    }

    // ───────── FFT ─────────

    private double[] computeSpectrum(double[] input) {
        // Returns the single-sided magnitude spectrum of the input, zero-padded to the first power
        // of two of at least 4n. For 100 samples that is 512 points and 256 output bins.
        int n = input.length;
        int fftSize = 1;
        while (fftSize < n * 4) fftSize <<= 1;

        double[] real = new double[fftSize];
        double[] imag = new double[fftSize];

        // The mean is subtracted so a constant offset in the samples does not dominate bin 0.
        double mean = 0;
        for (int i = 0; i < n; i++) mean += input[i];
        mean /= n;

        // Window weights are applied and summed; only the first n entries are filled, and the rest
        // stay zero as padding.
        double windowSum = 0;
        for (int i = 0; i < n; i++) {
            double w = windowCoefficient(i, n);
            windowSum += w;
            real[i] = (input[i] - mean) * w;
            imag[i] = 0;
        }
        // Coherent gain is the mean window weight: Hanning over 100 points sums to 49.5, giving
        // 0.495, and Rectangular gives 1. Values below 0.01 fall back to 1 so the scale below
        // cannot blow up.
        double coherentGain = windowSum / n;
        if (coherentGain < 0.01) coherentGain = 1.0;

        // Bit-reversal reordering for an in-place radix-2 FFT: with 512 points logN is 9, so index
        // 1 swaps with 256. Swapping only when i < j moves each pair once.
        int logN = Integer.numberOfTrailingZeros(fftSize);
        for (int i = 0; i < fftSize; i++) {
            int j = Integer.reverse(i) >>> (32 - logN);
            if (i < j) {
                double tr = real[i]; real[i] = real[j]; real[j] = tr;
                double ti = imag[i]; imag[i] = imag[j]; imag[j] = ti;
            }
        }

        // Iterative butterflies, doubling the block length from 2 up to fftSize; each block
        // combines its halves with twiddle factors e^(-2πi·k/len).
        for (int len = 2; len <= fftSize; len <<= 1) {
            double angle = -2.0 * Math.PI / len;
            double wCosStep = Math.cos(angle), wSinStep = Math.sin(angle);
            for (int i = 0; i < fftSize; i += len) {
                double wCos = 1.0, wSin = 0.0;
                for (int jj = 0; jj < len / 2; jj++) {
                    int i1 = i + jj, i2 = i1 + len / 2;
                    double uR = real[i1], uI = imag[i1];
                    double vR = real[i2] * wCos - imag[i2] * wSin;
                    double vI = real[i2] * wSin + imag[i2] * wCos;
                    real[i1] = uR + vR; imag[i1] = uI + vI;
                    real[i2] = uR - vR; imag[i2] = uI - vI;
                    // The twiddle factor is advanced by complex multiplication with the step angle
                    // instead of calling cos and sin for every k.
                    double newWCos = wCos * wCosStep - wSin * wSinStep;
                    wSin = wCos * wSinStep + wSin * wCosStep; wCos = newWCos;
                }
            }
        }

        int half = fftSize / 2;
        double[] out = new double[half];
        // Dividing by n and the coherent gain, times 2 for the folded negative frequencies,
        // removes the effect of sample count and window from the magnitudes.
        double scale = 2.0 / (n * coherentGain);
        for (int k = 0; k < half; k++) {
            out[k] = Math.sqrt(real[k] * real[k] + imag[k] * imag[k]) * scale;
        }
        // Bin 0 has no negative-frequency twin, so the doubling is undone there.
        out[0] *= 0.5;

        // In dB mode magnitudes are floored at 1e-10 before the logarithm, so an exact zero
        // becomes -200 dB instead of negative infinity.
        if (dbScale) {
            for (int k = 0; k < half; k++) {
                out[k] = 20.0 * Math.log10(Math.max(out[k], 1e-10));
            }
        }
        return out;
    }

    private double windowCoefficient(int i, int n) {
        // x runs from 0 to 2π across the n samples, so each window is symmetric with its centre at
        // the middle sample.
        double x = 2.0 * Math.PI * i / (n - 1);
        // Cases follow windowNames order: Hanning, Hamming, Blackman, Flat Top, Rectangular. Any
        // other index falls back to the Hanning formula.
        switch (windowIndex) {
            case 0: return 0.5 * (1.0 - Math.cos(x));
            case 1: return 0.54 - 0.46 * Math.cos(x);
            case 2: return 0.42 - 0.5 * Math.cos(x) + 0.08 * Math.cos(2 * x);
            case 3: return 0.21557895 - 0.41663158 * Math.cos(x) + 0.277263158 * Math.cos(2 * x) - 0.083578947 * Math.cos(3 * x) + 0.006947368 * Math.cos(4 * x);
            case 4: return 1.0;
            default: return 0.5 * (1.0 - Math.cos(x));
        }
    }

    @Override
    public void onSerialData(byte[] data) {
        // A single array is wrapped in a deque so single and batched deliveries share
        // appendReceived.
        ArrayDeque<byte[]> chunks = new ArrayDeque<>();
        chunks.add(data);
        appendReceived(chunks);
    }

    @Override
    public void onSerialChunks(ArrayDeque<byte[]> chunks) {
        // Batched deliveries from the service take the same parsing path.
        appendReceived(chunks);
    }

    @Override
    public void onSerialError(Exception e) {
        // Serial errors show the message and drop the link, so later sendCommand calls do nothing.
        showError(getString(StringRes.serialError, e.getMessage()));
        disconnectDevice();
    }

    @Override
    public void onConnectError(Exception e) {
        // A failed connect resets the state from Pending to False through disconnectDevice.
        showError(getString(StringRes.deviceError, e.getMessage()));
        disconnectDevice();
    }

    private void appendReceived(ArrayDeque<byte[]> chunks) {
        // Each byte is masked to 0..255 before becoming a char, so frame markers 0xFA and 0xFB
        // compare correctly in parseRxBuffer.
        for (byte[] data : chunks) {
            // her baytı tek bir karakter olarak tampona ekle
            for (int i = 0; i < data.length; i++)
                rxBuffer.append((char)(data[i] & 0xFF));
        }
        // Parsing runs after the whole batch is appended, so a frame split across chunks is still
        // found.
        parseRxBuffer();
    }

    @Override
    public void onConnected() {
        // State must become True before the two commands below, because sendCommand drops anything
        // sent while the state is not True.
        showError(getString(StringRes.connected));
        connectionState = ConnectionState.True;
        sendCommand("G\r");
        sendCommand("I?\r");
    }

    @Override
    public void onDestroyView() {
        // Stopping the sweep and dropping the link keep later frames and errors from reaching
        // widgets that no longer exist.
        scanning = false;
        disconnectDevice();
        super.onDestroyView();
    }
}
