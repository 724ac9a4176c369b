/*
 * Drives the frqohmterra screen end to end through AppHost against the simulated MeasuringDevice,
 * with no real hardware. Start, end and step typed into three fields go to the device as one S
 * command when scan is pressed, and the readings that come back appear as status text and as
 * scripts run in the web view. open(), scan() and waitForTheEnd() are shared by the tests, which
 * mostly call them in that order before asserting on the status line, the last chart script or the
 * latest toast. Robolectric runs each test on a fresh application, so saved fields only carry over
 * inside one test.
 */
package com.ralvabex.murat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;

import app.ui.IdRes;
import device.MeasuringDevice;

@RunWith(RobolectricTestRunner.class)
public class OhmTerraTest extends AppTest {

    /**
     * Opens the screen connected. The stream that the screen's G starts sends its first reading at
     * once and, a minute apart, no other during the test, so that a sweep gets only its own readings.
     */
    static void open() throws Exception {
        AppHost.launch();
        MeasuringDevice.setStreamPeriodMs(60_000);
        AppHost.openMode("frqohmterra");
        AppHost.loadPage(IdRes.webView);
        // The status shows "100 kHz" only once the stream's first reading has arrived, so the link
        // is up and streaming before any test types or clicks.
        AppHost.waitFor("the stream's first reading", () -> AppHost.text(IdRes.statusText).equals("100 kHz"));
    }

    /**
     * Fills the fields in the order start, end, step and then presses scan. Validation and sending
     * both happen on the click, so a toast or the command echo can be asserted right after this
     * returns.
     */
    static void scan(String start, String end, String step) {
        AppHost.type(IdRes.startFreqInput, start);
        AppHost.type(IdRes.endFreqInput, end);
        AppHost.type(IdRes.stepFreqInput, step);
        AppHost.click(IdRes.scanButton);
    }

    /**
     * The status line changes to "Scan #..." only when a scan is reported finished, so this blocks
     * until the device's whole sweep has been received.
     */
    static void waitForTheEnd() {
        AppHost.waitFor("the end of the scan", () -> AppHost.text(IdRes.statusText).startsWith("Scan #"));
    }

    @Test
    public void theSweepFieldsAreRestoredAndSaved() throws Exception {
        open();
        // A fresh install starts at 1, 100 and 1 kHz.
        assertEquals(List.of("1", "100", "1"), List.of(AppHost.text(IdRes.startFreqInput), AppHost.text(IdRes.endFreqInput), AppHost.text(IdRes.stepFreqInput)));
        // Pressing scan stores the three fields; closing and opening again must show 5, 50 and 5.
        scan("5", "50", "5");
        AppHost.close();
        open();
        assertEquals(List.of("5", "50", "5"), List.of(AppHost.text(IdRes.startFreqInput), AppHost.text(IdRes.endFreqInput), AppHost.text(IdRes.stepFreqInput)));
    }

    @Test
    public void aScanIsSentAndShownAndEndsWithItsPointsAndPeak() throws Exception {
        open();
        // Before any scan the only script run on the chart sets its y range.
        assertEquals("window.setYRange(0,1104);", AppHost.lastScript(IdRes.webView));
        // With the device's base level of 60, a peak of height 800 centred on 30 kHz reads 60 +
        // 800 = 860 at its centre.
        MeasuringDevice.addPeak(30, 10, 800);
        scan("10", "50", "10");
        // The echo shows the command text as soon as it is sent, before the device answers.
        assertEquals("Sent: S:10:50:10↵", AppHost.text(IdRes.commandEcho));
        // Were the stream still on after the sweep began, it would now send a reading every 5 ms.
        AppHost.waitFor("the sweep", () -> MeasuringDevice.current().commands().contains("S:10:50:10"));
        MeasuringDevice.setStreamPeriodMs(5);
        waitForTheEnd();
        // The extra 200 ms lets any stray stream readings arrive, so that the next two assertions
        // would see them.
        AppHost.pause(200);
        // Five points at 10, 20, 30, 40 and 50 kHz; the highest is 860, at the peak's centre.
        assertEquals("Scan #1 done: 5 points, peak 30 kHz = 860", AppHost.text(IdRes.statusText));
        // The values fall away evenly on both sides of the peak: 75, 354, 860, 354, 75.
        assertEquals("window.setData([10,20,30,40,50],[75,354,860,354,75]);", AppHost.lastScript(IdRes.webView));
    }

    @Test
    public void theChartIsPushedAtMostEvery500Ms() throws Exception {
        open();
        // At 5 ms a point, the 100-point sweep below takes about half a second, long enough to
        // catch a push in the middle.
        MeasuringDevice.setSweepStepMs(5);
        scan("1", "100", "1");
        // Starting a scan clears the chart at once.
        assertEquals("window.clearChart();", AppHost.lastScript(IdRes.webView));
        // Waits for a two-digit frequency from 20 to 99 kHz, meaning points have arrived but the
        // sweep has not ended.
        AppHost.waitFor("some points", () -> AppHost.text(IdRes.statusText).matches("([2-9]\\d) kHz"));
        // Points have arrived, yet nothing has been pushed since the clear.
        assertEquals("window.clearChart();", AppHost.lastScript(IdRes.webView));
        // Once 500 ms pass, the points gathered so far are pushed: the script starts at 1 kHz and
        // does not yet reach 100.
        AppHost.advance(500);
        String pushed = AppHost.lastScript(IdRes.webView);
        assertTrue(pushed, pushed.startsWith("window.setData([1,2,3,") && !pushed.contains(",100],"));
        waitForTheEnd();
        // The push at the end of the scan carries all 100 points.
        assertTrue(AppHost.lastScript(IdRes.webView).contains(",99,100],"));
        assertTrue(AppHost.text(IdRes.statusText).startsWith("Scan #1 done: 100 points"));
    }

    @Test
    public void theSweepIsValidatedAndSentExactly() throws Exception {
        open();
        // Each row breaks one rule: start of 0, end equal to start, step of 0, and an end that is
        // not a number.
        String[][] invalid = {{"0", "100", "1"}, {"50", "50", "1"}, {"1", "100", "0"}, {"1", "x", "1"}};
        for (String[] fields : invalid) {
            // Reset so each assertion sees the toast from its own click and not one left by the
            // row before.
            ShadowToast.reset();
            scan(fields[0], fields[1], fields[2]);
            assertEquals("Start must be above 0, end above start and step above 0", ShadowToast.getTextOfLatestToast());
        }
        scan("1", "3", "2");
        waitForTheEnd();
        // The rejected rows sent nothing: only G and I? from opening the screen, then the single
        // valid sweep.
        assertEquals(List.of("G", "I?", "S:1:3:2"), MeasuringDevice.current().commands());
    }

    @Test
    public void thePeakIsTheFirstOfEqualMaxima() throws Exception {
        open();
        // Two peaks of the same height 500, at 20 and 40 kHz, give two equal maxima of 60 + 500 =
        // 560.
        MeasuringDevice.addPeak(20, 1, 500);
        MeasuringDevice.addPeak(40, 1, 500);
        scan("10", "50", "10");
        waitForTheEnd();
        // Of the equal maxima the lower frequency, reached first in the sweep, is reported.
        assertEquals("Scan #1 done: 5 points, peak 20 kHz = 560", AppHost.text(IdRes.statusText));
    }

    @Test
    public void aScanWithoutPointsHasNoPeak() {
        // Opened without a link; the screen is fed a SCAN_END frame by calling its listener method
        // directly, as if the device had sent it.
        SerialListener screen = (SerialListener) AppHost.openUnlinked("frqohmterra");
        screen.onSerialData(Surface3DTest.frame("SCAN_END").getBytes(StandardCharsets.ISO_8859_1));
        // With no scan started and no points, the counter stays at 0 and the peak is reported as 0
        // kHz with value 0.
        assertEquals("Scan #0 done: 0 points, peak 0 kHz = 0", AppHost.text(IdRes.statusText));
    }

    @Test
    public void pdfNeedsDataThenSavesTheChart() throws Exception {
        AppHost.openUnlinked("frqohmterra");
        AppHost.click(IdRes.exportButton);
        // Export is refused while no scan has produced data.
        assertEquals("No data to export", ShadowToast.getTextOfLatestToast());

        AppHost.close();
        open();
        scan("10", "50", "10");
        waitForTheEnd();
        // Gives the web view a 600 by 300 size before the export draws the chart.
        AppHost.layOut(IdRes.webView, 600, 300);
        AppHost.click(IdRes.exportButton);
        // The file name ends with an eight-digit and a six-digit stamp.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Exported: FreqLab_OhmTerra_\\d{8}_\\d{6}\\.pdf"));
    }

    @Test
    public void thePanelToggles() throws Exception {
        open();
        // Each press flips the panel between GONE and VISIBLE and swaps the arrow on the button.
        AppHost.click(IdRes.panelToggleButton);
        assertEquals(View.GONE, AppHost.controller.get().findViewById(IdRes.contentPanel).getVisibility());
        assertEquals("▲", AppHost.text(IdRes.panelToggleButton));
        AppHost.click(IdRes.panelToggleButton);
        assertEquals(View.VISIBLE, AppHost.controller.get().findViewById(IdRes.contentPanel).getVisibility());
        assertEquals("▼", AppHost.text(IdRes.panelToggleButton));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareGoesThroughTheFileProviderAsAnOpaqueImage() throws Exception {
        open();
        AppHost.menu(IdRes.share);
        String shared = AppHost.sharedStream();
        assertEquals("content://com.ralvabex.murat.fileprovider/shared/freqlab_share.png", shared);
        // A corner alpha of 255 means the shared PNG is fully opaque.
        assertEquals(255, AppHost.sharedCornerAlpha(shared));
    }

    @Test
    public void closeFinishesTheActivityAndEndsTheProcess() throws Exception {
        open();
        // The close menu item ends the process with status 0 and also finishes the activity.
        assertEquals(0, AppHost.exitStatusOf(() -> AppHost.menu(IdRes.close_app)));
        assertTrue(AppHost.controller.get().isFinishing());
    }

    @Test
    public void theDevicesMenuOpensTheDeviceList() throws Exception {
        open();
        // Returns the mode that the devices menu item passes to the device list, so the list can
        // lead back to this screen.
        assertEquals("frqohmterra", AppHost.devicesMenuMode(IdRes.clear));
    }

    @Test
    public void theDeviceIdIsShownUnderTheTitle() throws Exception {
        open();
        scan("10", "20", "10");
        waitForTheEnd();
        // The subtitle shows the id 7 that the simulated device reports; the test waits for a
        // finished scan before checking it.
        assertEquals("Device ID: 7", AppHost.controller.get().getSupportActionBar().getSubtitle().toString());
    }
}
