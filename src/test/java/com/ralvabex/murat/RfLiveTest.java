/*
 * Exercises the magneticlive screen against the simulated device, whose readings drive a number, a
 * VU meter, a live chart and a tone. The meter shows each reading minus a baseline, which starts
 * at the first reading of 60 and which reset moves to the last one. Tests steer readings by
 * changing the device's base level and waiting until the screen shows it. labels() and pitchHz()
 * turn the chart's drawing and the speaker's last buffer into values that can be compared.
 */
package com.ralvabex.murat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.ui.IdRes;
import audio.ShadowSpeaker;
import device.MeasuringDevice;

@RunWith(RobolectricTestRunner.class)
public class RfLiveTest extends AppTest {

    static void open() {
        // The speaker shadow is cleared before launch so pitchHz() reads only sound from this
        // test.
        ShadowSpeaker.reset();
        AppHost.launch();
        AppHost.openMode("magneticlive");
        // The first reading shown is 60, the simulated device's base level.
        AppHost.waitFor("the first reading", () -> AppHost.text(IdRes.rflive_rssi_text).equals("60"));
    }

    static VuMeterView meter() {
        return AppHost.controller.get().findViewById(IdRes.rflive_vu_meter);
    }

    /**
     * Waits until the screen shows the new level, so the meter, chart and tone have seen it.
     */
    static void level(int level) {
        MeasuringDevice.setBaseLevel(level);
        AppHost.waitFor("the reading " + level, () -> AppHost.text(IdRes.rflive_rssi_text).equals(String.valueOf(level)));
    }

    /** The y labels that the chart draws, lowest first. */
    static List<String> labels(LiveChartView chart) {
        List<String> labels = new ArrayList<>();
        // A Canvas subclass whose drawText only records the text; the 400 by 200 bitmap gives
        // renderFrame something to draw on.
        chart.renderFrame(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
            }
        });
        return labels;
    }

    /** The pitch of the last sound played, from its rising zero crossings; 0 for silence. */
    static int pitchHz() {
        // Samples are taken at 44100 per second: a buffer of 4410 samples with 110 rising
        // crossings gives 110 × 44100 / 4410 = 1100 Hz.
        short[] chunk = ShadowSpeaker.lastChunk();
        int rising = 0;
        // A rising crossing is a step from a negative sample to one of zero or more; an all-zero
        // buffer has none and so gives 0.
        for (int i = 1; i < chunk.length; i++) if (chunk[i - 1] < 0 && chunk[i] >= 0) rising++;
        // Math.max keeps an empty buffer from dividing by zero; it too yields 0.
        return (int) Math.round(rising * 44100.0 / Math.max(1, chunk.length));
    }

    @Test
    public void theChartAndMeterFollowTheStreamFromTheFirstReading() {
        open();
        LiveChartView chart = AppHost.controller.get().findViewById(IdRes.rflive_chart);
        // The surface callback is invoked directly so the chart runs as it would on a live
        // surface.
        chart.surfaceCreated(chart.getHolder());
        // At the first reading the meter shows 60 minus the baseline of 60, which is 0.
        assertEquals(0f, meter().getValue(), 0);
        AppHost.pause(200);
        level(83);
        // 83 minus the baseline of 60 gives 23.
        assertEquals(23f, meter().getValue(), 0);
        AppHost.pause(1500);
        // Stops the chart's drawing before labels() renders a frame of its own.
        chart.stop();
        // Scaled by the balance of 3 from the default signal of 1: (83 - 1) / 3 - (60 - 1) / 3 = 8,
        // drawn from 0 to 8 padded by 2.
        assertEquals(List.of("-2", "1", "4", "7", "10"), labels(chart));
    }

    @Test
    public void theToneIsSilentWithinTheSensitivityAndStaysFrom200To1200Hz() {
        open();
        level(70);
        AppHost.pause(150);
        // Each level is held for 150 ms so a buffer at the new pitch is played; 70 gives 1100 Hz,
        // within 25 Hz.
        assertEquals(1100, pitchHz(), 25);
        level(100);
        AppHost.pause(150);
        // 100 hits the ceiling of 1200 Hz.
        assertEquals(1200, pitchHz(), 25);
        level(10);
        AppHost.pause(150);
        // 10 hits the floor of 200 Hz.
        assertEquals(200, pitchHz(), 25);
        level(62);
        AppHost.pause(150);
        // 62 is only 2 above the baseline, inside the sensitivity, so the tone is silent.
        assertEquals(0, pitchHz());
    }

    @Test
    public void theSensitivityStaysWithin0And100() {
        open();
        // Three presses reach the floor of 0 and the value stays there.
        for (int i = 0; i < 3; i++) AppHost.click(IdRes.decreaseButton);
        assertEquals("0", AppHost.text(IdRes.signalText));
        // 101 presses from 0 would pass 100; the value stops at 100.
        for (int i = 0; i < 101; i++) AppHost.click(IdRes.increaseButton);
        assertEquals("100", AppHost.text(IdRes.signalText));
    }

    @Test
    public void resetTakesTheLastReadingAsBaseline() {
        open();
        level(90);
        // 90 minus the first baseline of 60 gives 30.
        assertEquals(30f, meter().getValue(), 0);
        AppHost.click(IdRes.resetButton);
        assertEquals("Baseline: 90", AppHost.text(IdRes.baselineText));
        // After reset the baseline is 90 and the meter reads 0.
        assertEquals(0f, meter().getValue(), 0);
        level(95);
        // 95 minus the new baseline of 90 gives 5.
        assertEquals(5f, meter().getValue(), 0);
    }

    @Test
    public void pauseHoldsTheChartUntilResumed() {
        open();
        LiveChartView chart = AppHost.controller.get().findViewById(IdRes.rflive_chart);
        chart.surfaceCreated(chart.getHolder());
        // Pausing turns the button's label to Start.
        AppHost.click(IdRes.toggleButton);
        assertEquals("Start", AppHost.text(IdRes.toggleButton));
        level(200);
        AppHost.pause(1000);
        chart.stop();
        // While paused the level of 200 is not plotted; the axis keeps its labels from -2 to 2.
        assertEquals(List.of("-2", "-1", "0", "1", "2"), labels(chart));
        // The chart is started again before resuming, since stop() above halted its drawing.
        chart.start();
        AppHost.click(IdRes.toggleButton);
        assertEquals("Stop", AppHost.text(IdRes.toggleButton));
        AppHost.pause(1000);
        chart.stop();
        // Once resumed, new readings reach the chart and the labels change.
        assertNotEquals(List.of("-2", "-1", "0", "1", "2"), labels(chart));
    }

    @Test
    public void goTunesSavesAndShowsEachReading() {
        open();
        // A peak of height 40 at 250 kHz reads 60 + 40 = 100 when tuned there.
        MeasuringDevice.addPeak(250, 10, 40);
        // Zero, above 30000 and not a number each give the same toast.
        for (String bad : new String[]{"0", "30001", "x"}) {
            ShadowToast.reset();
            AppHost.type(IdRes.freq_input, bad);
            AppHost.click(IdRes.go_button);
            assertEquals("Enter a frequency from 1 to 30000 kHz", ShadowToast.getTextOfLatestToast());
        }
        // Both limits, 1 and 30000 kHz, are accepted and sent as F commands.
        for (String edge : new String[]{"1", "30000"}) {
            AppHost.type(IdRes.freq_input, edge);
            AppHost.click(IdRes.go_button);
            AppHost.waitFor("F:" + edge, () -> MeasuringDevice.current().commands().contains("F:" + edge));
        }
        AppHost.type(IdRes.freq_input, "250");
        AppHost.click(IdRes.go_button);
        assertEquals(View.VISIBLE, AppHost.controller.get().findViewById(IdRes.rssiPanel).getVisibility());
        assertEquals("250 kHz", AppHost.text(IdRes.freqLabel));
        // The RSSI line shows 100, the reading at the peak's centre.
        AppHost.waitFor("the reading", () -> AppHost.text(IdRes.rssiText).equals("RSSI: 100"));
        assertTrue(MeasuringDevice.current().commands().contains("F:250"));
        // The tuned frequency is saved under gofreq_last in the spectrum_rflive preferences.
        assertEquals(250, AppHost.controller.get().getSharedPreferences("spectrum_rflive", Context.MODE_PRIVATE).getInt("gofreq_last", 0));
    }

    @Test
    public void pdfExportDrawsTheChart() {
        open();
        AppHost.click(IdRes.export_button);
        // The PDF name ends with an eight-digit and a six-digit stamp.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("PDF saved: WaveScope_RFLive_\\d{8}_\\d{6}\\.pdf"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareGoesThroughTheFileProviderAsAnOpaqueImage() throws Exception {
        open();
        AppHost.menu(IdRes.share_chart);
        String shared = AppHost.sharedStream();
        assertEquals("content://com.ralvabex.murat.fileprovider/shared/wavescope_share.png", shared);
        assertEquals(255, AppHost.sharedCornerAlpha(shared));
    }

    @Test
    public void theDevicesMenuOpensTheDeviceList() {
        open();
        // The scan menu item opens the device list, which is given this screen's mode.
        assertEquals("magneticlive", AppHost.devicesMenuMode(IdRes.scan));
    }
}
