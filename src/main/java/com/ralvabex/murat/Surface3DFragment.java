/*
 * Fragment that fills a rows-by-columns grid with readings from a Bluetooth serial device and
 * draws the grid as a 3D chart inside a WebView. Serial bytes come in through the SerialListener
 * callbacks and collect in receiveBuffer. processBuffer cuts them into frames between doubled 'ú'
 * and 'û' markers, and parseLine reads the F: and A: fields. onReading turns the amplitude into a
 * delta: the difference from a stored baseline, divided by balance. The position button writes the
 * current delta into the cell under the cursor, both in memory and through ProjectDatabase, then
 * redraws the chart through window.renderAll and moves the cursor on row by row. Every JavaScript
 * call waits on pageReady, which onPageFinished sets. Display settings live in the default
 * SharedPreferences.
 */
package com.ralvabex.murat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.ui.DeviceListFragment;
import app.ui.IdRes;
import app.ui.ProjectDatabase;
import app.ui.ProjectFragment;
import app.ui.ProjectRecord;

/** Interactive 3D surface grid with HTML/JS-based 3D rendering. */
public class Surface3DFragment extends Fragment implements ServiceConnection, SerialListener {

    /**
     * Style keys sent to the page's setStyle and renderAll. styleIndex indexes both this array and
     * getStyleLabels, so the two must keep the same order and length (12 entries).
     */
    private static final String[] styleNames = {
        "surface", "wireframe", "surface_grid", "contour", "projections",
        "glass", "floor_map", "terrain", "terrain_grid", "heatmap", "scatter", "surface_scatter"
    };
    /**
     * Colorscale names used both as the dialog labels and as the strings sent to setColor and
     * renderAll. colorIndex indexes this array, and its default of 14 selects "Rainbow".
     */
    private static final String[] colorNames = {
        "Jet", "Viridis", "Plasma", "Inferno", "Magma", "Hot", "YlOrRd",
        "YlGnBu", "Bluered", "RdBu", "Earth", "Electric", "Portland",
        "Picnic", "Rainbow", "Blackbody", "Cividis", "Turbo"
    };

    private WebView webView;
    /**
     * Row of buttons under the chart. It is hidden whenever the orientation is landscape, both in
     * onCreateView and in onConfigurationChanged.
     */
    private View controlsView;

    private TextView thresholdText;
    private TextView balanceText;
    private TextView valueText;
    private Button positionButton;
    private ToneGenerator toneGenerator;
    private Vibrator vibrator;

    private String projectId;
    private String deviceAddress;
    /**
     * Last id parsed from an "I:" field. Starting at -1 makes the first parsed id always differ,
     * so the first frame always updates the title.
     */
    private int lastDeviceId = -1;

    /**
     * Indexed as [row][column], that is [cursorY][cursorX]. It has the project's size when a
     * usable project exists, and is the 30x30 demo surface otherwise.
     */
    private int[][] grid;
    private ProjectRecord project;
    /**
     * Gates every evaluateJavascript call. onPageFinished sets it and onDestroyView clears it, so
     * nothing is sent before the page has loaded or after the WebView is gone.
     */
    private boolean pageReady = false;
    /**
     * Only captureBaseline sets this, and resetGrid clears it. applyCellValue refuses to store
     * anything until it is true.
     */
    private boolean baselineSet = false;
    /**
     * Set once the last cell has been written. It blocks further writes until a reset or a project
     * reload clears it.
     */
    private boolean gridFilled = false;
    /**
     * One-based cell numbers computed as row * columns + column + 1 and sent to renderAll as a
     * list. For example, with 4 columns the cell at x=2, y=1 is 7. The set lives only in memory:
     * it is cleared on load and on reset.
     */
    private final Set<Integer> filledCells = new java.util.HashSet<>();
    /**
     * Zero-based column and row of the next cell to be written. The pair is restored from the
     * project record and saved back after every advance.
     */
    private int cursorX = 0;
    private int cursorY = 0;

    /**
     * Pending covers the time between the connect request and onConnected. applyCellValue accepts
     * only True.
     */
    private enum ConnectionState { False, Pending, True }
    private ConnectionState connectionState = ConnectionState.False;
    private SerialService serialService;
    /**
     * One-shot flag. Whichever of onResume and onServiceConnected finds both the service bound and
     * the fragment resumed starts connectDevice and clears the flag. Nothing sets it back, so a
     * retained instance makes only one automatic attempt.
     */
    private boolean autoConnect = true;

    private int styleIndex;
    private int colorIndex;
    /**
     * Divisor used for delta. onCreate and onBalanceDecrease keep it at 1 or more, so the division
     * never sees zero.
     */
    private int balance = 3;
    /**
     * Vertical scale factor: the page receives threshold * 0.25. The down button stops at 1, and
     * the up button has no upper limit.
     */
    private int threshold;
    private boolean soundMuted;
    private boolean reverseMode;
    private boolean showCellNumbers;
    private boolean showGridLines;
    private int lastValue = 0;
    /**
     * Both are overwritten on every reading. delta uses integer division, which truncates toward
     * zero: raw 530, baseline 500 and balance 3 give 10, while raw 502 gives 0.
     */
    private int baseline = 0;
    private int delta = 0;

    /**
     * Bytes accumulate here across callbacks, because one frame may arrive split over several
     * chunks.
     */
    private final StringBuilder receiveBuffer = new StringBuilder(256);
    private int lastFrequency = 200;

    /**
     * requireContext throws if the fragment is not attached, so these helpers may only run while
     * it is attached.
     */
    private void saveInt(String key, int value) {
        MainActivity.putIntPref(key, value, requireContext());
    }

    private void saveBoolean(String key, boolean value) {
        MainActivity.putBooleanPref(key, value, requireContext());
    }

    /**
     * Shows the one-based position, so cursor (0,0) appears as 1 and 1 in position_format. Nothing
     * is shown when only the demo grid is loaded.
     */
    private void updatePositionLabel() {
        if (positionButton != null && project != null) {
            positionButton.setText(getString(R.string.position_format, cursorX + 1, cursorY + 1));
        }
    }

    /**
     * The HTML is loaded as a string with the asset folder as its base URL, so relative references
     * inside the page resolve to assets. File and content access stay off. The transparent
     * background lets the layout show through the chart.
     */
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.setWebViewClient(new WebViewClient() {
            // The page can only accept calls once loading has finished. At that point the flag is
            // set and one full render is pushed with every current setting.
            @Override
            public void onPageFinished(WebView view, String url) {
                pageReady = true;
                updateChart();
            }
        });

        // Load HTML from assets
        try {
            // The whole asset is read into a buffer sized by available(), then decoded as UTF-8
            // before loading.
            InputStream is = requireContext().getAssets().open("graphics3d.html");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String html = new String(buffer, "UTF-8");
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        } catch (IOException e) {
            // If the asset cannot be read, a plain error page is shown in its place, with a dark
            // background that matches the app.
            webView.loadData(
                "<html><body style='color:white;background:#080B14'>Error loading chart</body></html>",
                "text/html", "UTF-8");
        }
    }

    /**
     * Draws the fragment's whole root view into a bitmap and adds a 60px footer strip with centred
     * text. The result is saved as a PNG under cache/shared and offered through a share chooser.
     * Any exception ends in a toast, including the one createBitmap throws when the view has zero
     * width or height.
     */
    private void shareChart() {
        try {
            android.view.View rootView = getView();
            if (rootView == null) return;
            Bitmap rawBitmap = Bitmap.createBitmap(
                rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas rawCanvas = new Canvas(rawBitmap);
            rootView.draw(rawCanvas);

            // Add watermark
            Bitmap bitmap = Bitmap.createBitmap(
                rawBitmap.getWidth(), rawBitmap.getHeight() + 60, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(rawBitmap, 0, 0, null);
            Paint bg = new Paint();
            bg.setColor(android.graphics.Color.parseColor("#1A1D2E"));
            canvas.drawRect(0, rawBitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight(), bg);
            Paint paint = new Paint();
            paint.setColor(android.graphics.Color.parseColor("#8B95B8"));
            paint.setTextSize(24);
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("Bu g\u00f6rsel Power Pulse HF Spectrum Analyzer uygulamas\u0131ndan payla\u015f\u0131ld\u0131",
                    bitmap.getWidth() / 2.0f, rawBitmap.getHeight() + 38, paint);
            rawBitmap.recycle();

            File cacheDir = new File(requireContext().getCacheDir(), "shared");
            if (!cacheDir.exists()) cacheDir.mkdirs();
            // The file name is fixed, so each share overwrites the previous image.
            File imageFile = new File(cacheDir, "ralvabex_share.png");
            FileOutputStream fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            bitmap.recycle();

            // The file goes out as a FileProvider content URI under the authority packageName +
            // ".fileprovider". The read-grant flag lets the receiving app open it.
            Uri contentUri = androidx.core.content.FileProvider.getUriForFile(
                    requireContext(), requireContext().getPackageName() + ".fileprovider", imageFile);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
        } catch (Exception e) {
            Toast.makeText(requireContext(), "Share failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The dialog's items are colorNames itself, so the index it passes to onColorSelected maps
     * straight into that array.
     */
    private void showColorDialog() {
        new AlertDialog.Builder(requireContext(), android.R.style.Theme_DeviceDefault_Dialog)
                .setTitle(getString(R.string.color_title))
                .setSingleChoiceItems(colorNames, colorIndex, this::onColorSelected)
                .show();
    }

    private void showStyleDialog() {
        new AlertDialog.Builder(requireContext(), android.R.style.Theme_DeviceDefault_Dialog)
                .setTitle(getString(R.string.style_title))
                .setSingleChoiceItems(getStyleLabels(), styleIndex, this::onStyleSelected)
                .show();
    }

    /**
     * Takes whatever reading came last, which is 0 if none has arrived yet. The threshold is reset
     * to 1 on screen and on the page, but g3d_threshold is not rewritten here.
     */
    private void captureBaseline() {
        // Use the last received value as the new baseline.
        baseline = lastValue;
        baselineSet = true;
        threshold = 1;
        thresholdText.setText("1");
        pushZScale();
        // onReading reloads the baseline from this key on every reading. The stored preference,
        // not the field, is therefore what delta actually uses.
        MainActivity.putIntPref("varsayilanSinyal", baseline, requireContext());
        if (!soundMuted && toneGenerator != null) {
            try { toneGenerator.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 500); } catch (Exception ignore) {}
        }
    }

    /**
     * Moves in row-major order and keeps the cursor in bounds. With 3 columns and 2 rows the path
     * is (0,0) → (1,0) → (2,0) → (0,1) → (1,1) → (2,1). At (2,1) it sets gridFilled and does not
     * move.
     */
    private void advanceCursor() {
        if (project == null) return;
        if (cursorX == project.columns - 1 && cursorY == project.rows - 1) {
            gridFilled = true;
            Toast.makeText(requireContext(), getString(R.string.grid_complete), Toast.LENGTH_LONG).show();
            // Cursor stays at last position — no reset needed.
        } else if (cursorX == project.columns - 1) {
            // End of row: move to start of next row
            cursorX = 0;
            cursorY++;
        } else {
            // Normal step to the right
            cursorX++;
        }
        // Persist cursor position immediately so it is restored on re-entry
        saveProject();
        updatePositionLabel();
    }

    /**
     * Uses the host activity's application context, so the fragment must still have an activity
     * when this is called.
     */
    private void showToast(String message) {
        Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Saves the id under lastDeviceId, and also under deviceId_<address> when an address is known.
     * It then builds the action bar title from device_title. If a deviceName_<id> preference
     * exists, it is appended after an em dash.
     */
    private void updateDeviceTitle(int deviceId) {
        if (getActivity() == null) return;
        MainActivity.putStringPref("lastDeviceId", String.valueOf(deviceId), getActivity().getApplicationContext());
        if (deviceAddress != null) {
            MainActivity.putStringPref("deviceId_" + deviceAddress, String.valueOf(deviceId), getActivity().getApplicationContext());
        }
        if (!(getActivity() instanceof AppCompatActivity)) return;
        androidx.appcompat.app.ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar == null) return;
        String name = MainActivity.getStringPref("deviceName_" + deviceId, getActivity().getApplicationContext());
        String title = getString(R.string.device_title, deviceId);
        if (name != null && !name.isEmpty()) {
            title += " \u2014 " + name;
        }
        actionBar.setTitle(title);
    }

    /**
     * Copies the cursor into the record and writes the whole record back. Each call opens and
     * closes its own ProjectDatabase.
     */
    private void saveProject() {
        if (project == null) {
            return;
        }
        ProjectDatabase db = new ProjectDatabase(requireContext());
        project.cursorX = cursorX;
        project.cursorY = cursorY;
        db.updateProject(project);
        db.close();
    }

    private void updateValueLabel() {
        if (valueText == null) {
            return;
        }
        valueText.setText(String.valueOf(lastValue));
    }

    /**
     * Inserts a zero step for every cell, passing x as the column and y as the row. It then reads
     * the steps back and rebuilds grid from them. The caller must delete the old steps first;
     * resetGrid does this. Entries outside the project's bounds are skipped.
     */
    private void fillGrid(ProjectRecord project, ProjectDatabase db) {
        for (int x = 0; x < project.columns; x++) {
            for (int y = 0; y < project.rows; y++) {
                db.insertStep(project.id, x, y, 0);
            }
        }
        cursorX = 0;
        cursorY = 0;
        ArrayList<CellValue> values = db.getSteps(projectId);
        grid = new int[project.rows][project.columns];
        for (CellValue value : values) {
            if (value.row >= 0 && value.row < project.rows
                    && value.column >= 0 && value.column < project.columns) {
                grid[value.row][value.column] = value.value;
            }
        }
    }

    /**
     * Pairs with the bindService call in onAttach. Any exception from unbinding is swallowed.
     */
    @Override
    public void onDetach() {
        try {
            getActivity().unbindService(this);
        } catch (Exception ignored) {
        }
        super.onDetach();
    }

    /**
     * The Projects and Devices items disconnect first. They then replace this fragment, adding the
     * change to the back stack, and pass mode "3dgraphics" along with the current device address
     * or project id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_projects) {
            disconnectDevice();
            Bundle args = new Bundle();
            args.putString("mode", "3dgraphics");
            if (deviceAddress != null) {
                args.putString("device", deviceAddress);
            }
            Fragment projectFragment = new ProjectFragment();
            projectFragment.setArguments(args);
            getParentFragmentManager().beginTransaction()
                    .replace(IdRes.fragContainerView, projectFragment, "Projeler").addToBackStack(null).commit();
            return true;
        } else if (id == R.id.menu_devices) {
            disconnectDevice();
            Bundle args = new Bundle();
            if (projectId != null) {
                args.putString("projeId", projectId);
            }
            args.putString("mode", "3dgraphics");
            Fragment deviceListFragment = new DeviceListFragment();
            deviceListFragment.setArguments(args);
            getParentFragmentManager().beginTransaction()
                    .replace(IdRes.fragContainerView, deviceListFragment, "Devices").addToBackStack(null).commit();
            return true;
        } else if (id == R.id.menu_reset) {
            confirmReset();
            return true;
        } else if (id == R.id.menu_style) {
            showStyleDialog();
            return true;
        } else if (id == R.id.menu_color) {
            showColorDialog();
            return true;
        } else if (id == R.id.menu_set_baseline) {
            captureBaseline();
            return true;
        } else if (id == R.id.menu_no_sound) {
            // Each toggle flips its field, updates the checkmark and saves the new value. The
            // cell-number and grid-line flags are stored inverted, under the "Off" keys.
            soundMuted = !soundMuted;
            item.setChecked(soundMuted);
            saveBoolean("noSound", soundMuted);
            return true;
        } else if (id == R.id.menu_reverse) {
            reverseMode = !reverseMode;
            item.setChecked(reverseMode);
            saveBoolean("reverse", reverseMode);
            // The page is only told when it is ready. Otherwise the next renderAll call carries
            // the flag anyway.
            if (pageReady && webView != null) {
                webView.evaluateJavascript("window.setReverse(" + reverseMode + ");", null);
            }
            return true;
        } else if (id == R.id.menu_cell_numbers) {
            showCellNumbers = !showCellNumbers;
            item.setChecked(showCellNumbers);
            saveBoolean("cellNumbersOff", !showCellNumbers);
            if (pageReady && webView != null) {
                webView.evaluateJavascript("window.setCellNumbers(" + showCellNumbers + ");", null);
            }
            return true;
        } else if (id == R.id.menu_grid_lines) {
            showGridLines = !showGridLines;
            item.setChecked(showGridLines);
            saveBoolean("gridLinesOff", !showGridLines);
            if (pageReady && webView != null) {
                webView.evaluateJavascript("window.toggleGrid(" + showGridLines + ");", null);
            }
            return true;
        } else if (id == R.id.menu_exit) {
            // Finishes the activity and then ends the whole process.
            getActivity().finish();
            System.exit(0);
            return true;
        } else if (id == R.id.menu_share) {
            shareChart();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem soundItem = menu.findItem(R.id.menu_no_sound);
        if (soundItem != null) {
            soundItem.setChecked(soundMuted);
        }
        MenuItem reverseItem = menu.findItem(R.id.menu_reverse);
        if (reverseItem != null) {
            reverseItem.setChecked(reverseMode);
        }
        MenuItem cellItem = menu.findItem(R.id.menu_cell_numbers);
        if (cellItem != null) {
            cellItem.setChecked(showCellNumbers);
        }
        MenuItem gridItem = menu.findItem(R.id.menu_grid_lines);
        if (gridItem != null) {
            gridItem.setChecked(showGridLines);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // This covers the case where the service was bound before the fragment resumed.
        // onServiceConnected covers the opposite order.
        if (autoConnect && serialService != null) {
            autoConnect = false;
            getActivity().runOnUiThread(this::connectDevice);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the service is already bound, the listener is attached again. Otherwise the service
        // is started, so that it keeps running apart from the binding; onServiceConnected attaches
        // the listener once the bind completes.
        if (serialService != null) {
            serialService.attach(this);
        } else {
            getActivity().startService(new Intent(getActivity(), SerialService.class));
        }
    }

    @Override
    public void onStop() {
        // The listener stays attached during a configuration change, because the retained instance
        // survives it.
        if (serialService != null && !getActivity().isChangingConfigurations()) {
            serialService.detach();
        }
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected is called
        // later, not during this call.
        getActivity().bindService(new Intent(getActivity(), SerialService.class),
                this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps the grid, connection state and receive buffer across
        // configuration changes, so this method runs once per instance.
        setRetainInstance(true);

        Context context = requireContext();
        deviceAddress = MainActivity.getStringPref("deviceAddress", context);
        if (getArguments() != null) {
            String arg = getArguments().getString("device");
            if (arg != null) {
                // A "device" argument overrides the saved deviceAddress preference.
                deviceAddress = arg;
            }
            projectId = getArguments().getString("projeId");
        }

        // The project id resolves from the argument, then the varsayilanProje preference, then
        // "1". loadProject repeats this same resolution.
        if (projectId == null || projectId.isEmpty()) {
            projectId = MainActivity.getStringPref("varsayilanProje", context);
        }
        if (projectId == null || projectId.isEmpty()) {
            projectId = "1";
        }

        balance = MainActivity.getIntPref("balance", context);
        // A stored balance below 1 is replaced with 3, so delta never divides by zero.
        if (balance < 1) {
            balance = 3;
        }

        // Init tone generator for feedback sounds
        try {
            // If ToneGenerator cannot be created, it stays null. Every use checks for null before
            // playing a tone.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
        } catch (Exception ignore) {}
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.graphics3d, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.graphics3d, container, false);
        // Preferences must load before the views are filled, so the threshold text shows the saved
        // value.
        loadPreferences();

        webView = view.findViewById(R.id.web_view);
        controlsView = view.findViewById(R.id.controls_row);
        thresholdText = view.findViewById(R.id.threshold_text);
        balanceText = view.findViewById(R.id.balance_text);
        valueText = view.findViewById(R.id.value_text);
        positionButton = view.findViewById(R.id.position_button);

        // Hide keys row in landscape
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (controlsView != null) controlsView.setVisibility(View.GONE);
        }

        thresholdText.setText(String.valueOf(threshold));
        balanceText.setText(String.valueOf(balance));

        positionButton.setOnClickListener(this::onApplyClick);
        view.findViewById(R.id.baseline_button).setOnClickListener(this::onBaselineClick);
        view.findViewById(R.id.threshold_up).setOnClickListener(this::onThresholdIncrease);
        view.findViewById(R.id.threshold_down).setOnClickListener(this::onThresholdDecrease);
        view.findViewById(R.id.balance_up).setOnClickListener(this::onBalanceIncrease);
        view.findViewById(R.id.balance_down).setOnClickListener(this::onBalanceDecrease);

        // The project loads before setupWebView, so grid is ready by the time onPageFinished calls
        // updateChart.
        loadProject();
        setupWebView();
        return view;
    }

    @Override
    public void onDestroy() {
        // Both Pending and True count as connected here, so a connect still in progress is also
        // cancelled.
        if (connectionState != ConnectionState.False) {
            disconnectDevice();
        }
        getActivity().stopService(new Intent(getActivity(), SerialService.class));
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The tone generator is released together with the view, and the field is set to null so
        // later tone calls are skipped.
        if (toneGenerator != null) {
            try { toneGenerator.release(); } catch (Exception ignore) {}
            toneGenerator = null;
        }
        if (webView != null) {
            // The page is blanked and the client detached before destroy, so a late onPageFinished
            // cannot reach the fragment. pageReady is then cleared so no more JavaScript is sent.
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        pageReady = false;
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the same landscape rule as onCreateView when the orientation changes later.
        if (controlsView == null) return;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            controlsView.setVisibility(View.GONE);
        } else {
            controlsView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Attaches the listener at once. It connects only if the fragment is already resumed;
        // otherwise onResume will do it.
        serialService = ((SerialService.LocalBinder) service).getService();
        serialService.attach(this);
        if (autoConnect && isResumed()) {
            autoConnect = false;
            getActivity().runOnUiThread(this::connectDevice);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        serialService = null;
    }

    /**
     * The new threshold goes to the page as a z-scale and is saved under g3d_threshold.
     */
    private void onThresholdIncrease(View view) {
        playClick();
        threshold++;
        thresholdText.setText(String.valueOf(threshold));
        pushZScale();
        saveInt("g3d_threshold", threshold);
    }

    private void onThresholdDecrease(View view) {
        playClick();
        if (threshold > 1) {
            threshold--;
            thresholdText.setText(String.valueOf(threshold));
            pushZScale();
            saveInt("g3d_threshold", threshold);
        }
    }

    /**
     * The balance is saved under the same "balance" key that onCreate reads, and it affects the
     * next reading's delta.
     */
    private void onBalanceIncrease(View view) {
        playClick();
        balance++;
        balanceText.setText(String.valueOf(balance));
        MainActivity.putIntPref("balance", balance, requireContext());
    }

    private void onBalanceDecrease(View view) {
        playClick();
        if (balance > 1) {
            balance--;
            balanceText.setText(String.valueOf(balance));
            MainActivity.putIntPref("balance", balance, requireContext());
        }
    }

    /**
     * Only reachable from the confirmReset dialog, which is shown only when a project exists. The
     * steps are deleted and the cursor, filled marks and completion flags are cleared. The record
     * is written, then fillGrid reinserts zero steps and rebuilds grid before the chart is
     * redrawn.
     */
    private void resetGrid(DialogInterface dialog, int whichButton) {
        ProjectDatabase db = new ProjectDatabase(requireContext());
        db.deleteSteps(projectId);
        project.cursorY = 0;
        project.cursorX = 0;
        filledCells.clear();
        baselineSet = false;
        gridFilled = false;
        db.updateProject(project);
        fillGrid(project, db);
        db.close();
        updatePositionLabel();
        updateChart();
    }

    /**
     * The chosen index is saved. The matching name is embedded in single quotes in the setColor
     * call.
     */
    private void onColorSelected(DialogInterface dialog, int whichButton) {
        colorIndex = whichButton;
        saveInt("g3d_color", colorIndex);
        if (pageReady && webView != null) {
            webView.evaluateJavascript(
                "window.setColor('" + colorNames[colorIndex] + "');", null);
        }
        dialog.dismiss();
    }

    private void onStyleSelected(DialogInterface dialog, int whichButton) {
        styleIndex = whichButton;
        saveInt("g3d_style", styleIndex);
        if (pageReady && webView != null) {
            webView.evaluateJavascript(
                "window.setStyle('" + styleNames[styleIndex] + "');", null);
        }
        dialog.dismiss();
    }

    /**
     * With no project, the demo surface is rebuilt at once without asking. With a project, a
     * confirmation dialog leads to resetGrid.
     */
    private void confirmReset() {
        if (project == null) {
            grid = buildDefaultGrid();
            cursorX = 0;
            cursorY = 0;
            updateValueLabel();
            updateChart();
            return;
        }

        new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.reset_title))
                .setMessage(getString(R.string.reset_message))
                .setPositiveButton(getString(R.string.ok), this::resetGrid)
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    /**
     * Resolves the id (argument, then varsayilanProje, then "1"). If no record matches, it falls
     * back to the first project in the database and adopts that project's id. If there are no
     * projects, or a project has zero columns or rows, the demo grid is used.
     */
    private void loadProject() {
        Context context = requireContext();
        String requestedId = getArguments() != null ? getArguments().getString("projeId") : null;
        String fallbackId = MainActivity.getStringPref("varsayilanProje", context);
        if (requestedId != null && !requestedId.isEmpty()) {
            projectId = requestedId;
        } else if (fallbackId != null && !fallbackId.isEmpty()) {
            projectId = fallbackId;
        } else {
            projectId = "1";
        }

        ProjectDatabase db = new ProjectDatabase(context);
        project = db.findProject(projectId);
        if (project == null) {
            List<ProjectRecord> list = db.getAllProjects();
            if (!list.isEmpty()) {
                project = list.get(0);
                projectId = project.id;
            }
        }

        if (project != null && project.columns > 0 && project.rows > 0) {
            cursorX = project.cursorX;
            cursorY = project.cursorY;
            ArrayList<CellValue> values = db.getSteps(projectId);
            // The stored steps must number columns * rows; for example, a 4x3 project expects 12.
            // Any other count causes all steps to be replaced with zeros and the cursor to go back
            // to the origin.
            int expectedSize = project.columns * project.rows;
            if (values.size() != expectedSize) {
                // Delete and re-insert inside a single transaction
                db.deleteSteps(projectId);
                android.database.sqlite.SQLiteDatabase wdb = db.getWritableDatabase();
                wdb.beginTransaction();
                try {
                    for (int x = 0; x < project.columns; x++) {
                        for (int y = 0; y < project.rows; y++) {
                            android.content.ContentValues cv = new android.content.ContentValues();
                            cv.put("ProjeId", projectId);
                            // Adim receives x, the column, and Sira receives y, the row. This is
                            // the same order fillGrid passes to insertStep.
                            cv.put("Adim", x);
                            cv.put("Sira", y);
                            cv.put("Deger", 0);
                            wdb.insert("datalar", null, cv);
                        }
                    }
                    wdb.setTransactionSuccessful();
                } finally {
                    wdb.endTransaction();
                }
                cursorX = 0;
                cursorY = 0;
                values = db.getSteps(projectId);
            }
            grid = new int[project.rows][project.columns];
            // Steps whose row or column is out of range are ignored, so a malformed row cannot
            // overflow grid.
            for (CellValue value : values) {
                if (value.row >= 0 && value.row < project.rows
                        && value.column >= 0 && value.column < project.columns) {
                    grid[value.row][value.column] = value.value;
                }
            }
            // Persist as last opened project
            MainActivity.putStringPref("varsayilanProje", projectId, context);
        } else {
            grid = buildDefaultGrid();
        }

        db.close();
        // Filled marks and the completion flag are not stored, so each load starts with both
        // cleared. The cursor, by contrast, comes back from the record.
        gridFilled = false;
        filledCells.clear();
        updateValueLabel();
        updatePositionLabel();
    }

    /**
     * The defaults are style 2 (surface_grid), color 14 (Rainbow) and threshold 1. Cell numbers
     * and grid lines are on unless their "Off" key is true.
     */
    private void loadPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(requireContext());
        styleIndex = sp.getInt("g3d_style", 2);
        colorIndex = sp.getInt("g3d_color", 14);
        threshold = sp.getInt("g3d_threshold", 1);
        soundMuted = sp.getBoolean("noSound", false);
        reverseMode = sp.getBoolean("reverse", false);
        showCellNumbers = !sp.getBoolean("cellNumbersOff", false);
        showGridLines = !sp.getBoolean("gridLinesOff", false);
    }

    /**
     * Writes the grid row by row as a nested JSON array. For example, {{1,2},{3,4}} becomes
     * [[1,2],[3,4]], and an empty grid becomes [].
     */
    private String gridToJson(int[][] g) {
        StringBuilder str = new StringBuilder("[");
        for (int i = 0; i < g.length; i++) {
            if (i > 0) str.append(',');
            str.append('[');
            for (int j = 0; j < g[i].length; j++) {
                if (j > 0) str.append(',');
                str.append(g[i][j]);
            }
            str.append(']');
        }
        str.append(']');
        return str.toString();
    }

    private void playClick() {
        if (toneGenerator != null) {
            try { toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 80); } catch (Exception ignore) {}
        }
    }

    private void onApplyClick(View view) {
        playClick();
        applyCellValue();
    }

    private void onBaselineClick(View view) {
        playClick();
        captureBaseline();
    }

    /**
     * Each failed check shows a toast and returns, leaving the state unchanged. Any exception,
     * including one from the service call, goes to onSerialError, which also disconnects.
     */
    private void connectDevice() {
        try {
            if (deviceAddress == null || deviceAddress.isEmpty()) {
                showToast(getString(R.string.no_device_selected));
                return;
            }
            if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
                showToast(getString(R.string.invalid_device_address));
                return;
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                    && requireContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                showToast(getString(R.string.bluetooth_permission_missing));
                return;
            }
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                showToast(getString(R.string.bluetooth_not_supported));
                return;
            }
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
            showToast(getString(R.string.connecting));
            // Pending lets onDestroy and the menu paths disconnect even before onConnected sets True.
            connectionState = ConnectionState.Pending;
            BluetoothConnectTask connectTask = new BluetoothConnectTask(
                    getActivity().getApplicationContext(), device);
            serialService.connect(connectTask);
        } catch (Exception e) {
            onSerialError(e);
        }
    }

    private void disconnectDevice() {
        // The state is cleared first so applyCellValue stops at once. The service call is skipped
        // when nothing is bound.
        connectionState = ConnectionState.False;
        if (serialService != null) {
            serialService.disconnect();
        }
    }

    /**
     * Samples a fixed formula on a 30x30 grid spanning -3 to 3 on both axes, in steps of 6/29.
     * Each sample is multiplied by 100 and truncated to int. Column 0 maps to vx = -3 and column
     * 29 to vx = 3.
     */
    private int[][] buildDefaultGrid() {
        int size = 30;
        int[][] result = new int[size][size];
        double xMin = -3, xMax = 3, yMin = -3, yMax = 3;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double vx = xMin + (xMax - xMin) * x / (size - 1);
                double vy = yMin + (yMax - yMin) * y / (size - 1);
                double z = 3 * Math.pow(1 - vx, 2) * Math.exp(-(vx * vx) - Math.pow(vy + 1, 2))
                        - 10 * (vx / 5 - Math.pow(vx, 3) - Math.pow(vy, 5)) * Math.exp(-(vx * vx) - (vy * vy))
                        - 1.0 / 3.0 * Math.exp(-Math.pow(vx + 1, 2) - (vy * vy));
                result[y][x] = (int) (z * 100);
            }
        }
        return result;
    }

    /**
     * Returns Integer.MIN_VALUE for a grid with no values; findMin returns Integer.MAX_VALUE in
     * the same case.
     */
    private int findMax(int[][] g) {
        int max = Integer.MIN_VALUE;
        for (int[] row : g)
            for (int val : row)
                if (val > max) max = val;
        return max;
    }

    private int findMin(int[][] g) {
        int min = Integer.MAX_VALUE;
        for (int[] row : g)
            for (int val : row)
                if (val < min) min = val;
        return min;
    }

    private void pushZScale() {
        if (!pageReady || webView == null) return;
        // Locale.US keeps a dot as the decimal mark, so the text is a valid JavaScript number in
        // any locale. For example, threshold 4 gives "1.00".
        String zs = String.format(java.util.Locale.US, "%.2f", threshold * 0.25);
        webView.evaluateJavascript("window.setZScale(" + zs + ");", null);
    }

    private void applyCellValue() {
        // The checks run in a fixed order: a project exists, the grid is not complete, the state
        // is connected, and a baseline is set. Each failure shows its own toast.
        if (grid == null || project == null) return;
        if (gridFilled) {
            Toast.makeText(requireContext(), getString(R.string.grid_already_complete), Toast.LENGTH_SHORT).show();
            return;
        }
        if (connectionState != ConnectionState.True) {
            Toast.makeText(requireContext(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
            return;
        }
        if (!baselineSet) {
            Toast.makeText(requireContext(), getString(R.string.baseline_not_set), Toast.LENGTH_LONG).show();
            return;
        }

        ProjectDatabase db = new ProjectDatabase(requireContext());
        // The stored value is delta, not the raw reading. The in-memory copy is written only if
        // the cursor is inside grid.
        db.updateStep(projectId, cursorX, cursorY, delta);
        if (cursorY >= 0 && cursorY < grid.length
                && cursorX >= 0 && cursorX < grid[0].length) {
            grid[cursorY][cursorX] = delta;
        }
        db.close();

        // Success feedback
        if (!soundMuted && toneGenerator != null) {
            try { toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 150); } catch (Exception ignore) {}
        }
        if (vibrator != null) {
            try { vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE)); } catch (Exception ignore) {}
        }

        // Mark cell as filled and redraw
        int cellIdx = cursorY * project.columns + cursorX + 1;
        filledCells.add(cellIdx);
        updateChart();

        // Advance to next cell
        advanceCursor();
    }

    /**
     * Sends a full redraw. The argument order must match the page's renderAll: grid, min, max,
     * style, color, reverse, cell numbers, grid lines, z-scale and filled cells. Booleans
     * concatenate as the JavaScript literals true and false.
     */
    private void updateChart() {
        if (!pageReady || webView == null || grid == null || grid.length == 0) return;
        int maxVal = findMax(grid);
        int minVal = findMin(grid);
        String zs = String.format(java.util.Locale.US, "%.2f", threshold * 0.25);
        // Build filled cells JSON array
        StringBuilder fj = new StringBuilder("[");
        boolean first = true;
        for (int cell : filledCells) {
            if (!first) fj.append(',');
            fj.append(cell);
            first = false;
        }
        fj.append(']');
        String js = "window.renderAll(" +
                gridToJson(grid) + "," +
                minVal + "," + maxVal + "," +
                "'" + styleNames[styleIndex] + "'," +
                "'" + colorNames[colorIndex] + "'," +
                reverseMode + "," +
                showCellNumbers + "," +
                showGridLines + "," +
                zs + "," + fj.toString() +
                ");";
        webView.evaluateJavascript(js, null);
    }

    /**
     * Each byte is masked to 0 to 255 and appended as a char with that same code. This one-to-one
     * mapping is what lets processBuffer match the marker characters.
     */
    private void appendReceived(ArrayDeque<byte[]> datas) {
        for (byte[] data : datas) {
            for (byte b : data) {
                receiveBuffer.append((char) (b & 0xFF));
            }
        }
        processBuffer();
    }

    private void processBuffer() {
        // Four chars is the smallest input that can hold both two-char markers. The loop continues
        // while frames remain, so one chunk can yield several lines.
        while (receiveBuffer.length() >= 4) {
            int start = -1;
            for (int i = 0; i < receiveBuffer.length() - 1; i++) {
                if (receiveBuffer.charAt(i) == 'ú' && receiveBuffer.charAt(i + 1) == 'ú') {
                    start = i + 2;
                    break;
                }
            }
            // If there is no start marker, the text is kept for a later chunk, but anything longer
            // than 512 chars is discarded entirely.
            if (start == -1) {
                if (receiveBuffer.length() > 512) receiveBuffer.setLength(0);
                return;
            }
            int end = -1;
            for (int i = start; i < receiveBuffer.length() - 1; i++) {
                if (receiveBuffer.charAt(i) == 'û' && receiveBuffer.charAt(i + 1) == 'û') {
                    end = i;
                    break;
                }
            }
            // If the start marker is found but no end marker, the method waits for more data and
            // leaves the buffer untouched.
            if (end == -1) return;
            String line = receiveBuffer.substring(start, end).trim();
            // Deletes everything up to and including the end marker, which also drops any junk
            // before the start marker. For example, "xxúúF:100 A:530ûûúú" yields "F:100 A:530" and
            // leaves "úú" in the buffer.
            receiveBuffer.delete(0, end + 2);
            parseLine(line);
        }
    }

    private void parseLine(String line) {
        if ("SCAN_END".equals(line)) return;
        try {
            int idIdx = line.indexOf("I:");
            int freqIdx = line.indexOf("F:");
            int ampIdx = line.indexOf("A:");
            if (freqIdx < 0 || ampIdx <= freqIdx) return;
            if (idIdx >= 0 && freqIdx > idIdx) {
                try {
                    // An unreadable id skips only the title update; the frequency and amplitude
                    // are still parsed.
                    int id = Integer.parseInt(
                            line.substring(idIdx + 2, freqIdx).trim());
                    if (id != lastDeviceId) {
                        lastDeviceId = id;
                        updateDeviceTitle(id);
                    }
                } catch (NumberFormatException ignore) {
                }
            }
            String freq = line.substring(freqIdx + 2, ampIdx).trim();
            String ampStr = line.substring(ampIdx + 2).trim();
            // The value between "F:" and "A:" is stored in lastFrequency and passed as the first
            // argument of onReading; any parse failure drops the whole line silently.
            lastFrequency = Integer.parseInt(freq);
            int adcVal = Integer.parseInt(ampStr);
            onReading(lastFrequency, adcVal);
        } catch (Exception ignore) {
        }
    }

    /**
     * Reloads the baseline from varsayilanSinyal before each calculation, then shows the raw
     * value. Any delta of 1 or more, or -1 or less, vibrates and plays a tone, using a different
     * tone for each direction. A delta of 0 gives no feedback. Vibration happens even when sound
     * is muted.
     */
    private void onReading(int freqKhz, int raw) {
        try {
            baseline = MainActivity.getDefaultIntPref("varsayilanSinyal", getActivity().getApplicationContext());
            lastValue = raw;
            delta = (raw - baseline) / balance;
            if (valueText != null) {
                valueText.setText(String.valueOf(raw));
            }
            // Haptic + sound feedback — only when delta is in the change zone
            if (delta >= 1) {
                if (vibrator != null) {
                    try { vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE)); } catch (Exception ignore) {}
                }
                if (!soundMuted && toneGenerator != null) {
                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_HIGH_L, 100);
                }
            } else if (delta <= -1) {
                if (vibrator != null) {
                    try { vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE)); } catch (Exception ignore) {}
                }
                if (!soundMuted && toneGenerator != null) {
                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 100);
                }
            }
        } catch (Exception ignore) {}
    }

    /**
     * Localized labels in the same order as styleNames, so the dialog's index selects the matching
     * key.
     */
    private String[] getStyleLabels() {
        return new String[]{
            getString(R.string.style_surface), getString(R.string.style_wireframe),
            getString(R.string.style_surface_grid), getString(R.string.style_contour),
            getString(R.string.style_projections), getString(R.string.style_glass),
            getString(R.string.style_floor_map),
            getString(R.string.style_terrain), getString(R.string.style_terrain_grid),
            getString(R.string.style_heatmap),
            getString(R.string.style_scatter), getString(R.string.style_surface_scatter)
        };
    }

    @Override
    public void onSerialError(Exception e) {
        showToast(getString(R.string.connection_failed, e.getMessage()));
        disconnectDevice();
    }

    @Override
    public void onSerialData(byte[] data) {
        ArrayDeque<byte[]> tmp = new ArrayDeque<>();
        tmp.add(data);
        appendReceived(tmp);
    }

    @Override
    public void onConnectError(Exception e) {
        showToast(getString(R.string.connection_lost, e.getMessage()));
        disconnectDevice();
    }

    @Override
    public void onSerialChunks(ArrayDeque<byte[]> datas) {
        appendReceived(datas);
    }

    @Override
    public void onConnected() {
        showToast(getString(R.string.connected));
        connectionState = ConnectionState.True;
        try {
            if (serialService != null) serialService.write("G\r".getBytes());
        } catch (Exception ignore) {}
        try {
            if (serialService != null) serialService.write("I?\r".getBytes());
        } catch (Exception ignore) {}
    }

}
