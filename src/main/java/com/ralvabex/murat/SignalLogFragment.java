/*
 * Shows live and stored RF signal samples from a Bluetooth serial device, and exports them.
 * Incoming bytes from SerialService arrive through the SerialListener callbacks and are buffered
 * in receiveText. They are cut into marker-delimited frames and parsed into a frequency and RSSI
 * pair, which onSignalSample shows on the scan card and, while recording, writes to SignalStore.
 * The chart is a Plotly page in a WebView: refreshChart pulls bucketed data from the store for the
 * chosen time range and frequency, passes it to JavaScript, and the page hands a PNG back through
 * a JavaScript bridge for the PDF export. Commands go out only after onConnected sets the state to
 * True, and the automatic connect runs once, when the service is bound and the fragment is
 * resumed.
 */
package com.ralvabex.murat;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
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

/**
 * Acts as both the service connection and the serial listener, so the same instance is bound to
 * SerialService and attached to it for data callbacks.
 */
public class SignalLogFragment extends Fragment implements ServiceConnection, SerialListener {

    /**
     * Range codes 0 to 4 are also positions in the button array of updateRangeButtons and in the
     * range names of savePdfFromImage, so their order must stay the same in all three places.
     */
    private static final int RANGE_HOUR  = 0;
    private static final int RANGE_DAY   = 1;
    private static final int RANGE_WEEK  = 2;
    private static final int RANGE_MONTH = 3;
    private static final int RANGE_YEAR  = 4;

    /**
     * sendCommand writes only in True; Pending covers the time between starting the connect task
     * and the onConnected callback.
     */
    private enum ConnectionState { False, Pending, True }

    private TextView  statusText, messageText, statsText, selectedFreqText, countText;
    private WebView   chartView;
    private View      scanPanel, leftPanel, bottomPanel, rightPanel, footerPanel;
    private TextView  scanRangeText, rssiText;
    private EditText  frequencyInput;
    private Button    scanButton, stopButton, pdfButton, clearButton;
    private Button    hourRangeButton, dayRangeButton, weekRangeButton,
                      monthRangeButton, yearRangeButton;
    private Button    sweepButton;
    private Spinner   freqSpinner;

    private SerialService serialService;
    private SignalStore   signalStore;

    private ConnectionState connectionState =
            ConnectionState.False;
    /**
     * Cleared by whichever of onResume and onServiceConnected first finds the service bound and
     * the fragment resumed, so the automatic connect runs at most once per fragment instance.
     */
    private boolean autoConnectPending = true;
    private String  deviceAddress;
    private String  projectId;
    /**
     * Stays -1 until a frame carries a readable I: field; each stored sample is tagged with the
     * latest value.
     */
    private int     deviceIndex = -1;

    /**
     * Set when the chart page finishes loading; refreshChart does nothing before that, because the
     * page's JavaScript functions would not exist yet.
     */
    private boolean chartReady    = false;
    private int     currentRange  = RANGE_HOUR;
    /**
     * While true, each parsed sample is stored and counted toward the next chart refresh.
     */
    private boolean recording     = false;

    // Gerçek zamanlı tarama için
    private boolean scanning        = false;
    /**
     * Frequency in kHz last sent with an F: command; it is sent again after each stored sample
     * while scanning.
     */
    private int     scanFrequency   = 0;
    /**
     * Any positive value filters the chart and the log table to that one frequency.
     */
    private int     selectedFreq    = 0; // 0 = tümü

    /**
     * Holds raw received bytes, one char per byte in the range 0 to 255, until parseFrames
     * consumes complete frames.
     */
    private StringBuilder receiveText = new StringBuilder(512);
    /**
     * Counts samples stored since the last chart refresh; reaching 10 triggers a refresh and
     * resets it.
     */
    private int pendingPointCount = 0;

    // ── Bağlantı ──────────────────────────────────

    private void connectDevice() {
        // Each guard reports through the status line and returns without changing connectionState,
        // so a failed check leaves the fragment disconnected. Any exception from the device lookup
        // or the connect call goes to onSerialError, which also disconnects.
        try {
            if (deviceAddress == null
                    || deviceAddress.isEmpty()) {
                showStatus(getString(StringRes.cihaz_adresi_bos));
                return;
            }
            if (!BluetoothAdapter
                    .checkBluetoothAddress(deviceAddress)) {
                showStatus(getString(StringRes.gecersiz_bt_adresi));
                return;
            }
            // The runtime BLUETOOTH_CONNECT check applies only from API 31 (Android 12) onward;
            // older versions have no such runtime permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && requireContext().checkSelfPermission(
                    Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                showStatus(getString(StringRes.bt_izni_gerekiyor));
                return;
            }
            BluetoothAdapter adapter =
                    BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                showStatus(getString(StringRes.bt_desteklenmiyor));
                return;
            }
            BluetoothDevice device =
                    adapter.getRemoteDevice(deviceAddress);
            showStatus(getString(StringRes.baglanti_kuruluyor));
            // connectionState stays Pending until onConnected sets it to True or an error callback
            // sets it to False through disconnect.
            connectionState = ConnectionState.Pending;
            BluetoothConnectTask task =
                    new BluetoothConnectTask(
                            getActivity()
                                    .getApplicationContext(),
                            device);
            // serialService is used without a null check, because connectDevice is scheduled only
            // from onResume and onServiceConnected, each after the service reference is set.
            serialService.connect(task);
        } catch (Exception e) {
            onSerialError(e);
        }
    }

    /**
     * Sets the state first, so sendCommand refuses new commands even when no service is bound.
     */
    private void disconnect() {
        connectionState = ConnectionState.False;
        if (serialService != null)
            serialService.disconnect();
    }

    /**
     * Silently drops the command unless connectionState is True; a write failure shows the message
     * and disconnects. getBytes uses the platform default charset, which for these ASCII commands
     * gives one byte per character.
     */
    private void sendCommand(String cmd) {
        if (connectionState != ConnectionState.True)
            return;
        try {
            serialService.write(
                    cmd.getBytes());
        } catch (Exception e) {
            showStatus(getString(StringRes.gonderim_hatasi,
                    e.getMessage()));
            disconnect();
        }
    }

    /**
     * Both serial callbacks funnel here. Bytes from all chunks are appended in arrival order, then
     * parseFrames runs once over the whole buffer.
     */
    private void appendReceived(ArrayDeque<byte[]> msgs) {
        for (byte[] data : msgs) {
            for (byte b : data) {
                // Binary data - doğrudan buffer'a ekle
                receiveText.append(
                        (char)(b & 0xFF));
            }
        }
        parseFrames();
    }

    /**
     * Loops while at least four chars remain, the size of the two markers of an empty frame. A
     * frame with a start but no end yet is left in the buffer for the next call, and any bytes
     * before a start marker are discarded together with the frame.
     */
    private void parseFrames() {
        while (receiveText.length() >= 4) {
            // Başlangıç: 0xFA 0xFA
            int start = indexOf("\u00fa\u00fa", 0);
            if (start == -1) {
                // With no start marker, the buffer is kept, since a marker may be split across
                // chunks, until it grows past 512 chars and is emptied at once.
                if (receiveText.length() > 512)
                    receiveText.setLength(0);
                return;
            }
            // Skips the two start-marker chars so the frame content begins right after them.
            start += 2;
            // Bitiş: 0xFB 0xFB
            int end = indexOf("\u00fb\u00fb", start);
            // Returning leaves the partial frame intact; a later chunk may complete it.
            if (end == -1) return;

            String frame = receiveText
                    .substring(start, end).trim();
            // The frame is removed before parsing, so a malformed frame is dropped rather than
            // retried and the loop moves on to any further frames.
            receiveText.delete(0, end + 2);

            try {
                // For the payload I:2 F:7000 A:123, ii is 0, fi is 4 and ai is 11; the id parses
                // as 2, sf is 7000 and sa is 123. A missing F:, or A: placed at or before F:,
                // skips the frame.
                int ii = frame.indexOf("I:");
                int fi = frame.indexOf("F:");
                int ai = frame.indexOf("A:");
                if (fi < 0 || ai <= fi) continue;
                // The I: field is optional and is read only when it comes before F:. A bad id
                // leaves deviceIndex unchanged, and the sample is still handled.
                if (ii >= 0 && fi > ii) {
                    try {
                        int id = Integer.parseInt(
                                frame.substring(ii+2,fi).trim());
                        if (id != deviceIndex)
                            deviceIndex = id;
                    } catch (NumberFormatException ignored) {}
                }
                String sf = frame.substring(fi+2, ai).trim();
                String sa = frame.substring(ai+2).trim();
                // A non-numeric frequency or RSSI throws, and the outer catch skips only this
                // sample.
                onSignalSample(
                        Integer.parseInt(sf), Integer.parseInt(sa));
            } catch (Exception e) {
                // parse hatası
            }
        }
    }

    // İki karakterlik işaretin ilk konumunu döndürür, yoksa -1
    private int indexOf(String seq, int from) {
        // Stops one short of the end so charAt(i+1) stays in range; returns the index of the
        // marker's first char.
        for (int i = from;
             i < receiveText.length()-1; i++) {
            if (receiveText.charAt(i)    == seq.charAt(0)
                    && receiveText.charAt(i+1)
                    == seq.charAt(1))
                return i;
        }
        return -1;
    }

    /**
     * Handles one parsed sample. The live RSSI card updates while scanning. Storage, chart refresh
     * and the repeat request happen only while recording is on.
     */
    private void onSignalSample(int freq, int rssi) {
        // Gerçek zamanlı kart güncelle
        if (scanning) {
            rssiText.setText(String.valueOf(rssi));
            // Three colour bands: above 150, above 100 up to 150, and 100 or below. For example,
            // an RSSI of 120 gets the middle colour.
            int color = rssi > 150 ? 0xFF00E5A0 :
                    rssi > 100 ? 0xFFFFB547 :
                            0xFFFF4D6A;
            rssiText.setTextColor(color);
        }

        // Kayıt aktifse veritabanına kaydet
        if (recording) {
            // Values below 1 are clamped to 1 so log10 stays finite: RSSI 100 gives 20 × 2 = 40.0
            // dB, and RSSI 0 gives 0.0 dB.
            double dB = 20.0 *
                    Math.log10(Math.max(rssi, 1));
            // The stored row holds the raw RSSI, its dB value and the current device index.
            signalStore.insert(freq, rssi, dB, deviceIndex);
            pendingPointCount++;

            // While scanning, the live card already shows the value, so the message line keeps the
            // scan target that startScan wrote.
            if (!scanning) {
                messageText.setText(String.format(
                        Locale.US,
                        "\u23fa %d kHz = %d (RSSI)",
                        freq, rssi));
            }

            // Her 10 noktada grafiği güncelle
            if (pendingPointCount >= 10) {
                // Samples still under ten when recording stops are shown by the refresh in
                // toggleRecording.
                pendingPointCount = 0;
                refreshChart();
                updateCountText();
            }

            // Tarama aktifse aynı frekansı tekrar iste
            if (scanning) {
                // Requests repeat only when a sample is stored, so a scan without recording sends
                // just the single request from startScan.
                sendCommand("F:" + scanFrequency + "\r");
            }
        }
    }

    // ── Grafik ────────────────────────────────────

    private void refreshChart() {
        // Returns early until the page has loaded; the onPageFinished handler calls this again
        // once it has.
        if (!chartReady || chartView == null) return;

        long now       = System.currentTimeMillis();
        long startTime;
        long intervalMs;
        String timeFormat;
        String rangeLabel;

        SimpleDateFormat dtSdf =
                new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm", Locale.getDefault());

        // Each range pairs a window with a bucket width. The hour window holds 60 one-minute
        // intervals, the day 96 of 15 minutes, the week 168 of one hour, the month 120 of six
        // hours and the year 365 of one day. The long literal in each product keeps the
        // multiplication in long, so the year span of 31,536,000,000 ms does not overflow int.
        switch (currentRange) {
            case RANGE_HOUR:
                startTime  = now - 60L*60*1000;
                intervalMs = 60L*1000;
                timeFormat = "HH:mm";
                rangeLabel = getString(StringRes.son_1_saat);
                break;
            case RANGE_DAY:
                startTime  = now - 24L*60*60*1000;
                intervalMs = 15L*60*1000;
                timeFormat = "HH:mm";
                rangeLabel = getString(StringRes.son_24_saat);
                break;
            case RANGE_WEEK:
                startTime  = now - 7L*24*60*60*1000;
                intervalMs = 60L*60*1000;
                timeFormat = "dd/MM HH:mm";
                rangeLabel = getString(StringRes.son_7_gun);
                break;
            case RANGE_MONTH:
                startTime  = now - 30L*24*60*60*1000;
                intervalMs = 6L*60*60*1000;
                timeFormat = "dd/MM";
                rangeLabel = getString(StringRes.son_30_gun);
                break;
            case RANGE_YEAR:
                startTime  = now - 365L*24*60*60*1000;
                intervalMs = 24L*60*60*1000;
                timeFormat = "dd/MM/yy";
                rangeLabel = getString(StringRes.son_1_yil);
                break;
            // Not reached through setRange, which receives only the five constants, but it keeps
            // every local definitely assigned.
            default:
                startTime  = now - 60L*60*1000;
                intervalMs = 60L*1000;
                timeFormat = "HH:mm";
                rangeLabel = getString(StringRes.varsayilan_aralik);
                break;
        }

        // Başlık
        String freqLabel = selectedFreq > 0
                ? selectedFreq + " kHz"
                : getString(StringRes.tum_frekanslar);
        // Quotes in the title are escaped below, because the title is embedded in a single-quoted
        // JavaScript string.
        String title = rangeLabel + "  " +
                freqLabel + "  -  " +
                dtSdf.format(new Date(startTime));

        // Passes selectedFreq, with 0 for the all-frequencies choice, and the window from
        // startTime to now split into intervalMs steps.
        List<SignalStore.SignalSample> samples =
                signalStore.getBuckets(selectedFreq, startTime, now, intervalMs);

        if (samples.isEmpty()) {
            // The message goes inside a single-quoted JavaScript literal passed to showEmpty, so
            // its single quotes are escaped.
            chartView.evaluateJavascript(
                    "window.showEmpty('" +
                            getString(StringRes.veri_yok)
                                    .replace("'", "\\'") + "')",
                    null);
            if (statsText != null)
                statsText.setText(
                        getString(StringRes.istatistik_yok));
            return;
        }

        SimpleDateFormat xSdf =
                new SimpleDateFormat(
                        timeFormat, Locale.getDefault());
        // Four parallel JavaScript array literals are built by hand: labels, averages, minimums
        // and maximums, aligned by index with their bucket. Numbers use Locale.US so that a
        // decimal comma in some locales cannot break the array syntax.
        StringBuilder tJ = new StringBuilder("[");
        StringBuilder vJ = new StringBuilder("[");
        StringBuilder mJ = new StringBuilder("[");
        StringBuilder xJ = new StringBuilder("[");

        double totalAvg   = 0;
        // Start at the extremes so the first bucket sets both; samples is non-empty here, so
        // neither start value survives.
        double globalMin  = Double.MAX_VALUE;
        double globalMax  = -Double.MAX_VALUE;
        int    totalCount = 0;

        for (int i = 0; i < samples.size(); i++) {
            SignalStore.SignalSample s =
                    samples.get(i);
            if (i > 0) {
                tJ.append(','); vJ.append(',');
                mJ.append(','); xJ.append(',');
            }
            // Labels are quoted strings in the range's pattern, for example HH:mm for the hour and
            // day ranges.
            tJ.append("'")
                    .append(xSdf.format(new Date(s.time)))
                    .append("'");
            vJ.append(String.format(
                    Locale.US, "%.1f", s.avg));
            mJ.append(String.format(
                    Locale.US, "%.1f", s.min));
            xJ.append(String.format(
                    Locale.US, "%.1f", s.max));
            // The overall average is weighted by each bucket's count: buckets with averages 100
            // over 3 samples and 40 over 1 give (300 + 40) / 4 = 85.0, not the plain mean of 70.
            totalAvg   += s.avg * s.count;
            totalCount += s.count;
            if (s.min < globalMin) globalMin = s.min;
            if (s.max > globalMax) globalMax = s.max;
        }
        tJ.append(']'); vJ.append(']');
        mJ.append(']'); xJ.append(']');

        // Avoids division by zero if every bucket reports a count of zero.
        double avgOverall = totalCount > 0
                ? totalAvg / totalCount : 0;

        if (statsText != null) {
            statsText.setText(String.format(
                    Locale.US,
                    getString(StringRes.log_stats_format),
                    totalCount,
                    String.format("%.1f", avgOverall),
                    String.format("%.1f", globalMin),
                    String.format("%.1f", globalMax)));
        }

        String yLabel = "Signal Strength [RSSI]";
        // The argument order matches window.renderLog(timeLabels, avgData, minData, maxData,
        // title, yLabel) in buildChartHtml.
        String js = "window.renderLog(" +
                tJ + "," + vJ + "," +
                mJ + "," + xJ + "," +
                "'" + title.replace("'","\\'") + "'," +
                "'" + yLabel + "'" +
                ");";
        chartView.evaluateJavascript(js, null);
    }

    // ── Frekans filtresi ──────────────────────────

    private void setupFrequencySpinner() {
        // Also called again after a recording stops and after clearing, so the list follows
        // whatever frequencies the store holds at that time.
        if (freqSpinner == null) return;
        // Position 0 is always the all-frequencies label; position n shows the store's frequency
        // at list index n minus one, which onItemSelected relies on.
        List<Integer> freqs = signalStore.getFrequencies();
        List<String>  labels = new ArrayList<>();
        labels.add(getString(StringRes.tum_frekanslar));
        for (int f : freqs)
            labels.add(f + " kHz");

        // An anonymous subclass restyles both the closed spinner and its dropdown rows; the
        // padding values are in pixels.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(requireContext(),
                        android.R.layout.simple_spinner_item,
                        labels) {
                    @Override
                    public View getDropDownView(
                            int pos, View cv, ViewGroup p) {
                        TextView tv =
                                (TextView) super.getDropDownView(
                                        pos, cv, p);
                        tv.setTextColor(0xFFF0F4FF);
                        tv.setBackgroundColor(0xFF1A2038);
                        tv.setPadding(24, 16, 24, 16);
                        return tv;
                    }
                    @Override
                    public View getView(
                            int pos, View cv, ViewGroup p) {
                        TextView tv =
                                (TextView) super.getView(
                                        pos, cv, p);
                        tv.setTextColor(0xFFF0F4FF);
                        tv.setTextSize(11f);
                        return tv;
                    }
                };
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        freqSpinner.setAdapter(adapter);

        freqSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent, View view,
                            int position, long id) {
                        // Position 0 always means all frequencies, stored as 0.
                        if (position == 0) {
                            selectedFreq = 0;
                        } else {
                            // Re-reads the frequency list at selection time; if it has shrunk so
                            // that idx is out of range, selectedFreq keeps its previous value.
                            List<Integer> fl =
                                    signalStore.getFrequencies();
                            int idx = position - 1;
                            if (idx < fl.size())
                                selectedFreq = fl.get(idx);
                        }
                        if (selectedFreqText != null)
                            selectedFreqText.setText(
                                    selectedFreq == 0
                                            ? getString(StringRes.tum_frekanslar)
                                            : selectedFreq + " kHz");
                        // Every selection, including the all-frequencies entry, redraws the chart
                        // with the new filter.
                        refreshChart();
                    }
                    @Override
                    public void onNothingSelected(
                            AdapterView<?> parent) {}
                });
    }

    // ── Grafik kurulumu ve log tablosu ────────────

    private void setupChart() {
        android.webkit.WebSettings ws =
                chartView.getSettings();
        // JavaScript must be on for the page's Plotly code and for evaluateJavascript calls to
        // reach renderLog, showEmpty and captureChart.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        ws.setSupportZoom(false);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        chartView.setBackgroundColor(
                android.graphics.Color.TRANSPARENT);
        chartView.setLayerType(
                View.LAYER_TYPE_HARDWARE, null);
        // The bridge name Android is what the page script calls as Android.onChartImage; renaming
        // either side breaks the PDF export.
        chartView.addJavascriptInterface(
                new ChartBridge(), "Android");
        chartView.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public void onPageFinished(
                            WebView view, String url) {
                        // Marks the page ready and draws the first chart, since any refreshChart
                        // call before this returned early.
                        chartReady = true;
                        refreshChart();
                    }
                });
        // The asset base URL lets the page's script tag load plotly.min.js from the app's assets
        // folder.
        chartView.loadDataWithBaseURL(
                "file:///android_asset/",
                buildChartHtml(), "text/html",
                "UTF-8", null);
    }

    private void showLogTable() {
        // total counts the whole store, while the table shows only entries matching the frequency
        // filter, so a note is added whenever fewer rows are shown than are stored.
        int total = signalStore.getCount();
        if (total == 0) {
            Toast.makeText(
                    requireContext(),
                    getString(StringRes.log_bos),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Son bir yıldan en fazla 500 kayıt göster
        long now = System.currentTimeMillis();
        List<SignalStore.LogEntry> entries =
                signalStore.getEntries(
                        selectedFreq,
                        now - 365L*24*60*60*1000,
                        now, 500);

        SimpleDateFormat sdf =
                new SimpleDateFormat(
                        "dd/MM/yy HH:mm:ss",
                        Locale.getDefault());

        StringBuilder html = new StringBuilder();
        html.append("<html><head><style>");
        html.append("body{background:#0D1117;");
        html.append("color:#F0F4FF;");
        html.append("font-family:monospace;");
        html.append("font-size:12px;margin:0;padding:8px;}");
        html.append("table{width:100%;");
        html.append("border-collapse:collapse;}");
        html.append("th{background:#1A2240;");
        html.append("color:#4F8CFF;");
        html.append("padding:6px 4px;");
        html.append("text-align:left;");
        html.append("font-size:11px;");
        html.append("position:sticky;top:0;}");
        html.append("td{padding:4px;");
        html.append("border-bottom:1px solid #1A2240;");
        html.append("font-size:11px;}");
        html.append("tr:nth-child(even)");
        html.append("{background:#111627;}");
        html.append(".freq{color:#FFD600;}");
        html.append(".rssi{color:#00E5A0;}");
        html.append(".db{color:#4F8CFF;}");
        html.append(".time{color:#8B95B8;}");
        html.append("</style></head><body>");

        // Başlık - kayıt sayısı bilgisi
        html.append("<div style='color:#5A6480;");
        html.append("margin-bottom:8px;'>");
        html.append(getString(
                StringRes.log_kayit_sayisi, total));
        if (entries.size() < total)
            html.append(getString(
                    StringRes.log_gosterilen,
                    entries.size()));
        if (selectedFreq > 0)
            html.append(getString(
                    StringRes.log_filtre, selectedFreq));
        html.append("</div>");

        html.append("<table>");
        html.append("<tr>");
        html.append("<th>" + getString(StringRes.log_zaman) + "</th>");
        html.append("<th>" + getString(StringRes.log_frekans) + "</th>");
        html.append("<th>RSSI</th>");
        html.append("<th>dB</th>");
        html.append("</tr>");

        // dB is shown here with one decimal, but with two in the CSV export.
        for (SignalStore.LogEntry e : entries) {
            html.append("<tr>");
            html.append("<td class='time'>")
                    .append(sdf.format(
                            new Date(e.timestamp)))
                    .append("</td>");
            html.append("<td class='freq'>")
                    .append(e.frequency)
                    .append(" kHz</td>");
            html.append("<td class='rssi'>")
                    .append(e.rssi)
                    .append("</td>");
            html.append("<td class='db'>")
                    .append(String.format(Locale.US,
                            "%.1f", e.db))
                    .append("</td>");
            html.append("</tr>");
        }

        html.append("</table></body></html>");

        // WebView ile göster
        android.webkit.WebView wv =
                new android.webkit.WebView(requireContext());
        // A separate WebView with JavaScript off renders the static table, using a null base URL.
        wv.getSettings().setJavaScriptEnabled(false);
        wv.setBackgroundColor(
                android.graphics.Color.parseColor(
                        "#0D1117"));
        wv.loadDataWithBaseURL(null,
                html.toString(),
                "text/html", "UTF-8", null);

        // The positive button exports every stored entry through exportCsv, not only the rows
        // shown in the table.
        new android.app.AlertDialog.Builder(
                requireContext())
                .setTitle(getString(
                        StringRes.log_baslik, total))
                .setView(wv)
                .setPositiveButton(
                        getString(StringRes.csv_export),
                        (d, w) -> exportCsv())
                .setNegativeButton(
                        getString(StringRes.kapat), null)
                .show();
    }

    // ── Dışa aktarma ve silme ─────────────────────

    private void exportCsv() {
        // Exports the whole store, regardless of time range, frequency filter or the 500-row table
        // limit.
        List<SignalStore.LogEntry> entries =
                signalStore.getAllEntries();
        if (entries.isEmpty()) {
            Toast.makeText(requireContext(),
                    getString(StringRes.csv_bos),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            SimpleDateFormat sdf =
                    new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss",
                            Locale.getDefault());

            StringBuilder csv = new StringBuilder();
            csv.append(getString(StringRes.csv_header))
                    .append("\n");

            // Each line holds time, frequency, RSSI, dB with two decimals, and device index. The
            // dB value uses Locale.US so its decimal separator is a point and cannot split a
            // field.
            for (SignalStore.LogEntry e : entries) {
                csv.append(sdf.format(
                        new Date(e.timestamp)))
                        .append(',')
                        .append(e.frequency)
                        .append(',')
                        .append(e.rssi)
                        .append(',')
                        .append(String.format(
                                Locale.US, "%.2f", e.db))
                        .append(',')
                        .append(e.deviceIndex)
                        .append('\n');
            }

            // Writes directly into the shared Downloads folder; any failure, including failing to
            // open the file, lands in the catch and is shown as a toast.
            java.io.File dir =
                    android.os.Environment
                            .getExternalStoragePublicDirectory(
                                    android.os.Environment
                                            .DIRECTORY_DOWNLOADS);

            String timestamp =
                    new SimpleDateFormat(
                            "yyyyMMdd_HHmmss",
                            Locale.getDefault())
                            .format(new Date());
            // Second-resolution timestamps in the name, e.g.
            // RalvaBex_SignalLog_20240501_130500.csv; two exports within the same second target
            // the same name.
            String filename = "RalvaBex_SignalLog_" +
                    timestamp + ".csv";
            java.io.File file =
                    new java.io.File(dir, filename);

            // try-with-resources closes the stream even if the write throws; the text is encoded
            // as UTF-8 explicitly.
            try (java.io.FileOutputStream fos =
                    new java.io.FileOutputStream(file)) {
                fos.write(csv.toString().getBytes("UTF-8"));
            }

            messageText.setText(
                    "CSV \u2192 " + filename);
            Toast.makeText(requireContext(),
                    getString(StringRes.csv_kaydedildi,
                            filename, entries.size()),
                    Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            Toast.makeText(requireContext(),
                    getString(StringRes.csv_hata,
                            e.getMessage()),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clearing runs only from the dialog's positive button. Afterwards the count, the spinner list
     * and the chart are rebuilt, so none of them shows data from before the clear.
     */
    private void confirmClear() {
        new android.app.AlertDialog.Builder(
                requireContext())
                .setTitle(getString(StringRes.log_sil_baslik))
                .setMessage(getString(StringRes.log_sil_mesaj))
                .setPositiveButton(getString(StringRes.sil),
                        (d, w) -> {
                            signalStore.clear();
                            updateCountText();
                            setupFrequencySpinner();
                            refreshChart();
                            Toast.makeText(
                                    requireContext(),
                                    getString(StringRes.log_silindi),
                                    Toast.LENGTH_SHORT).show();
                        })
                .setNegativeButton(
                        getString(StringRes.iptal), null)
                .show();
    }

    // ── Yaşam döngüsü ─────────────────────────────

    @Override
    public void onDetach() {
        try {
            // unbindService throws when the service is not bound; that failure is ignored.
            getActivity().unbindService(this);
        } catch (Exception ignored) { }
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Connects here only if the service bound before the fragment resumed; otherwise
        // onServiceConnected does it.
        if (autoConnectPending && serialService != null) {
            autoConnectPending = false;
            getActivity().runOnUiThread(
                    this::connectDevice);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // With the service already bound, the fragment re-attaches as listener; otherwise it
        // starts the service, so the service keeps running apart from the binding made in
        // onAttach.
        if (serialService != null)
            serialService.attach(this);
        else
            getActivity().startService(
                    new Intent(getActivity(), SerialService.class));
    }

    @Override
    public void onStop() {
        // Detaching is skipped while the activity changes configuration, so the listener stays
        // attached through that change.
        if (serialService != null
                && !getActivity().isChangingConfigurations())
            serialService.detach();
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // BIND_AUTO_CREATE creates the service if needed; serialService is set later,
        // asynchronously, in onServiceConnected.
        getActivity().bindService(
                new Intent(getActivity(), SerialService.class),
                this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onConfigurationChanged(
            Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the side-panel visibility reacts to the change here; no views are inflated again.
        applyOrientation(
                newConfig.orientation);
    }

    @Override
    public void onServiceConnected(
            ComponentName name, IBinder service) {
        // The cast expects the local binder returned by SerialService.
        serialService =
                ((SerialService.LocalBinder) service)
                        .getService();
        serialService.attach(this);
        // Connects right away only when isResumed() holds; otherwise the connection waits for onResume.
        if (autoConnectPending && isResumed()) {
            autoConnectPending = false;
            getActivity().runOnUiThread(
                    this::connectDevice);
        }
    }

    @Override
    public void onServiceDisconnected(
            ComponentName name) {
        // Clearing the reference makes onStart start the service again, and lets disconnect and
        // onStop skip it through their null checks.
        serialService = null;
    }

    @Override
    public void onSerialData(byte[] data) {
        // Wraps the single array so that both delivery paths share appendReceived.
        ArrayDeque<byte[]> q = new ArrayDeque<>();
        q.add(data);
        appendReceived(q);
    }

    @Override
    public void onSerialChunks(
            ArrayDeque<byte[]> chunks) {
        appendReceived(chunks);
    }

    @Override
    public void onConnectError(Exception e) {
        // Both error callbacks show the message on the status line and drop the state to False
        // through disconnect.
        showStatus(getString(StringRes.gonderim_hatasi,
                e.getMessage()));
        disconnect();
    }

    @Override
    public void onSerialError(Exception e) {
        showStatus(getString(StringRes.baglanti_hatasi,
                e.getMessage()));
        disconnect();
    }

    @Override
    public void onConnected() {
        showStatus(getString(StringRes.bt_baglandi));
        // The state must be True before the two commands go out, because sendCommand drops
        // anything sent in any other state.
        connectionState = ConnectionState.True;
        sendCommand("G\r");
        sendCommand("I?\r");
    }

    @Override
    public void onCreateOptionsMenu(
            Menu menu,
            MenuInflater inflater) {
        inflater.inflate(MenuRes.signal_log_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(
            MenuItem item) {
        int id = item.getItemId();
        if (id == IdRes.action_logs_device) {
            disconnect();
            showDeviceList();
            return true;
        } else if (id == IdRes.action_show_logs) {
            showLogTable();
            return true;
        } else if (id == IdRes.action_export_csv) {
            exportCsv();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The address comes from the saved preference, is overridden by the device argument when
        // arguments exist, and falls back to the preference again when that argument is missing or
        // empty.
        deviceAddress = MainActivity.getStringPref(
                "deviceAddress", requireContext());
        if (getArguments() != null) {
            deviceAddress = getArguments().getString("device");
            projectId     = getArguments().getString("projeId");
        }
        if (deviceAddress == null
                || deviceAddress.isEmpty()) {
            deviceAddress = MainActivity.getStringPref(
                    "deviceAddress", requireContext());
        }
        signalStore = new SignalStore(requireContext());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(
                LayoutRes.fragment_signal_log,
                container, false);

        statusText = view.findViewById(IdRes.statusText);
        messageText = view.findViewById(
                IdRes.messageText);
        statsText = view.findViewById(IdRes.statsText);
        selectedFreqText = view.findViewById(
                IdRes.selectedFreqText);
        countText =
                view.findViewById(IdRes.countText);
        chartView =
                view.findViewById(IdRes.chartView);

        scanPanel =
                view.findViewById(IdRes.scanPanel);
        leftPanel =
                view.findViewById(IdRes.leftPanel);
        bottomPanel =
                view.findViewById(IdRes.bottomPanel);
        rightPanel =
                view.findViewById(IdRes.rightPanel);
        footerPanel =
                view.findViewById(IdRes.footerPanel);

        scanRangeText =
                view.findViewById(IdRes.scanRangeText);
        rssiText =
                view.findViewById(IdRes.rssiText);

        frequencyInput =
                view.findViewById(IdRes.frequencyInput);
        scanButton =
                view.findViewById(IdRes.scanButton);
        sweepButton =
                view.findViewById(IdRes.sweepButton);
        pdfButton =
                view.findViewById(IdRes.pdfButton);
        clearButton =
                view.findViewById(IdRes.clearButton);
        stopButton =
                view.findViewById(IdRes.stopButton);

        freqSpinner =
                view.findViewById(IdRes.freqSpinner);
        hourRangeButton =
                view.findViewById(IdRes.hourRangeButton);
        dayRangeButton =
                view.findViewById(IdRes.dayRangeButton);
        weekRangeButton =
                view.findViewById(IdRes.weekRangeButton);
        monthRangeButton =
                view.findViewById(IdRes.monthRangeButton);
        yearRangeButton =
                view.findViewById(IdRes.yearRangeButton);

        hourRangeButton.setOnClickListener(v ->
                setRange(RANGE_HOUR));
        dayRangeButton.setOnClickListener(v ->
                setRange(RANGE_DAY));
        weekRangeButton.setOnClickListener(v ->
                setRange(RANGE_WEEK));
        monthRangeButton.setOnClickListener(v ->
                setRange(RANGE_MONTH));
        yearRangeButton.setOnClickListener(v ->
                setRange(RANGE_YEAR));

        scanButton.setOnClickListener(v ->
                startScan());
        // The stop and clear buttons may be absent from the layout; every other view looked up
        // above must exist, or the listener setup throws.
        if (stopButton != null)
            stopButton.setOnClickListener(v ->
                    stopScan());

        sweepButton.setOnClickListener(v ->
                toggleRecording());
        pdfButton.setOnClickListener(v ->
                captureChart());

        if (clearButton != null)
            clearButton.setOnClickListener(v ->
                    confirmClear());

        // The spinner and count read the store, which is created in onCreate, so that must run first.
        // The chart loads asynchronously and draws once its page finishes.
        setupFrequencySpinner();
        updateRangeButtons();
        setupChart();
        updateCountText();

        int orientation =
                getResources().getConfiguration()
                        .orientation;
        // Applied at creation as well as in onConfigurationChanged, so the panels match the
        // orientation the view starts in.
        applyOrientation(orientation);

        return view;
    }

    /**
     * Only the left and right panels change here; the scan, bottom and footer panels are left as
     * they are.
     */
    private void applyOrientation(int orientation) {
        boolean landscape =
                orientation ==
                        Configuration.ORIENTATION_LANDSCAPE;

        // Sol panel - landscape'te gizle
        if (leftPanel != null)
            leftPanel.setVisibility(
                    landscape ? View.GONE
                            : View.VISIBLE);

        // Sağ panel - landscape'te gizle
        if (rightPanel != null)
            rightPanel.setVisibility(
                    landscape ? View.GONE
                            : View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // Both steps run before super.onDestroyView. Because autoConnectPending was already
        // cleared by the first connect, a new view on the same instance does not reconnect by
        // itself.
        recording = false;
        disconnect();
        super.onDestroyView();
    }

    /**
     * Exposed to the chart page as Android. onChartImage is called on a WebView background thread,
     * so the PDF work is posted to the UI thread, and the call is ignored once the fragment has no
     * activity.
     */
    private class ChartBridge {
        @JavascriptInterface
        public void onChartImage(String base64) {
            if (getActivity() == null) return;
            getActivity().runOnUiThread(
                    () -> savePdfFromImage(base64));
        }
    }

    /**
     * Passes the project id on and sets the mode to signallog for the device list; the transaction
     * goes on the back stack, so Back returns to this fragment.
     */
    private void showDeviceList() {
        Bundle bundle = new Bundle();
        bundle.putString("projeId", projectId);
        bundle.putString("mode", "signallog");
        DeviceListFragment f =
                new DeviceListFragment();
        f.setArguments(bundle);
        getParentFragmentManager().beginTransaction()
                .replace(IdRes.fragContainerView, f, "Devices")
                .addToBackStack(null)
                .commit();
    }

    // ── Tarama ve kayıt ───────────────────────────

    private void startScan() {
        // Scanning needs a live connection because the first F: request is sent at once.
        if (connectionState != ConnectionState.True) {
            Toast.makeText(requireContext(),
                    getString(StringRes.bagli_degil),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        int freq;
        try {
            freq = Integer.parseInt(
                    frequencyInput.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(requireContext(),
                    getString(StringRes.gecersiz_frekans),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The accepted range is 1 to 30000 kHz inclusive: 7000 starts a scan, while 0 or 30001
        // fall through to the out-of-range toast.
        if (freq >= 1 && freq <= 30000) {
            scanFrequency = freq;
            scanning = true;
            // Sends the first request; later requests come from onSignalSample, and only while
            // recording.
            sendCommand("F:" + scanFrequency + "\r");
            scanPanel.setVisibility(View.VISIBLE);
            scanRangeText.setText(scanFrequency + " kHz");
            rssiText.setText("---");
            messageText.setText("\u2192 " + scanFrequency + " kHz");
            messageText.setTextColor(0xFFFFD600);
            return;
        }
        Toast.makeText(requireContext(),
                getString(StringRes.frekans_araligi_disi),
                Toast.LENGTH_SHORT).show();
    }

    private void stopScan() {
        // No command is sent to the device. Clearing the flag only stops the live card updates and
        // the repeated requests, and a reply still arriving is stored if recording is on.
        scanning = false;
        scanPanel.setVisibility(View.GONE);
        messageText.setTextColor(0xFF00E5A0);
        refreshChart();
    }

    /**
     * Starting requires a connection; stopping does not, so recording can still be turned off
     * after the link drops.
     */
    private void toggleRecording() {
        if (!recording) {
            if (connectionState != ConnectionState.True) {
                Toast.makeText(requireContext(),
                        getString(StringRes.bagli_degil),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            recording = true;
            sweepButton.setText(getString(StringRes.kaydi_durdur));
            sweepButton.setTextColor(0xFFFF4D6A);
            messageText.setText(getString(StringRes.kayit_basladi));
            messageText.setTextColor(0xFFFF4D6A);
            // When a scan is running, its F: polling already supplies samples, so the G command is
            // only sent for a recording without a scan.
            if (!scanning) {
                sendCommand("G\r");
            }
        } else {
            recording = false;
            sweepButton.setText(getString(StringRes.kaydi_baslat));
            sweepButton.setTextColor(0xFFFF4D6A);
            messageText.setText(getString(StringRes.kayit_durdu));
            messageText.setTextColor(0xFF00E5A0);
            // Stopping redraws the chart, count and frequency list at once, so samples below the
            // ten-point refresh threshold and any new frequencies become visible.
            refreshChart();
            updateCountText();
            setupFrequencySpinner();
        }
    }

    /**
     * Redraws immediately with the new window and bucket width.
     */
    private void setRange(int range) {
        currentRange = range;
        updateRangeButtons();
        refreshChart();
    }

    /**
     * Loops over exactly five buttons whose positions equal the RANGE_ codes, highlighting the one
     * at currentRange.
     */
    private void updateRangeButtons() {
        Button[] buttons = {hourRangeButton, dayRangeButton,
                weekRangeButton, monthRangeButton, yearRangeButton};
        for (int i = 0; i < 5; i++) {
            TextView button = buttons[i];
            if (button != null)
                button.setTextColor(i == currentRange
                        ? 0xFF4F8CFF : 0xFF8B95B0);
        }
    }

    /**
     * The total covers the whole store, independent of range and frequency filter.
     */
    private void updateCountText() {
        int total = signalStore.getCount();
        if (countText != null)
            countText.setText(getString(
                    StringRes.toplam_kayit, total));
    }

    private void showStatus(String msg) {
        if (statusText != null)
            statusText.setText(msg);
    }

    // ── PDF ───────────────────────────────────────

    private void captureChart() {
        // Only requests the image. The result arrives asynchronously through
        // ChartBridge.onChartImage, which calls savePdfFromImage on the UI thread; a failed
        // capture in the page sends an empty string.
        if (chartView == null) return;
        messageText.setText(getString(StringRes.pdf_hazirlaniyor));
        chartView.evaluateJavascript("window.captureChart()", null);
    }

    private void savePdfFromImage(String base64) {
        // An empty string is what the page sends when Plotly.toImage fails.
        if (base64 == null || base64.isEmpty()) {
            Toast.makeText(requireContext(),
                    getString(StringRes.grafik_bos),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(
                    bytes, 0, bytes.length);
            if (bitmap == null) {
                Toast.makeText(requireContext(),
                        getString(StringRes.gorsel_cozulemedi),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Genişlik en fazla 1600 piksel
            int width = Math.min(bitmap.getWidth(), 1600);
            // A 2160 by 1200 capture gives a scale of 1600/2160 ≈ 0.741 and a height of (int)(1200
            // × 0.741) = 888. Narrower images keep their size with a scale of 1.
            float scale = (float) width / bitmap.getWidth();
            int height = (int) (bitmap.getHeight() * scale);
            if (width != bitmap.getWidth()) {
                Bitmap scaled = Bitmap.createScaledBitmap(
                        bitmap, width, height, true);
                // The original is recycled only when a scaled copy replaces it; the bitmap that
                // remains is recycled in the finally block below.
                bitmap.recycle();
                bitmap = scaled;
            }

            PdfDocument document = new PdfDocument();
            // The page is exactly the image width, and the image height plus a 130-unit header;
            // headerHeight below must equal that 130 so the bitmap lands right under the header.
            PdfDocument.PageInfo info =
                    new PdfDocument.PageInfo.Builder(
                            width, height + 130, 1).create();
            PdfDocument.Page page = document.startPage(info);
            Canvas canvas = page.getCanvas();

            // Başlık alanı
            Paint background = new Paint();
            background.setColor(Color.WHITE);
            float headerHeight = 130;
            canvas.drawRect(0f, 0f, info.getPageWidth(),
                    headerHeight, background);

            // Three header lines are drawn at baselines 36, 62 and 86, all inside the 130-unit
            // band.
            Paint text = new Paint();
            text.setColor(Color.BLACK);
            text.setTextSize(28f);
            text.setAntiAlias(true);
            text.setFakeBoldText(true);
            canvas.drawText("Power Pulse RF Signal Chronicle",
                    20f, 36f, text);

            text.setTextSize(18f);
            text.setFakeBoldText(false);
            // The order must follow the RANGE_ codes, since currentRange indexes this array
            // directly.
            String[] rangeNames = {
                    getString(StringRes.aralik_1_saat),
                    getString(StringRes.aralik_24_saat),
                    getString(StringRes.aralik_7_gun),
                    getString(StringRes.aralik_30_gun),
                    getString(StringRes.aralik_1_yil)};
            // The line combines range name, frequency filter and the record count of the whole
            // store, not the number of charted points.
            canvas.drawText(
                    getString(StringRes.pdf_aralik,
                            rangeNames[currentRange]) + " | " +
                    getString(StringRes.pdf_frekans,
                            selectedFreq == 0
                                    ? getString(StringRes.pdf_tum_frekanslar)
                                    : selectedFreq + " kHz") + " | " +
                    getString(StringRes.pdf_kayit_sayisi,
                            signalStore.getCount()),
                    20f, 62f, text);

            text.setColor(Color.GRAY);
            text.setTextSize(14f);
            canvas.drawText(new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss",
                            Locale.getDefault()).format(new Date()),
                    20f, 86f, text);

            // Drawn at the header height, so the bitmap fills the rest of the page exactly.
            canvas.drawBitmap(bitmap, 0f, headerHeight, null);
            document.finishPage(page);

            File dir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            // Uses the same prefix and second-resolution timestamp as the CSV export, differing
            // only in the extension.
            String filename = "RalvaBex_SignalLog_" +
                    new SimpleDateFormat("yyyyMMdd_HHmmss",
                            Locale.getDefault()).format(new Date()) +
                    ".pdf";
            File file = new File(dir, filename);
            // The finally block closes the document and recycles the bitmap whether or not writing
            // succeeds; an exception still reaches the outer catch and is shown as a toast.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                document.writeTo(fos);
            } finally {
                document.close();
                bitmap.recycle();
            }

            messageText.setText("PDF \u2192 " + filename);
            Toast.makeText(requireContext(),
                    getString(StringRes.pdf_kaydedildi, filename),
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(requireContext(),
                    getString(StringRes.pdf_hata, e.getMessage()),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private String buildChartHtml() {
        // The page defines the three entry points used from Java. renderLog draws min and max as
        // invisible lines, and tonexty fills the band from maxTrace down to the trace before it,
        // so minTrace must come first; the average is drawn on top. showEmpty shows a centred
        // message with hidden axes. captureChart renders a PNG at twice the element's size and
        // passes its base64 body to Android.onChartImage, or an empty string on failure, and a
        // resize listener refits the plot.
        return "<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no'/><script src='file:///android_asset/plotly.min.js'></script><style>html,body{margin:0;padding:0;width:100%;height:100%;background:#080B14;overflow:hidden;}#chart{width:100%;height:100%;}#chart .modebar{background:transparent !important;}#chart .modebar-btn{color:#8B95B0 !important;}</style></head><body><div id='chart'></div><script>var chartEl=document.getElementById('chart');window.renderLog=function(timeLabels,avgData,minData,maxData,title,yLabel){if(!window.Plotly)return;var minTrace={x:timeLabels,y:minData,type:'scatter',mode:'lines',name:'Min',line:{color:'rgba(0,0,0,0)',width:0},showlegend:false,hoverinfo:'skip'};var maxTrace={x:timeLabels,y:maxData,type:'scatter',mode:'lines',name:'Max',line:{color:'rgba(0,0,0,0)',width:0},fill:'tonexty',fillcolor:'rgba(79,140,255,0.08)',showlegend:false,hoverinfo:'skip'};var avgTrace={x:timeLabels,y:avgData,type:'scatter',mode:'lines',name:'Amplitude',line:{color:'#3A7BFF',width:1.5,shape:'spline',smoothing:0.3},hovertemplate:'%{x}<br>Sinyal: %{y:.1f}<extra></extra>'};var layout={margin:{l:60,r:15,t:45,b:55},paper_bgcolor:'#080B14',plot_bgcolor:'#0A0F1E',title:{text:title,font:{color:'#C0C8E0',size:13,family:'monospace'},x:0.5,y:0.97},xaxis:{title:{text:'HH:MM',font:{color:'#5A6480',size:10}},tickfont:{color:'#5A6480',size:10,family:'monospace'},gridcolor:'#1A2240',gridwidth:1,linecolor:'#2A3050',linewidth:1,tickangle:-45,showgrid:true,zeroline:false,showline:true,mirror:true},yaxis:{title:{text:yLabel,font:{color:'#4F8CFF',size:11,family:'monospace'},standoff:8},tickfont:{color:'#5A6480',size:10,family:'monospace'},gridcolor:'#1A2240',gridwidth:1,linecolor:'#2A3050',linewidth:1,zeroline:false,showgrid:true,showline:true,mirror:true},showlegend:true,legend:{font:{color:'#8B95B0',size:10,family:'monospace'},x:0.02,y:0.02,bgcolor:'rgba(10,15,30,0.8)',bordercolor:'#2A3050',borderwidth:1},hovermode:'x unified',hoverlabel:{bgcolor:'rgba(13,17,23,0.95)',bordercolor:'#4F8CFF',font:{color:'#F0F4FF',size:11,family:'monospace'}}};var config={displayModeBar:false,responsive:true,scrollZoom:false};Plotly.react('chart',[minTrace,maxTrace,avgTrace],layout,config);};window.showEmpty=function(msg){var layout={margin:{l:60,r:15,t:60,b:55},paper_bgcolor:'#080B14',plot_bgcolor:'#0A0F1E',title:{text:msg,font:{color:'#5A6480',size:14,family:'monospace'},x:0.5,y:0.5},xaxis:{visible:false},yaxis:{visible:false}};Plotly.react('chart',[],layout,{displayModeBar:false,responsive:true});};window.captureChart=function(){Plotly.toImage('chart',{format:'png',width:chartEl.clientWidth*2,height:chartEl.clientHeight*2}).then(function(url){var b64=url.replace('data:image/png;base64,','');Android.onChartImage(b64);}).catch(function(e){Android.onChartImage('');});};window.addEventListener('resize',function(){Plotly.Plots.resize(chartEl);});</script></body></html>";
    }
}
