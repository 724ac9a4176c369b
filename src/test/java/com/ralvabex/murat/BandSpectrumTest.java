/*
 * Drives the band spectrum screen end to end under Robolectric, checking the commands that
 * MeasuringDevice recorded along with the texts, toasts, page scripts, files and preferences the
 * screen produced. The helpers share one order: launch, pick the mode, wait for the link, then
 * press Stop so the device stops streaming and later commands arrive only as answers. App and
 * device threads run for real, so checks that follow a click usually wait through waitFor or
 * waitAdvancing. AppTest closes the app after each test.
 */
package com.ralvabex.murat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.ui.IdRes;
import device.MeasuringDevice;

@RunWith(RobolectricTestRunner.class)
public class BandSpectrumTest extends AppTest {

    /** Opens the screen connected; Stop (X) ends the device's stream so that only answers arrive. */
    static void open() {
        AppHost.launch();
        AppHost.openMode("bandspectrum");
        // Only open runs the chart page's loaded callback; openMulti skips this step.
        AppHost.loadPage(IdRes.chart);
        // The wait ends once the device has seen I?, so the link's G and I? are recorded before
        // Stop adds X, which is why later command lists begin G, I?, X.
        AppHost.waitForLink();
        AppHost.click(IdRes.stopButton);
        // Real time, so Stop's X reaches the device and any reading already in flight is handled
        // before the test starts.
        AppHost.pause(100);
    }

    /**
     * Looks up the current device on each call, so it follows the device of the latest launch;
     * with no device connected the call fails.
     */
    static List<String> commands() {
        return MeasuringDevice.current().commands();
    }

    /**
     * Does not wait: checking the fields and sending S happen in the screen, so each caller waits
     * for its own outcome.
     */
    static void scan(String start, String end, String step) {
        AppHost.type(IdRes.startFreq, start);
        AppHost.type(IdRes.endFreq, end);
        AppHost.type(IdRes.stepFreq, step);
        AppHost.click(IdRes.scanButton);
    }

    static void scanToTheEnd(String start, String end, String step) {
        scan(start, end, step);
        // The screen writes a status starting "Scan #" only when a scan completes, as in "Scan #1
        // complete: 11 points, …".
        AppHost.waitFor("the end of the scan", () -> AppHost.text(IdRes.statusText).startsWith("Scan #"));
    }

    static void go(int level) {
        MeasuringDevice.setBaseLevel(level);
        // The count is taken first so the wait needs a new command and the RSSI text at once; the
        // text alone could already match after an earlier go with the same level.
        int before = commands().size();
        AppHost.click(IdRes.goButton);
        AppHost.waitFor("the reading", () -> commands().size() > before && AppHost.text(IdRes.singleRssiText).equals(String.valueOf(level)));
    }

    /** Sets multi-device rounds of the given count on the mode selector, then opens the screen linked, its stream stopped. */
    static void openMulti(int devices, int deviceId) {
        AppHost.launch();
        // The mode and device count are set on the selector before openMode picks the screen.
        AppHost.click(IdRes.multiDeviceButton);
        AppHost.type(IdRes.deviceCountInput, String.valueOf(devices));
        // Only the device with this id answers, so openMulti(2, 1) leaves #2 silent, as
        // autoWithSeveralDevicesPollsThemInRounds shows.
        MeasuringDevice.setDeviceId(deviceId);
        AppHost.openMode("bandspectrum");
        AppHost.waitForLink();
        AppHost.click(IdRes.stopButton);
        AppHost.pause(100);
    }

    @Test
    public void aScanSendsTheSweepAndReportsItsPeak() {
        open();
        MeasuringDevice.addPeak(150, 20, 100);
        scanToTheEnd("100", "200", "10");
        // A sweep from 100 to 200 in steps of 10 has (200 - 100) / 10 + 1 = 11 points, and the
        // peak is reported at 150 kHz, where it was added.
        assertEquals("Scan #1 complete: 11 points, peak 150 kHz = 160", AppHost.text(IdRes.statusText));
        assertEquals("S:100:200:10", commands().get(commands().size() - 1));
        assertEquals("Sent: S:100:200:10↵", AppHost.text(IdRes.rawText));
    }

    @Test
    public void theScanIsValidatedBeforeAnythingIsSent() {
        open();
        // Each row is refused: start 0, start equal to end, step 0, and a start that is not a
        // number.
        String[][] invalid = {{"0", "100", "10"}, {"100", "100", "10"}, {"100", "200", "0"}, {"a", "200", "10"}};
        for (String[] fields : invalid) {
            // Reset so a toast left by the previous row cannot satisfy this row's check.
            ShadowToast.reset();
            scan(fields[0], fields[1], fields[2]);
            assertEquals("Invalid input", ShadowToast.getTextOfLatestToast());
        }
        scan("1", "2", "1");
        AppHost.waitFor("the scan", () -> commands().contains("S:1:2:1"));
        // No refused scan reached the device: only the link's G and I?, open's X, then the valid
        // sweep.
        assertEquals(List.of("G", "I?", "X", "S:1:2:1"), commands());
    }

    @Test
    public void stopSendsX() {
        open();
        AppHost.click(IdRes.stopButton);
        assertEquals("Scan stopped", AppHost.text(IdRes.statusText));
        // The first X is the one open sent.
        AppHost.waitFor("X", () -> commands().equals(List.of("G", "I?", "X", "X")));
    }

    @Test
    public void autoWithOneDeviceRescansAfterEachScan() {
        open();
        AppHost.click(IdRes.autoButton);
        // No field was typed, so the sweep uses the screen's own range, 1 to 1000 in steps of 10.
        AppHost.waitFor("the first scan", () -> commands().contains("S:1:1000:10"));
        // The next scan is posted with a delay on the main looper, so its clock must advance for
        // the count of S commands to reach three.
        AppHost.waitAdvancing(100, "three scans", () -> commands().stream().filter(c -> c.startsWith("S:")).count() >= 3);
        AppHost.click(IdRes.stopButton);
    }

    @Test
    public void stopRightAfterAnAutoScanEndsStartsNoOther() {
        open();
        AppHost.click(IdRes.autoButton);
        AppHost.waitFor("the first scan's end", () -> AppHost.text(IdRes.statusText).startsWith("Scan #1 complete"));
        AppHost.click(IdRes.stopButton);
        // A second of looper time lets any posted rescan fall due; exactly one S proves Stop
        // dropped it.
        AppHost.advance(1000);
        AppHost.pause(100);
        assertEquals(1, commands().stream().filter(c -> c.startsWith("S:")).count());
    }

    /**
     * Counts live threads with a runTone frame anywhere in their stack; a tone started again
     * before the old thread ended would make it two.
     */
    static long toneThreads() {
        return Thread.getAllStackTraces().values().stream()
                .filter(stack -> java.util.Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("runTone")))
                .count();
    }

    @Test
    public void aToneStoppedAndStartedAgainAtOnceStillPlaysAlone() {
        open();
        AppHost.type(IdRes.zeroInput, "128");
        // With the zero at 128, a level of 60 is 68 below it, so a tone is already playing when
        // the scan starts.
        go(60);
        AppHost.pause(100);
        // Every other point is at the zero: the tone stops there and starts again at the next one.
        for (int f = 100; f < 200; f += 20) MeasuringDevice.addPeak(f, 1, 68);
        AppHost.type(IdRes.startFreq, "100");
        AppHost.type(IdRes.endFreq, "200");
        AppHost.type(IdRes.stepFreq, "10");
        AppHost.click(IdRes.autoButton);
        AppHost.waitFor("the first scan's end", () -> AppHost.text(IdRes.statusText).startsWith("Scan #1 complete"));
        AppHost.pause(150);
        // After 150 ms any stopped tone thread has had time to end, leaving exactly one.
        assertEquals(1, toneThreads());
        AppHost.click(IdRes.stopButton);
    }

    @Test
    public void autoWithSeveralDevicesPollsThemInRounds() {
        // Two devices in each round, but only #1 answers.
        openMulti(2, 1);
        AppHost.click(IdRes.autoButton);
        // Round 1 ends with #1 done, 1 of 2 devices.
        AppHost.waitFor("the first device", () -> AppHost.text(IdRes.statusText).startsWith("Tamamlandı: #1 (1/2) Tur:1"));
        AppHost.waitAdvancing(100, "the second round", () -> AppHost.text(IdRes.statusText).startsWith("Tamamlandı: #1 (1/2) Tur:2"));
        // The warning names the silent #2 and counts 1 of 2 active.
        assertEquals("✗ Yanıt yok: #2 | Aktif: 1/2", AppHost.text(IdRes.warningText));
    }

    @Test
    public void roundsWarmUpThenKeepABaselineThenCompareAndNameMissingDevices() throws Exception {
        // Three devices, only #2 answering; the sweep 100 to 300 in steps of 50 has 5 points.
        openMulti(3, 2);
        AppHost.type(IdRes.startFreq, "100");
        AppHost.type(IdRes.endFreq, "300");
        AppHost.type(IdRes.stepFreq, "50");
        AppHost.click(IdRes.autoButton);
        // Round 1 is the warm-up, round 2 stores the baseline and round 3 compares against it.
        AppHost.waitAdvancing(100, "the warm-up", () -> AppHost.text(IdRes.statusText).equals("Tur 1 (ısınma): 1/3"));
        assertEquals("✗ Yanıt yok: #1, #3 | Aktif: 1/3", AppHost.text(IdRes.warningText));
        AppHost.waitAdvancing(100, "the baseline", () -> AppHost.text(IdRes.statusText).equals("Baseline kaydedildi (1/3 cihaz)"));
        AppHost.waitAdvancing(100, "the comparison", () -> AppHost.text(IdRes.statusText).equals("Tur:3 | Tüm cihazlar dengede ✓"));
        assertEquals("#2 ✓", AppHost.text(IdRes.alertsText));
        // Added after the balanced round 3, so rounds 4 and 5 each raise an alert of 30 at 200
        // kHz.
        MeasuringDevice.addPeak(200, 10, 30);
        AppHost.waitAdvancing(100, "the alert", () -> AppHost.text(IdRes.statusText).startsWith("Tur:4 | 1 cihaz dengede değil | +1 uyarı"));
        assertEquals("#2 ▲30@200k", AppHost.text(IdRes.alertsText));
        AppHost.waitAdvancing(100, "the next alert", () -> AppHost.text(IdRes.statusText).startsWith("Tur:5 | 1 cihaz dengede değil | +1 uyarı"));
        AppHost.click(IdRes.stopButton);
        // One line for each round's alert in the day's file, each written once.
        File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "SignalScope/scan_" + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()) + ".txt");
        List<String> lines = Files.readAllLines(log.toPath());
        // Rounds 4 and 5 give one line each; the first reads RSSI 90 against a reference of 60, so
        // Δ is 90 - 60 = 30.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).startsWith("ID:2 | ") && lines.get(0).endsWith(" | F:200kHz | RSSI:90 | Ref:60 | Δ:30"));
    }

    @Test
    public void goTunesAndShowsTheLiveRssi() {
        open();
        AppHost.type(IdRes.goFreqInput, "250");
        go(77);
        // Go sends F: with the typed frequency as the last command.
        assertEquals("F:250", commands().get(commands().size() - 1));
        assertEquals(View.VISIBLE, AppHost.controller.get().findViewById(IdRes.singleFreqView).getVisibility());
        assertEquals(View.GONE, AppHost.controller.get().findViewById(IdRes.chart).getVisibility());
        assertEquals("250 kHz", AppHost.text(IdRes.freqValueText));
        // Both 0 and 30001 are refused with a toast.
        for (String bad : new String[]{"0", "30001"}) {
            ShadowToast.reset();
            AppHost.type(IdRes.goFreqInput, bad);
            AppHost.click(IdRes.goButton);
            assertEquals("Invalid input", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void baselineSetsTheZeroBeforeAnyReading() {
        // No link, so the zero comes only from the typed field.
        AppHost.openUnlinked("bandspectrum");
        AppHost.type(IdRes.zeroInput, "90");
        AppHost.click(IdRes.baselineBtn);
        assertEquals("Zero set to 90", AppHost.text(IdRes.statusText));
        assertEquals("ZERO=90", AppHost.text(IdRes.deltaText));
    }

    @Test
    public void baselineLoadsTheLastScanAsReference() {
        open();
        MeasuringDevice.addPeak(300, 50, 40);
        // From 100 to 300 in steps of 100 gives 3 points, the count the reference reports.
        scanToTheEnd("100", "300", "100");
        AppHost.click(IdRes.baselineBtn);
        assertEquals("Reference loaded: 3 points", AppHost.text(IdRes.statusText));
        // Loading the reference also replaces the typed zero with 100.
        assertEquals("100", AppHost.text(IdRes.zeroInput));
        assertEquals("REF=3 pts", AppHost.text(IdRes.deltaText));
    }

    @Test
    public void baselineInMultiModeKeepsEveryDevicesLastScan() {
        openMulti(1, 1);
        AppHost.click(IdRes.autoButton);
        AppHost.waitAdvancing(100, "the first round", () -> AppHost.text(IdRes.statusText).startsWith("Tur 1"));
        AppHost.click(IdRes.baselineBtn);
        // Pressed after a finished round, the baseline stores that device's last scan at once.
        assertEquals("Sıfırlandı: 1 cihaz baseline kaydedildi", AppHost.text(IdRes.statusText));
        AppHost.waitAdvancing(100, "a compared round", () -> AppHost.text(IdRes.statusText).startsWith("Tur:3"));
        // Pressed while the device is scanning: the round records the baseline when it ends.
        MeasuringDevice.setSweepStepMs(20);
        // Looper time lets the posted next round start.
        AppHost.advance(500);
        AppHost.waitFor("a reading of the next round", () -> AppHost.text(IdRes.statusText).startsWith("Receiving"));
        AppHost.click(IdRes.baselineBtn);
        // Mid-round nothing is stored yet, hence 0 devices; the baseline is recorded when the
        // round ends.
        assertEquals("Sıfırlandı: 0 cihaz baseline kaydedildi", AppHost.text(IdRes.statusText));
        // Back to full speed so the rest of the rounds finish quickly.
        MeasuringDevice.setSweepStepMs(0);
        AppHost.waitAdvancing(100, "the baseline", () -> AppHost.text(IdRes.statusText).equals("Baseline kaydedildi (1/1 cihaz)"));
        AppHost.waitAdvancing(100, "a compared round", () -> AppHost.text(IdRes.statusText).startsWith("Tur:3"));
        AppHost.click(IdRes.stopButton);
    }

    @Test
    public void theThresholdStaysWithin0And100AndIsSaved() {
        open();
        // Three presses below the starting value still stop at 0.
        for (int i = 0; i < 3; i++) AppHost.click(IdRes.minusBtn);
        assertEquals("0", AppHost.text(IdRes.thresholdText));
        // 101 presses from 0 would pass 100; the value stops there.
        for (int i = 0; i < 101; i++) AppHost.click(IdRes.plusBtn);
        assertEquals("100", AppHost.text(IdRes.thresholdText));
        AppHost.idle();
        // The -1 default tells a missing key apart from a saved 0.
        assertEquals(100, AppHost.controller.get().getSharedPreferences("band_spectrum", Context.MODE_PRIVATE).getInt("alertThreshold", -1));
    }

    @Test
    public void maxHoldIsSwitchedOnThePage() {
        open();
        AppHost.click(IdRes.maxHoldButton);
        assertEquals("window.enableMaxHold(true);", AppHost.lastScript(IdRes.chart));
        AppHost.click(IdRes.maxHoldButton);
        assertEquals("window.enableMaxHold(false);", AppHost.lastScript(IdRes.chart));
    }

    /**
     * The zero is 128; the tone's pitch follows the reading's distance from it.
     */
    @Test
    public void theDeltaFromZeroSetsThePitchSilentWithinTheThreshold() {
        open();
        AppHost.type(IdRes.zeroInput, "128");
        go(130);
        // 130 is 2 above the zero, inside the threshold, so no tone.
        assertEquals("Within threshold", AppHost.text(IdRes.deltaText));
        go(131);
        // 131 is 3 above, the first step that sounds, at 765 Hz.
        assertEquals("▲ 3 | 765 Hz", AppHost.text(IdRes.deltaText));
        go(255);
        // 255 is 127 above and gives the top pitch of 1000 Hz, which the tone thread reaches
        // within 25 Hz after 150 ms.
        assertEquals("▲ 127 | 1000 Hz", AppHost.text(IdRes.deltaText));
        AppHost.pause(150);
        assertEquals(1000, RfLiveTest.pitchHz(), 25);
        go(0);
        // 0 is 128 below and gives 400 Hz.
        assertEquals("▼ 128 | 400 Hz", AppHost.text(IdRes.deltaText));
        go(126);
        // 126 is 2 below, inside the threshold again.
        assertEquals("Within threshold", AppHost.text(IdRes.deltaText));
    }

    @Test
    public void pdfNeedsScanDataThenSavesTheChart() {
        AppHost.openUnlinked("bandspectrum");
        AppHost.click(IdRes.pdfButton);
        assertEquals("No scan data", ShadowToast.getTextOfLatestToast());

        // Closed and launched again so the second half starts linked.
        AppHost.close();
        open();
        scanToTheEnd("100", "200", "50");
        // The chart is given 600 x 300 because its frame otherwise stays 0 x 0.
        AppHost.layOut(IdRes.chart, 600, 300);
        AppHost.click(IdRes.pdfButton);
        // The name holds eight digits of date and six of time.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("PDF saved: SignalScope_Spectrum_\\d{8}_\\d{6}\\.pdf"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareGoesThroughTheFileProviderAsAnOpaqueImage() throws Exception {
        open();
        AppHost.menu(IdRes.mi_share);
        String shared = AppHost.sharedStream();
        assertEquals("content://com.ralvabex.murat.fileprovider/shared/signalscope_share.png", shared);
        // An alpha of 255 at the corner shows the image was written opaque.
        assertEquals(255, AppHost.sharedCornerAlpha(shared));
    }

    @Test
    public void quitFinishesTheActivityAndEndsTheProcess() {
        open();
        // The exit is caught, so the run survives and the status is 0.
        assertEquals(0, AppHost.exitStatusOf(() -> AppHost.menu(IdRes.mi_quit)));
        assertTrue(AppHost.controller.get().isFinishing());
    }

    @Test
    public void theDevicesMenuOpensTheDeviceList() {
        open();
        // The device list gets bandspectrum as its mode argument.
        assertEquals("bandspectrum", AppHost.devicesMenuMode(IdRes.mi_device));
    }
}
