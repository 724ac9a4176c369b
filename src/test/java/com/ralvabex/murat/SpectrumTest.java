/*
 * Drives the fft3d screen against a simulated MeasuringDevice. open connects it, addPeak and comb
 * shape the spectrum it reports, and scan presses start and waits for the finished status. Results
 * are read back from the last script the screen ran in its WebView: rows parses the z matrix
 * passed to renderFFT, and peakBin finds a row's strongest bin. callBridge plays the page's side,
 * calling the "Android" JavaScript interface by reflection and then idling the app, so clicked
 * points and chart images are handled before the assertions run.
 */
package com.ralvabex.murat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.ui.IdRes;
import device.MeasuringDevice;

@RunWith(RobolectricTestRunner.class)
public class SpectrumTest extends AppTest {

    /** Opens the screen connected, with the device streaming a reading every 4 ms. */
    static void open() throws Exception {
        AppHost.launch();
        // A reading every 4 ms keeps scans short; the window test slows the stream to 10 ms.
        MeasuringDevice.setStreamPeriodMs(4);
        AppHost.openMode("fft3d");
        AppHost.loadPage(IdRes.webView);
        AppHost.waitFor("the link", () -> AppHost.text(IdRes.errorText).equals("Connected"));
    }

    /** A comb of narrow peaks every period kHz: a tone of 100 / period cycles in each band of 100 samples. */
    static void comb(int period, int height, int fromKhz, int toKhz) {
        // Each call adds one narrow peak, at fromKhz, fromKhz + period and so on up to toKhz.
        for (int f = fromKhz; f <= toKhz; f += period) MeasuringDevice.addPeak(f, 1, height);
    }

    static void scan() {
        AppHost.click(IdRes.startButton);
        // startsWith is used because the finished status goes on to name the band count and any
        // averaging.
        AppHost.waitFor("the scan", () -> AppHost.text(IdRes.statusText).startsWith("Scan complete"));
    }

    /** The rows of z values that the screen last drew. */
    static List<double[]> rows() {
        String script = AppHost.lastScript(IdRes.webView);
        // The cut runs from the first row's bracket to the first "]]," plus one character, e.g.
        // "[a,b],[c,d]". Splitting on "],[" then gives one piece per row, with only the outer
        // brackets left to strip.
        String z = script.substring("window.renderFFT([".length(), script.indexOf("]],") + 1);
        List<double[]> rows = new ArrayList<>();
        for (String row : z.split("\\],\\[")) {
            String[] cells = row.replace("[", "").replace("]", "").split(",");
            double[] values = new double[cells.length];
            for (int i = 0; i < cells.length; i++) values[i] = Double.parseDouble(cells[i]);
            rows.add(values);
        }
        return rows;
    }

    static int peakBin(double[] row) {
        int best = 1;
        // The search starts at bin 1, so bin 0 is never reported, and on a tie the lower bin is
        // kept.
        for (int i = 1; i < row.length; i++) if (row[i] > row[best]) best = i;
        return best;
    }

    static Object bridge() {
        // The result is the object registered under the name "Android" on the screen's WebView.
        return shadowOf((WebView) AppHost.controller.get().findViewById(IdRes.webView)).getJavascriptInterface("Android");
    }

    static void callBridge(String method, String... args) throws Exception {
        Object bridge = bridge();
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        // The lookup expects every parameter to be a String, so only bridge methods of that shape
        // can be called this way.
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
        // Idling lets queued main-thread work finish before the caller checks the screen.
        AppHost.idle();
    }

    static String pngBase64() {
        // A blank 400 × 200 bitmap is enough here, since only a valid PNG in Base64 is needed.
        Bitmap chart = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        chart.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
    }

    static void select(int spinnerId, int position) {
        ((Spinner) AppHost.controller.get().findViewById(spinnerId)).setSelection(position);
        AppHost.idle();
    }

    @Test
    public void startRequestsEachBandPointByPointAndFindsEnergyOnlyInThePeaksBands() throws Exception {
        open();
        MeasuringDevice.addPeak(250, 10, 100);
        MeasuringDevice.addPeak(730, 10, 100);
        // Peaks at 250 and 730 kHz fall in bands 2 and 7 of the ten 100 kHz bands.
        scan();
        assertEquals("Scan complete: 10 bands", AppHost.text(IdRes.statusText));
        List<String> commands = MeasuringDevice.current().commands();
        List<String> expected = new ArrayList<>();
        for (int f = 1; f <= 1000; f++) expected.add("F:" + f);
        // Only the last 1000 commands are compared, so anything sent before the scan is ignored.
        // The scan must ask for each kHz from 1 to 1000 once, in rising order.
        assertEquals(expected, commands.subList(commands.size() - 1000, commands.size()));
        List<double[]> rows = rows();
        assertEquals(10, rows.size());
        for (int band = 0; band < 10; band++) {
            double[] row = rows.get(band);
            // Each drawn row holds 256 bins.
            assertEquals(256, row.length);
            // A flat band has no energy left once its mean is taken off: every bin is at -200 dB.
            assertEquals("band " + band, band == 2 || band == 7, row[peakBin(row)] > -100);
        }
    }

    @Test
    public void aSecondScanAveragesWithTheFirst() throws Exception {
        open();
        // Position 0 of the band width spinner gives five bands, as the status below shows.
        select(IdRes.bandWidthSpinner, 0);
        // A broad bump: a reading that lags its request by one point changes it very little.
        MeasuringDevice.addPeak(50, 20, 40);
        scan();
        int bin = peakBin(rows().get(0));
        // The second scan is read at this same bin, so one frequency is compared across scans.
        double first = rows().get(0)[bin];
        MeasuringDevice.addPeak(50, 20, 120);
        scan();
        assertEquals("Scan complete: 5 bands, average of 2 scans", AppHost.text(IdRes.statusText));
        // The bump is four times higher, 12.04 dB; the average of the two scans' decibels is half that.
        assertEquals(first + 6.02, rows().get(0)[bin], 0.1);
    }

    @Test
    public void onlyWholeScansInOneScaleAreAveraged() throws Exception {
        open();
        select(IdRes.bandWidthSpinner, 0);
        MeasuringDevice.addPeak(50, 20, 40);
        AppHost.click(IdRes.startButton);
        AppHost.waitFor("the second band", () -> AppHost.text(IdRes.statusText).startsWith("Band 2/5"));
        // Stopping in band 2 leaves a partial scan; the full scan after it reports no average, so
        // the partial one is not counted.
        AppHost.click(IdRes.stopButton);
        scan();
        assertEquals("Scan complete: 5 bands", AppHost.text(IdRes.statusText));
        int bin = peakBin(rows().get(0));
        double first = rows().get(0)[bin];
        MeasuringDevice.addPeak(50, 20, 120);
        scan();
        assertEquals(first + 6.02, rows().get(0)[bin], 0.1);
        // Decibels and linear amplitudes are not averaged together.
        AppHost.click(IdRes.scaleButton);
        scan();
        assertEquals("Scan complete: 5 bands", AppHost.text(IdRes.statusText));
    }

    @Test
    public void stopEndsTheRequestsAndResetClearsTheChart() throws Exception {
        open();
        comb(4, 80, 2, 1000);
        AppHost.click(IdRes.startButton);
        // Waiting for more than 20 commands makes sure the stop comes in mid-scan.
        AppHost.waitFor("a few points", () -> MeasuringDevice.current().commands().size() > 20);
        AppHost.click(IdRes.stopButton);
        assertEquals("Scan stopped", AppHost.text(IdRes.statusText));
        AppHost.pause(100);
        int sent = MeasuringDevice.current().commands().size();
        AppHost.pause(100);
        // The first pause lets anything already queued arrive; after that the count must not grow
        // over the second pause.
        assertEquals(sent, MeasuringDevice.current().commands().size());

        AppHost.click(IdRes.resetButton);
        assertEquals("", AppHost.text(IdRes.statusText));
        // Reset redraws the chart with every z value at zero.
        for (double[] row : rows()) for (double v : row) assertEquals(0.0, v, 0);
    }

    @Test
    public void theSettingsChangeWhatIsDrawn() throws Exception {
        open();
        select(IdRes.bandWidthSpinner, 1);
        // Band width position 1 gives eight rows.
        assertEquals(8, rows().size());
        select(IdRes.sampleRateSpinner, 0);
        // Sample rate position 0 gives 50 kHz bands, as the labels '0-50' and '50-100' show.
        assertTrue(AppHost.lastScript(IdRes.webView).contains("],['0-50','50-100',"));
        ((SeekBar) AppHost.controller.get().findViewById(IdRes.zoomSeekBar)).setProgress(150);
        ((SeekBar) AppHost.controller.get().findViewById(IdRes.noiseSeekBar)).setProgress(60);
        // The zoom text is the progress divided by 100, so 150 gives 1.5x; the noise text is the
        // progress negated, so 60 gives -60 dB.
        assertEquals("1.5x", AppHost.text(IdRes.zoomText));
        assertEquals("-60 dB", AppHost.text(IdRes.noiseText));
        AppHost.click(IdRes.peaksButton);
        // Pressing peaks redraws, and the render call ends with zoom 1.50, noise -60.0 and the
        // scale name.
        assertTrue(AppHost.lastScript(IdRes.webView).endsWith(",null,1.50,-60.0,'dB');"));
        AppHost.click(IdRes.scaleButton);
        assertEquals("Linear", AppHost.text(IdRes.scaleButton));
        assertTrue(AppHost.lastScript(IdRes.webView).endsWith(",'Lin');"));
        AppHost.click(IdRes.gridButton);
        // The grid switch sends only its own call; later full redraws append it, as the second
        // peaks press shows.
        assertEquals("window.setGridVisible(false)", AppHost.lastScript(IdRes.webView));
        AppHost.click(IdRes.peaksButton);
        assertTrue(AppHost.lastScript(IdRes.webView).endsWith(",'Lin');window.setGridVisible(false);"));

        // With 50 kHz bands two points share each kHz, so the 4 kHz comb is 12.5 cycles a band.
        comb(4, 80, 2, 1000);
        // Window position 4 is the rectangle, by the order named in the window test below.
        select(IdRes.windowSpinner, 4);
        scan();
        assertEquals(64, peakBin(rows().get(0)));
    }

    @Test
    public void aClickedPointIsDescribed() throws Exception {
        open();
        // The arguments are frequency, band label and value; the screen shows them joined by " | "
        // and makes the band text visible.
        callBridge("onPointClicked", "12.5", "0-100", "33.10");
        assertEquals(View.VISIBLE, AppHost.controller.get().findViewById(IdRes.bandText).getVisibility());
        assertEquals("12.5 kHz | 0-100 | 33.10", AppHost.text(IdRes.bandText));
    }

    /**
     * Native graphics mode is needed here so that Bitmap.compress in pngBase64 produces real PNG
     * bytes.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void captureSavesTheChartImageAsPdf() throws Exception {
        open();
        AppHost.click(IdRes.captureButton);
        // Capture only asks the page for its image; the PDF is written when the page answers
        // through onChartImage.
        assertEquals("window.captureChart()", AppHost.lastScript(IdRes.webView));
        callBridge("onChartImage", "");
        assertEquals("No chart data", ShadowToast.getTextOfLatestToast());
        callBridge("onChartImage", pngBase64());
        // The file name is RalvaBex_FFT3D_ followed by eight digits, an underscore and six digits.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("PDF saved: RalvaBex_FFT3D_\\d{8}_\\d{6}\\.pdf"));
    }

    @Test
    public void shareGoesThroughTheFileProvider() throws Exception {
        open();
        AppHost.menu(IdRes.menuShare);
        assertEquals("content://com.ralvabex.murat.fileprovider/shared/ralvabex_share.png", AppHost.sharedStream());
    }

    @Test
    public void theDevicesMenuOpensTheDeviceList() throws Exception {
        open();
        // The device list is opened for the fft3d mode.
        assertEquals("fft3d", AppHost.devicesMenuMode(IdRes.menuReset));
    }

    @Test
    public void everyWindowKeepsTheToneAndLeaksLessThanTheRectangle() throws Exception {
        open();
        // Every point must be read at its own frequency: a slower stream leaves the app time to ask
        // for the next one. The comb is alike on both sides of 100 kHz, so a reading that the
        // stream sent before the scan began is worth the first point's.
        MeasuringDevice.setStreamPeriodMs(10);
        // Five bands, so row 0 covers the comb's lower end.
        select(IdRes.bandWidthSpinner, 0);
        comb(5, 80, 3, 500);
        scan();
        // Hanning, Hamming, Blackman, Flat Top, Rectangular: the same tone height, and away from the
        // tone the rectangle leaks most, then Hamming, Hanning, Blackman and Flat Top.
        double[] tone = new double[5];
        double[] leak = new double[5];
        for (int w = 0; w < 5; w++) {
            // Each window choice redraws from the stored scan without rescanning, so all five rows
            // come from the same readings.
            select(IdRes.windowSpinner, w);
            double[] row = rows().get(0);
            tone[w] = row[peakBin(row)];
            // Leak is read at one fixed bin, 142, for every window.
            leak[w] = row[142];
        }
        // The tone falls between two bins, where the rectangle's narrow peak loses about 0.1 dB.
        for (int w = 0; w < 4; w++) assertEquals(tone[4], tone[w], 0.15);
        assertTrue(leak[4] > leak[1] && leak[1] > leak[0] && leak[0] > leak[2] && leak[2] > leak[3]);
    }

    @Test
    public void peaksAreOnePerBandAndFiveInAll() throws Exception {
        open();
        comb(4, 80, 2, 1000);
        comb(10, 30, 5, 1000);
        scan();
        // Switching to the rectangular window redraws, so the script read next reflects both
        // combs.
        select(IdRes.windowSpinner, 4);
        String script = AppHost.lastScript(IdRes.webView);
        // The text between "],y:[" and "],z:[" is the list of bands holding a marked peak; it must
        // have five entries, all different.
        String bands = script.substring(script.indexOf("],y:[") + 5, script.indexOf("],z:["));
        assertEquals(5, bands.split(",").length);
        assertEquals(5, new java.util.HashSet<>(List.of(bands.split(","))).size());
    }
}
