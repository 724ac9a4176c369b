/*
 * Tests the signallog screen, which records readings into a SignalStore, charts them by time range
 * in a web view and exports them. Recording starts and stops with the sweep button; storeAt()
 * writes samples straight into the store with a chosen time, so range, statistics, filter and
 * export tests need no device. The chart is checked through the last script run on its web view,
 * and the count through the "Records: N" text. Each test opens the screen and waits for the
 * Bluetooth link first.
 */
package com.ralvabex.murat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import app.ui.IdRes;
import device.MeasuringDevice;

@RunWith(RobolectricTestRunner.class)
public class SignalLogTest extends AppTest {

    private static SignalLogFragment open() {
        AppHost.launch();
        SignalLogFragment screen = (SignalLogFragment) AppHost.openMode("signallog");
        AppHost.loadPage(IdRes.chartView);
        // The status reads "Bluetooth connected" once the link is up.
        AppHost.waitFor("the link", () -> AppHost.text(IdRes.statusText).equals("Bluetooth connected"));
        return screen;
    }

    private static int count() {
        // Reads N from the "Records: N" text.
        return Integer.parseInt(AppHost.text(IdRes.countText).replace("Records: ", ""));
    }

    /**
     * Starts recording, waits until at least samples records are counted, then stops; more may be
     * stored before the stop takes effect.
     */
    private static void record(int samples) {
        AppHost.click(IdRes.sweepButton);
        AppHost.waitFor(samples + " samples", () -> count() >= samples);
        AppHost.click(IdRes.sweepButton);
    }

    /**
     * Stores a sample with the given time in milliseconds, frequency and RSSI, bypassing the
     * device.
     */
    private static void storeAt(long time, int frequency, int rssi) {
        SignalStoreTest.storeAt(AppHost.controller.get(), time, frequency, rssi);
    }

    @Test
    public void scanShowsTheLiveRssiWithItsColour() {
        open();
        // A peak of height 120 at 800 kHz reads 60 + 120 = 180.
        MeasuringDevice.addPeak(800, 50, 120);
        AppHost.type(IdRes.frequencyInput, "800");
        AppHost.click(IdRes.scanButton);
        AppHost.waitFor("the reading", () -> AppHost.text(IdRes.rssiText).equals("180"));
        assertEquals("800 kHz", AppHost.text(IdRes.scanRangeText));
        // The live RSSI text is drawn in the colour 0xFF00E5A0 for this reading.
        assertEquals(0xFF00E5A0, ((android.widget.TextView) AppHost.controller.get().findViewById(IdRes.rssiText)).getCurrentTextColor());
        assertTrue(MeasuringDevice.current().commands().contains("F:800"));

        AppHost.click(IdRes.stopButton);
        // Stop hides the scan panel.
        assertEquals(android.view.View.GONE, AppHost.controller.get().findViewById(IdRes.scanPanel).getVisibility());
    }

    @Test
    public void frequenciesFrom1To30000AreAccepted() {
        open();
        for (String bad : new String[]{"0", "30001"}) {
            AppHost.type(IdRes.frequencyInput, bad);
            AppHost.click(IdRes.scanButton);
            // Both values outside 1 to 30000 give the same toast.
            assertEquals("The frequency must be 1 to 30000 kHz", ShadowToast.getTextOfLatestToast());
        }
        AppHost.type(IdRes.frequencyInput, "");
        AppHost.click(IdRes.scanButton);
        // An empty field gets its own toast.
        assertEquals("Enter a frequency", ShadowToast.getTextOfLatestToast());
        AppHost.type(IdRes.frequencyInput, "1");
        AppHost.click(IdRes.scanButton);
        AppHost.type(IdRes.frequencyInput, "30000");
        AppHost.click(IdRes.scanButton);
        AppHost.waitFor("the commands", () -> MeasuringDevice.current().commands().contains("F:30000"));
        // The rejected inputs sent nothing: only G and I? from opening, then both limits.
        assertEquals(List.of("G", "I?", "F:1", "F:30000"), MeasuringDevice.current().commands());
    }

    @Test
    public void recordingFromTheStreamStoresSamplesAndRefreshesEveryTen() {
        open();
        // Starting to record sends a second G and switches the button's label.
        AppHost.click(IdRes.sweepButton);
        assertEquals("Stop recording", AppHost.text(IdRes.sweepButton));
        AppHost.waitFor("the second G", () -> MeasuringDevice.current().commands().equals(List.of("G", "I?", "G")));
        AppHost.waitFor("ten samples", () -> count() >= 10);
        // The chart has been redrawn with the recorded samples.
        assertTrue(AppHost.lastScript(IdRes.chartView).startsWith("window.renderLog(["));
        AppHost.click(IdRes.sweepButton);
        assertEquals("Recording stopped", AppHost.text(IdRes.messageText));
        int stored = new SignalStore(AppHost.controller.get()).getCount();
        // Recording stops at once, but up to this point it stored at least ten samples.
        assertTrue(stored >= 10);
        AppHost.pause(100);
        // After 100 ms the count has not grown, so nothing is stored after the stop.
        assertEquals(stored, new SignalStore(AppHost.controller.get()).getCount());
    }

    @Test
    public void recordingWithAScanStoresOneSampleATickAndItsDecibels() {
        open();
        // A reading every 20 ms at level 100, so the tick count below bounds how many samples can
        // be stored.
        MeasuringDevice.setStreamPeriodMs(20);
        MeasuringDevice.setBaseLevel(100);
        AppHost.type(IdRes.frequencyInput, "2500");
        AppHost.click(IdRes.scanButton);
        long start = System.currentTimeMillis();
        record(10);
        // At most one reading per tick of the stream, and one that was on its way when recording began.
        long ticks = (System.currentTimeMillis() - start) / 20 + 2;
        int stored = new SignalStore(AppHost.controller.get()).getCount();
        assertTrue(stored + " samples in " + ticks + " ticks", stored <= ticks);
        long repeats = MeasuringDevice.current().commands().stream().filter("F:2500"::equals).count();
        // F:2500 was sent again and again, at least ten times, while recording with the scan on.
        assertTrue(repeats >= 10);
        // The newest sample at 2500 kHz over all time: frequency, earliest and latest time, and a
        // limit of one.
        SignalStore.LogEntry last = new SignalStore(AppHost.controller.get()).getEntries(2500, 0, Long.MAX_VALUE, 1).get(0);
        assertEquals(100, last.rssi);
        // A reading of 100 is stored as 40 dB, with the device index 7 that the simulated device
        // reports.
        assertEquals(40.0, last.db, 1e-9);
        assertEquals(7, last.deviceIndex);
    }

    @Test
    public void aReadingOfZeroIsStoredAsZeroDecibels() {
        SignalLogFragment screen = open();
        MeasuringDevice.setBaseLevel(0);
        record(10);
        for (SignalStore.LogEntry entry : new SignalStore(AppHost.controller.get()).getAllEntries()) {
            // Only readings of 0 are checked; each must be stored as 0 dB, not as an undefined
            // value.
            if (entry.rssi == 0) assertEquals(0.0, entry.db, 0);
        }
    }

    @Test
    public void eachRangeButtonGivesItsBucketsLabelsAndTitle() {
        open();
        long now = System.currentTimeMillis();
        // Samples 2 minutes, 3 days and 100 days old fall into different ranges.
        storeAt(now - 2 * 60_000L, 100, 50);
        storeAt(now - 3 * 86_400_000L, 100, 70);
        storeAt(now - 100 * 86_400_000L, 100, 90);
        // Each row holds a button id as text, its title, a regex for the first label and the
        // number of labels expected.
        String[][] ranges = {
                {String.valueOf(IdRes.hourRangeButton), "Last hour", "'\\d\\d:\\d\\d'", "1"},
                {String.valueOf(IdRes.dayRangeButton), "Last 24 hours", "'\\d\\d:\\d\\d'", "1"},
                {String.valueOf(IdRes.weekRangeButton), "Last 7 days", "'\\d\\d/\\d\\d \\d\\d:\\d\\d'", "2"},
                {String.valueOf(IdRes.monthRangeButton), "Last 30 days", "'\\d\\d/\\d\\d'", "2"},
                {String.valueOf(IdRes.yearRangeButton), "Last year", "'\\d\\d/\\d\\d/\\d\\d'", "3"}};
        for (String[] range : ranges) {
            AppHost.click(Integer.parseInt(range[0]));
            String script = AppHost.lastScript(IdRes.chartView);
            String labels = script.substring("window.renderLog([".length(), script.indexOf(']'));
            // Labels are counted between the opening bracket and the first ]: the hour and day
            // ranges hold one sample, week and month hold two, and the year holds all three.
            assertEquals(script, Integer.parseInt(range[3]), labels.split(",").length);
            assertTrue(script, labels.split(",")[0].matches(range[2]));
            // The title is followed by "All frequencies", as no frequency is selected.
            assertTrue(script, script.contains("'" + range[1] + "  All frequencies  -  "));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h731dp-port")
    public void theRangeButtonsKeepTheirLabelsOnOneLineInPortrait() {
        open();
        for (int id : new int[]{IdRes.hourRangeButton, IdRes.dayRangeButton, IdRes.weekRangeButton, IdRes.monthRangeButton, IdRes.yearRangeButton}) {
            android.widget.TextView button = AppHost.controller.get().findViewById(id);
            // Each label must fit on one line at that width.
            assertEquals(button.getText().toString(), 1, button.getLineCount());
        }
    }

    @Test
    public void theStatisticsLineWeighsEachBucketByItsCount() {
        open();
        long now = System.currentTimeMillis();
        // Ten samples of 100 in one bucket and one of 200 in another.
        for (int i = 0; i < 10; i++) storeAt(now - 10 * 60_000L, 100, 100);
        storeAt(now - 5 * 60_000L, 100, 200);
        AppHost.click(IdRes.hourRangeButton);
        // The average is weighted by count: (10 × 100 + 200) / 11 = 109.09, shown as 109.1; an
        // unweighted mean of the two buckets would be 150.
        assertEquals("11 samples | avg 109.1 | min 100.0 | max 200.0", AppHost.text(IdRes.statsText));
        // Each bucket holds a single value, so its three series each read 100 then 200.
        assertTrue(AppHost.lastScript(IdRes.chartView).contains("[100.0,200.0],[100.0,200.0],[100.0,200.0]"));
    }

    @Test
    public void theFrequencyFilterSpinnerNarrowsTheChart() {
        open();
        long now = System.currentTimeMillis();
        storeAt(now - 60_000L, 100, 50);
        storeAt(now - 60_000L, 900, 150);
        // Starting and stopping recording refreshes the spinner so it lists the stored
        // frequencies.
        AppHost.click(IdRes.sweepButton);
        AppHost.click(IdRes.sweepButton);
        Spinner spinner = AppHost.controller.get().findViewById(IdRes.freqSpinner);
        // Three items: the 100 and 900 kHz samples, plus one more ahead of them.
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("900 kHz", spinner.getAdapter().getItem(2));
        spinner.setSelection(2);
        // Idles so the spinner's selection callback runs before the chart is read.
        AppHost.idle();
        assertEquals("900 kHz", AppHost.text(IdRes.selectedFreqText));
        // Only the 900 kHz sample, 150, is left in the chart's series, and the title names 900
        // kHz.
        assertTrue(AppHost.lastScript(IdRes.chartView).contains("[150.0],[150.0],[150.0],'Last hour  900 kHz  -  "));
    }

    @Test
    public void theLogDialogListsTheSamplesAndExportsCsv() throws Exception {
        open();
        storeAt(System.currentTimeMillis(), 440, 77);
        AppHost.menu(IdRes.action_show_logs);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title counts the stored samples.
        assertEquals("Signal log (1)", shadowOf(dialog).getTitle().toString());
        WebView table = (WebView) shadowOf(dialog).getView();
        // The dialog's table is HTML loaded into a WebView, one row per sample.
        assertTrue(shadowOf(table).getLastLoadDataWithBaseURL().data.contains("<td class='freq'>440 kHz</td><td class='rssi'>77</td>"));
        // The positive button exports the listed samples to CSV.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().matches("CSV saved: RalvaBex_SignalLog_\\d{8}_\\d{6}\\.csv \\(1 records\\)"));
    }

    @Test
    public void csvExportWritesEverySampleToDownloads() throws Exception {
        open();
        storeAt(1_700_000_000_000L, 440, 77);
        AppHost.menu(IdRes.action_export_csv);
        // Reads the first file in Downloads, taken to be the only one written in this test.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals("Time,Frequency (kHz),RSSI,dB,Device", lines.get(0));
        // The row ends with frequency, RSSI, 0.00 dB and device 7; the time goes first.
        assertTrue(lines.get(1), lines.get(1).endsWith(",440,77,0.00,7"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfExportComesFromTheChartImage() throws Exception {
        SignalLogFragment screen = open();
        AppHost.click(IdRes.pdfButton);
        // The PDF button asks the page for an image of its chart rather than drawing it natively.
        assertEquals("window.captureChart()", AppHost.lastScript(IdRes.chartView));
        // The page would answer through the "Android" bridge; the test calls its onChartImage
        // itself with a blank 400 by 200 PNG.
        Object bridge = shadowOf((WebView) AppHost.controller.get().findViewById(IdRes.chartView)).getJavascriptInterface("Android");
        Method onChartImage = bridge.getClass().getMethod("onChartImage", String.class);
        // Lets reflection call the method even when the bridge's class is not public.
        onChartImage.setAccessible(true);
        Bitmap chart = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        chart.compress(Bitmap.CompressFormat.PNG, 100, png);
        onChartImage.invoke(bridge, Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
        AppHost.idle();
        String saved = ShadowToast.getTextOfLatestToast();
        assertTrue(saved, saved.matches("PDF saved: RalvaBex_SignalLog_\\d{8}_\\d{6}\\.pdf"));
        // Cutting the 11 chars of "PDF saved: " leaves the file name in Downloads.
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), saved.substring(11));
        // The file starts with the PDF header.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void clearAsksThenEmptiesTheLog() {
        open();
        storeAt(System.currentTimeMillis(), 440, 77);
        AppHost.click(IdRes.clearButton);
        // Clearing happens only after the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("Log cleared", ShadowToast.getTextOfLatestToast());
        assertEquals("Records: 0", AppHost.text(IdRes.countText));
        // Both the shown count and the store are empty.
        assertEquals(0, new SignalStore(AppHost.controller.get()).getCount());
    }

    @Test
    public void theDevicesMenuOpensTheDeviceList() {
        open();
        // The action_logs_device item opens the device list with this screen's mode.
        assertEquals("signallog", AppHost.devicesMenuMode(IdRes.action_logs_device));
    }
}
