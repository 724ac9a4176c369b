/*
 * Shows a live RF signal reading from a Bluetooth serial device as a scrolling chart, a VU meter
 * and a continuous audio tone. The fragment binds to SerialService, registers itself as the
 * listener, and connects once both the service is bound and the fragment is resumed. Incoming
 * bytes are gathered in rxBuffer and cut into FA FA … FB FB frames. Each frame's amplitude is
 * scaled and fed to updateReading, which offsets it against a baseline. A background thread
 * streams the tone from volatile fields that the UI thread updates. The user can also set a tuning
 * frequency and export the chart as a PDF or a shared PNG.
 */
package com.ralvabex.murat;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

import app.ui.DeviceListFragment;
import app.ui.IdRes;
import app.ui.LayoutRes;
import app.ui.MenuRes;
import app.ui.StringRes;

/**
 * RF Live — Canlı grafik sekmesi.
 * Chart + Level tek ekranda gösterilir.
 */
public class RfLiveFragment extends Fragment implements ServiceConnection, SerialListener {

  /**
   * Argument keys read in onCreate; openDeviceList writes the same "projeId" key when it hands the
   * project on.
   */
  private static final String ARG_DEVICE         = "device";
  private static final String ARG_PID            = "projeId";
  /**
   * Holds received bytes as chars 0–255 until parseFrames can cut a complete frame out of them; it
   * is cleared when it passes 512 chars with no start marker.
   */
  private final StringBuilder rxBuffer = new StringBuilder(512);
  private String deviceAddress, projectId;
  /**
   * Only True lets sendCommand and applyFrequency talk to the device; Pending covers the time
   * between service.connect and onConnected.
   */
  private enum ConnectionState { False, Pending, True }
  private ConnectionState connectionState = ConnectionState.False;
  private SerialService service;
  /**
   * Makes sure connectDevice runs once, from whichever of onResume and onServiceConnected finds
   * the service ready first.
   */
  private boolean autoConnect = true;
  /**
   * Last id seen in a frame, so storeDeviceId runs only when the id changes.
   */
  private int lastDeviceId = -1;
  private LiveChartView chartView;
  private VuMeterView vuMeter;
  private TextView statusText, valueText, signalText, baselineText;
  private View rssiPanel;
  private TextView freqLabel, rssiText;
  private EditText freqInput;
  private Button goButton, exportButton;
  private int rawValue = 0;
  private int scaledValue = 0;
  private boolean chartPaused = false;
  /**
   * Subtracted from each raw amplitude before it is divided by balance in parseFrames.
   */
  private int baseSignal = 0; // offset reference
  /**
   * Divisor in parseFrames; a value of zero throws there and the frame is dropped as malformed.
   */
  private int balance = 3;
  private int baseScaled = 0;      // baseline (scaled) for chart
  private int baseRaw = 0;      // baseline (raw) for tone
  private boolean baselineSet = false;
  private Button resetButton, toggleButton, decreaseButton, increaseButton;
  // ── Ses sistemi — sürekli ton ──
  private int sensitivity = 2;        // varsayılan 2
  /**
   * Set and cleared only by the audio thread.
   */
  private AudioTrack audioTrack;
  private Thread audioThread;
  /**
   * Shared with the audio thread: clearing it ends the streaming loop after the chunk being
   * written.
   */
  private volatile boolean toneRunning = false;
  private volatile int toneFreq = 0;   // Hz, sürekli akan ton frekansı
  /**
   * Read once per 50 ms chunk, so a change to it or toneFreq is heard at the next chunk boundary.
   */
  private volatile boolean toneSilent = true;

  // ── RSSI & Frequency ──
  private boolean rssiEnabled = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // Falls back to the stored "deviceAddress" preference when no argument supplies an address.
    if (getArguments() != null) {
      deviceAddress = getArguments().getString(ARG_DEVICE);
      projectId = getArguments().getString(ARG_PID);
    }
    if (deviceAddress == null || deviceAddress.isEmpty()) {
      deviceAddress = MainActivity.getStringPref("deviceAddress", getActivity().getApplicationContext());
    }

    // Loads the offset and divisor that parseFrames uses to turn raw amplitude into the chart
    // value.
    baseSignal = MainActivity.getDefaultIntPref("varsayilanSinyal", getActivity().getApplicationContext());
    balance = MainActivity.getIntPref("balance", getActivity().getApplicationContext());
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(MenuRes.menu_serial, menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Lock landscape for RF Live
    getActivity().setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    // Keep screen on while in RF Live
    getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // The view fields found below are read null-checked by later callbacks, because serial data
    // can arrive after the view is gone.
    View view = inflater.inflate(LayoutRes.fragment_rflive, container, false);

    statusText = view.findViewById(IdRes.statusText);
    valueText = view.findViewById(IdRes.rflive_rssi_text);
    baselineText = view.findViewById(IdRes.baselineText);
    signalText = view.findViewById(IdRes.signalText);
    resetButton = view.findViewById(IdRes.resetButton);
    toggleButton = view.findViewById(IdRes.toggleButton);
    decreaseButton = view.findViewById(IdRes.decreaseButton);
    increaseButton = view.findViewById(IdRes.increaseButton);
    chartView = view.findViewById(IdRes.rflive_chart);
    // The chart is started before any reading arrives; onDestroyView stops it.
    initChart();
    vuMeter = view.findViewById(IdRes.rflive_vu_meter);

    signalText.setText(String.valueOf(sensitivity));

    decreaseButton.setOnClickListener(this::onDecreaseClick);
    increaseButton.setOnClickListener(this::onIncreaseClick);
    resetButton.setOnClickListener(this::onResetClick);
    toggleButton.setOnClickListener(this::onToggleClick);

    // ── RSSI & Frequency ──
    rssiPanel = view.findViewById(IdRes.rssiPanel);
    freqLabel = view.findViewById(IdRes.freqLabel);
    rssiText = view.findViewById(IdRes.rssiText);
    freqInput = view.findViewById(IdRes.freq_input);
    goButton = view.findViewById(IdRes.go_button);
    exportButton = view.findViewById(IdRes.export_button);

    // Last used frequency (100 by default)
    android.content.SharedPreferences sp = requireContext().getSharedPreferences("spectrum_rflive", android.content.Context.MODE_PRIVATE);
    freqInput.setText(String.valueOf(sp.getInt("gofreq_last", 100)));

    goButton.setOnClickListener(this::onGoClick);
    exportButton.setOnClickListener(this::onExportClick);

    // Drawer handle
    View handle = view.findViewById(IdRes.drawerHandle);
    if (handle != null) {
        handle.setVisibility(View.GONE);
    }

    return view;
  }

  /** Yeni değer geldi — grafiğe ekle, sesi başlat/güncelle. */
  private void updateReading(int rawRssi, int scaled) {
    rawValue = rawRssi;
    scaledValue = scaled;

    // İlk değer → baseline otomatik kur
    if (!baselineSet) {
      baseScaled = scaled;
      baseRaw    = rawRssi;
      baselineSet = true;
    }

    // Chart değeri: baseline'a göre offset
    int offset = scaled - baseScaled;
    int toneOffset = rawRssi - baseRaw;

    if (vuMeter != null) {
      vuMeter.setValue(toneOffset);
    }

    // Label: gerçek RSSI değeri
    valueText.setText(String.valueOf(rawRssi));

    // ── Ses sistemi ──
    int absOff = Math.abs(toneOffset);
    if (absOff > sensitivity) {
      int mapped = absOff - sensitivity;
      int freq = (toneOffset < 0)
          ? Math.max(200, 700 - mapped * 50)
          : Math.min(1200, 700 + mapped * 50);
      playTone(freq);
    } else {
      silenceTone();
    }

    // Grafiğe sıfır-bazlı offset push
    if (chartView != null && !chartPaused) {
      // While paused, readings still drive the meter and tone; only the chart stops receiving
      // targets.
      chartView.setTargetValue(offset);
    }
  }

  /**
   * Makes the latest reading the new zero for the chart, meter and tone, and clears the chart
   * history.
   */
  private void resetBaseline() {
    baseScaled  = scaledValue;
    baseRaw     = rawValue;
    baselineSet = true;
    if (vuMeter != null) {
      vuMeter.setValue(0.0f);
    }
    if (baselineText != null) {
      baselineText.setText(getString(StringRes.baseline_value, rawValue));
    }
    silenceTone();
    if (chartView != null) chartView.reset();
  }

  private void togglePause() {
    chartPaused = !chartPaused;
    toggleButton.setText(getString(chartPaused ? StringRes.start : StringRes.stop));
  }

  private void initChart() {
    chartView.start();
  }

  private void onDecreaseClick(View v) {
    // Sensitivity is the silent dead band around the baseline, kept between 0 and 100.
    if (sensitivity > 0) {
      sensitivity--;
      signalText.setText(String.valueOf(sensitivity));
    }
  }

  private void onIncreaseClick(View v) {
    if (sensitivity < 100) {
      sensitivity++;
      signalText.setText(String.valueOf(sensitivity));
    }
  }

  private void onResetClick(View v) {
    resetBaseline();
  }

  private void onToggleClick(View v) {
    togglePause();
  }

  private void onGoClick(View v) {
    applyFrequency();
  }

  private void onExportClick(View v) {
    exportPdf();
  }

  private void openDeviceList() {
    Bundle args = new Bundle();
    args.putString("projeId", projectId);
    args.putString("mode", "magneticlive");
    Fragment f = new DeviceListFragment();
    f.setArguments(args);
    getParentFragmentManager().beginTransaction()
      .replace(IdRes.fragContainerView, f, "Devices")
      .addToBackStack(null)
      .commit();
  }

  /** toneFreq güncelle ve tonu başlat — sin döngüde üretiliyor. */
  private void playTone(int freqHz) {
    toneFreq = freqHz;
    toneSilent = false;
    startTone();
  }

  /** Sesi sessize al. */
  private void silenceTone() {
    // The stream keeps running and writes zeros, so unmuting needs no new thread.
    toneSilent = true;
  }

  /** Audio thread başlat — sürekli sin wave stream eder. */
  private void startTone() {
    if (toneRunning) return;
    toneRunning = true;
    audioThread = new Thread(() -> {
      final int sampleRate = 44100;
      int bufSize = AudioTrack.getMinBufferSize(sampleRate,
          AudioFormat.CHANNEL_OUT_MONO,
          AudioFormat.ENCODING_PCM_16BIT);
      AudioTrack track = null;
      try {
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufSize, AudioTrack.MODE_STREAM);
        audioTrack = track;
        track.play();

        final int chunkSamples = sampleRate / 20; // 50ms chunks
        final short[] samples = new short[chunkSamples];

        double phase = 0.0;

        // Frequency and mute are copied once per chunk, so the whole chunk uses a single
        // consistent pair.
        while (toneRunning) {
          int freq = toneFreq;
          boolean sil = toneSilent;
          double phaseInc = 2.0 * Math.PI * freq / sampleRate;

          for (int i = 0; i < chunkSamples; i++) {
            // Sessizken sıfır yazılır, faz yine ilerler
            if (sil) {
              samples[i] = 0;
            } else {
              // Amplitude is about 60% of the 16-bit full scale.
              samples[i] = (short) (19660.2 * Math.sin(phase));
            }
            // The phase advances even while muted and is wrapped into 0..2π, so the sine continues
            // smoothly across chunks and frequency changes.
            phase += phaseInc;
            if (phase > 2.0 * Math.PI) phase -= 2.0 * Math.PI;
          }
          // In stream mode this blocks until the chunk is queued, which paces the loop at real
          // time.
          track.write(samples, 0, chunkSamples);
        }
      } catch (Exception e) {
        // A failed track ends this thread, so the next playTone starts a new one.
        toneRunning = false;
      } finally {
        if (track != null) {
          try {
            try { track.stop(); } catch (Exception ignored) {}
            track.release();
          } catch (Exception ignored) {}
        }
        // The finally block always releases the track, whether the loop ended normally or by
        // exception.
        audioTrack = null;
      }
    });
    audioThread.setPriority(Thread.MAX_PRIORITY);
    audioThread.start();
  }

  /** Audio thread'i durdur. */
  private void stopTone() {
    toneRunning = false;
    toneSilent = true;
    toneFreq = 0;
    Thread t = audioThread;
    audioThread = null;
    if (t != null) {
      t.interrupt();
    }
  }

  @Override
  public void onDestroyView() {
    if (chartView != null) chartView.stop();
    // Stopping the tone and disconnecting here ends audio and the serial link when the view goes
    // away; the orientation lock from onCreateView is then lifted.
    stopTone();
    disconnectDevice();
    if (getActivity() != null) {
      getActivity().setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
    super.onDestroyView();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == IdRes.scan) {
      disconnectDevice();
      openDeviceList();
      return true;
    }
    if (id == IdRes.share_chart) {
      shareChart();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Draws the whole fragment view into a bitmap and adds a 60 px caption strip below it. It saves
   * the result as PNG under cache/shared and offers it through a chooser. The file is exposed as a
   * content URI from the "<package>.fileprovider" authority, with read permission granted. Any
   * failure ends in a toast.
   */
  private void shareChart() {
    try {
      View root = getView();
      if (root == null) return;
      int w = root.getWidth(), h = root.getHeight();
      android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
      android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);
      root.draw(canvas);
      int watermarkHeight = 60;
      android.graphics.Bitmap finalBmp = android.graphics.Bitmap.createBitmap(
          bmp.getWidth(), bmp.getHeight() + watermarkHeight,
          android.graphics.Bitmap.Config.ARGB_8888);
      android.graphics.Canvas c = new android.graphics.Canvas(finalBmp);
      c.drawBitmap(bmp, 0, 0, null);
      android.graphics.Paint bg = new android.graphics.Paint();
      bg.setColor(android.graphics.Color.parseColor("#1A1D2E"));
      c.drawRect(0, bmp.getHeight(), finalBmp.getWidth(), finalBmp.getHeight(), bg);
      android.graphics.Paint tp = new android.graphics.Paint();
      tp.setColor(android.graphics.Color.parseColor("#8B95B8"));
      tp.setTextSize(24f);
      tp.setAntiAlias(true);
      tp.setTextAlign(android.graphics.Paint.Align.CENTER);
      c.drawText("Bu görsel Wave Scope HF Spectrum Analyzer uygulamasından paylaşıldı",
          finalBmp.getWidth() / 2f, bmp.getHeight() + 38, tp);
      bmp.recycle();

      java.io.File cacheDir = new java.io.File(requireContext().getCacheDir(), "shared");
      if (!cacheDir.exists()) cacheDir.mkdirs();
      java.io.File imgFile = new java.io.File(cacheDir, "wavescope_share.png");
      java.io.FileOutputStream fos = new java.io.FileOutputStream(imgFile);
      finalBmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fos);
      fos.close();
      finalBmp.recycle();

      android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(
          requireContext(), requireContext().getPackageName() + ".fileprovider", imgFile);
      android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
      shareIntent.setType("image/png");
      shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
      shareIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
      String msg = getString(StringRes.share);
      startActivity(android.content.Intent.createChooser(shareIntent, msg));
    } catch (Exception e) {
      android.widget.Toast.makeText(requireContext(), "Share failed: " + e.getMessage(),
          android.widget.Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Renders the chart directly into a bitmap and places it on a one-page PDF. The page is the
   * chart's width and 80 px taller, leaving room for a title at y=36 and a timestamp at y=58 above
   * it. The file is written to the public Downloads folder under a timestamped name.
   */
  private void exportPdf() {
    if (chartView == null) return;
    try {
      Bitmap chartBmp = Bitmap.createBitmap(chartView.getWidth(), chartView.getHeight(),
          Bitmap.Config.ARGB_8888);
      Canvas chartCanvas = new Canvas(chartBmp);
      chartView.renderFrame(chartCanvas);

      PdfDocument doc = new PdfDocument();
      int margin = 20;
      int pageW = chartBmp.getWidth();
      int pageH = chartBmp.getHeight() + 80;
      PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(pageW, pageH, 1).create();
      PdfDocument.Page page = doc.startPage(info);

      Canvas pc = page.getCanvas();
      Paint tp = new Paint();
      tp.setColor(Color.BLACK);
      tp.setTextSize(28f);
      tp.setAntiAlias(true);
      tp.setFakeBoldText(true);
      pc.drawText("Wave Scope RF Live", margin, 36, tp);

      tp.setTextSize(14f);
      tp.setColor(Color.GRAY);
      String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
          .format(new Date());
      pc.drawText(ts, margin, 58, tp);

      pc.drawBitmap(chartBmp, 0, 80, null);

      doc.finishPage(page);

      File downloads = android.os.Environment.getExternalStoragePublicDirectory(
          android.os.Environment.DIRECTORY_DOWNLOADS);
      String name = "WaveScope_RFLive_" + new SimpleDateFormat("yyyyMMdd_HHmmss",
          Locale.getDefault()).format(new Date()) + ".pdf";
      File out = new File(downloads, name);
      FileOutputStream fos = new FileOutputStream(out);
      doc.writeTo(fos);
      fos.close();
      doc.close();

      chartBmp.recycle();
      Toast.makeText(requireContext(), getString(StringRes.pdf_saved, name), Toast.LENGTH_LONG).show();
    } catch (Exception e) {
      Toast.makeText(requireContext(), getString(StringRes.pdf_export_failed, e.getMessage()),
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Accepts a whole number of kHz from 1 to 30000, but only while connected. It remembers the
   * value for the next session, sends "F:<kHz>\r" and shows the RSSI panel. Any text that does not
   * parse falls through to the invalid-frequency toast.
   */
  private void applyFrequency() {
    if (connectionState != ConnectionState.True) {
      Toast.makeText(requireContext(), getString(StringRes.device_not_ready), Toast.LENGTH_SHORT).show();
      return;
    }
    try {
      int freqKHz = Integer.parseInt(freqInput.getText().toString().trim());
      if (freqKHz < 1 || freqKHz > 30000) {
        Toast.makeText(requireContext(), getString(StringRes.freq_invalid), Toast.LENGTH_SHORT).show();
        return;
      }
      android.content.SharedPreferences sp = requireContext().getSharedPreferences("spectrum_rflive", android.content.Context.MODE_PRIVATE);
      sp.edit().putInt("gofreq_last", freqKHz).apply();
      sendCommand("F:" + freqKHz + "\r");
      rssiEnabled = true;
      rssiPanel.setVisibility(View.VISIBLE);
      freqLabel.setText(freqKHz + " kHz");
      rssiText.setText("RSSI: ---");
    } catch (NumberFormatException e) {
      Toast.makeText(requireContext(), getString(StringRes.freq_invalid), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Frames are "FA FA <text> FB FB" with text like "I:3 F:100 A:57"; the I: part is optional. Each
   * complete frame is removed together with any bytes before it, and the loop goes on while at
   * least 4 chars (the size of an empty frame) remain. For example, with baseSignal 40 and balance
   * 3, A:57 gives (57−40)/3 = 5 for the chart.
   */
  private void parseFrames() {
    while (rxBuffer.length() >= 4) {
      // Find frame start: 0xFA 0xFA
      int start = -1;
      for (int i = 0; i < rxBuffer.length() - 1; i++) {
        if (rxBuffer.charAt(i) == 0xFA && rxBuffer.charAt(i + 1) == 0xFA) {
          start = i + 2;
          break;
        }
      }
      if (start == -1) {
        if (rxBuffer.length() > 512) rxBuffer.setLength(0);
        // A partial start marker is kept when the buffer is small, so a marker split across two
        // reads is still found.
        return;
      }
      // Find frame end: 0xFB 0xFB
      int end = -1;
      for (int i = start; i < rxBuffer.length() - 1; i++) {
        if (rxBuffer.charAt(i) == 0xFB && rxBuffer.charAt(i + 1) == 0xFB) {
          end = i;
          break;
        }
      }
      if (end == -1) {
        // Yarım frame — daha fazla data bekle
        return;
      }
      String frameData = rxBuffer.substring(start, end).trim();
      // The frame is consumed before parsing, so a malformed frame is skipped rather than retried.
      rxBuffer.delete(0, end + 2);
      try {
        int iStart = frameData.indexOf("I:");
        int fStart = frameData.indexOf("F:");
        int aStart = frameData.indexOf("A:");
        // F: must come before A:, because the frequency is the text between them.
        if (fStart < 0 || aStart <= fStart) continue;

        // Cihaz ID'sini ayrıştır (I: sonrasındaki sayı)
        if (iStart >= 0 && fStart > iStart) {
          String idStr = frameData.substring(iStart + 2, fStart).trim();
          try {
            int idVal = Integer.parseInt(idStr);
            if (idVal != lastDeviceId) {
              lastDeviceId = idVal;
              storeDeviceId(idVal);
            }
          } catch (NumberFormatException ignored) {}
        }

        String freqStr = frameData.substring(fStart + 2, aStart).trim();
        String amplitudeStr = frameData.substring(aStart + 2).trim();

        // The parsed frequency is not used further, but a non-numeric value still throws and drops
        // the whole frame.
        int freqKHz = Integer.parseInt(freqStr);
        int rssi = Integer.parseInt(amplitudeStr);

        if (rssiEnabled && rssiText != null) {
          rssiText.setText("RSSI: " + rssi);
        }

        // rssi hesaplama ve göstergeye uygula
        int sc = (rssi - baseSignal) / balance;
        updateReading(rssi, sc);
      } catch (Exception e) {
        // Malformed frame, skip
      }
    }
  }

  private void receiveChunks(ArrayDeque<byte[]> chunks) {
    try {
      for (byte[] data : chunks) {
        // Masking with 0xFF keeps bytes 0x80–0xFF as chars 128–255, so the 0xFA/0xFB marker
        // comparisons match.
        for (byte b : data) rxBuffer.append((char)(b & 0xFF));
      }
      parseFrames();
    } catch (Exception e) {
      // Any failure while parsing discards everything buffered, and framing starts over from the
      // next start marker.
      rxBuffer.setLength(0);
    }
  }

  private void sendCommand(String cmd) {
    if (connectionState != ConnectionState.True) return;
    try {
      // Encoded with the platform default charset, which is enough for these ASCII commands.
      byte[] payload = cmd.getBytes();
      service.write(payload);
    } catch (Exception ignore) {}
  }

  private void setStatus(String text) {
    if (statusText != null) statusText.setText(text);
  }

  /**
   * Saves the id both globally and keyed by the current device address, then shows it in the
   * action bar title, with the device name stored for that id appended when one exists.
   */
  private void storeDeviceId(int id) {
    if (getActivity() == null) return;
    MainActivity.putStringPref("lastDeviceId", String.valueOf(id), getActivity().getApplicationContext());
    if (deviceAddress != null) {
      MainActivity.putStringPref("deviceId_" + deviceAddress, String.valueOf(id), getActivity().getApplicationContext());
    }
    if (getActivity() instanceof AppCompatActivity) {
      androidx.appcompat.app.ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
      if (actionBar != null) {
        String deviceName = MainActivity.getStringPref(
            "deviceName_" + id, getActivity().getApplicationContext());
        String title = getString(StringRes.device_title, id);
        if (deviceName != null && !deviceName.isEmpty()) {
          title = title + " — " + deviceName;
        }
        actionBar.setTitle(title);
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Re-attaches after a stop; if the service is not yet bound, it is started so that it outlives
    // the binding.
    if (service != null) {
      service.attach(this);
    } else {
      getActivity().startService(new Intent(getActivity(), SerialService.class));
    }
  }

  @Override
  public void onStop() {
    // The listener stays attached across a configuration change, so data keeps arriving during
    // rotation.
    if (service != null && !getActivity().isChangingConfigurations()) {
      service.detach();
    }
    super.onStop();
  }

  @Override
  public void onAttach(android.app.Activity activity) {
    super.onAttach(activity);
    // The bind result arrives in onServiceConnected, which sets service; until then, service is
    // null.
    getActivity().bindService(new Intent(getActivity(), SerialService.class), this, android.content.Context.BIND_AUTO_CREATE);
  }

  @Override
  public void onDetach() {
    try { getActivity().unbindService(this); } catch (Exception ignored) {}
    super.onDetach();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (autoConnect && service != null) {
      autoConnect = false;
      getActivity().runOnUiThread(this::connectDevice);
    }
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder) {
    service = ((SerialService.LocalBinder) binder).getService();
    service.attach(this);
    // This connects only if the fragment is already added. Otherwise onResume handles it once the
    // service is set.
    if (autoConnect && isResumed()) {
      autoConnect = false;
      getActivity().runOnUiThread(this::connectDevice);
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    service = null;
  }

  // ─────────────────────────────────────────────────────────────────────────────
  // Serial Connection
  // ─────────────────────────────────────────────────────────────────────────────

  private void connectDevice() {
    try {
      if (deviceAddress == null || deviceAddress.isEmpty()) {
        setStatus(getString(StringRes.no_device_selected));
        return;
      }
      if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
        setStatus(getString(StringRes.invalid_bluetooth_address));
        return;
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (requireContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
          setStatus(getString(StringRes.bluetooth_permissions_missing));
          return;
        }
      }
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      if (adapter == null) {
        setStatus(getString(StringRes.bluetooth_not_available));
        return;
      }

      BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
      setStatus(getString(StringRes.connecting));
      connectionState = ConnectionState.Pending;

      BluetoothConnectTask connectTask = new BluetoothConnectTask(getActivity().getApplicationContext(), device);
      service.connect(connectTask);
    } catch (Exception e) {
      onConnectError(e);
    }
  }

  private void disconnectDevice() {
    // Set first, so that sendCommand stops writing even if the service is gone.
    connectionState = ConnectionState.False;
    if (service != null) service.disconnect();
  }

  @Override
  public void onSerialChunks(ArrayDeque<byte[]> chunks) {
    receiveChunks(chunks);
  }

  @Override
  public void onConnected() {
    setStatus(getString(StringRes.connected));
    // The state must be True before these commands, because sendCommand drops everything
    // otherwise.
    connectionState = ConnectionState.True;
    sendCommand("G\r");
    sendCommand("I?\r");
  }

  @Override
  public void onConnectError(Exception e) {
    setStatus(getString(StringRes.connection_failed, e.getMessage()));
    disconnectDevice();
  }

  @Override
  public void onSerialData(byte[] data) {
    ArrayDeque<byte[]> single = new ArrayDeque<>();
    single.add(data);
    receiveChunks(single);
  }

  @Override
  public void onSerialError(Exception e) {
    setStatus(getString(StringRes.device_error, e.getMessage()));
    disconnectDevice();
  }

}
